/*
 * Reads and writes contract groups in the contract_group table, where a group id is a bit position
 * in a long group mask. getGroupList(boolean) is the only reader: false returns the stored rows in
 * title order, and true places rows by id and fills missing low ids with placeholder groups. The
 * mask and enabled-group lookups filter the false variant. updateGroup tries an update first and
 * inserts the row only when nothing was updated.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public class ContractGroupManager {
	private static final String TABLE_NAME = "contract_group";
	protected Connection con;

	public ContractGroupManager(Connection con) {
		this.con = con;
	}

	/**
	 * возвращает список всех записей
	 * @return список
	 * @throws BGException
	 */
	public List<ContractGroup> getGroupList() throws BGException {
		return getGroupList(true);
	}

	/**
	 * возвращает список групп, входящих в маску
	 * @param groupMask битовая маска групп
	 * @return список
	 * @throws BGException
	 */
	public List<ContractGroup> getGroupList(long groupMask) throws BGException {
		List<ContractGroup> list = new ArrayList<ContractGroup>();

		for (ContractGroup contractGroup : getGroupList(false)) {

			// Selects a group when its bit is set. For example, mask 5 (binary 101) selects groups
			// 0 and 2.
			if ((groupMask & (1L << contractGroup.getId())) > 0) {
				list.add(contractGroup);
			}
		}

		return list;
	}

	/**
	 * возвращает список всех доступных для привосвоения договорам групп
	 * @return список
	 * @throws BGException
	 */
	public List<ContractGroup> getEnableGroupList() throws BGException {
		List<ContractGroup> list = new ArrayList<ContractGroup>();

		for (ContractGroup contractGroup : getGroupList(false)) {
			if (contractGroup.isEnabled()) {
				list.add(contractGroup);
			}
		}

		return list;
	}

	public List<ContractGroup> getGroupList(boolean all) throws BGException {
		List<ContractGroup> list = new ArrayList<ContractGroup>();

		try {
			// построение списка груп договоров
			ContractGroup[] contractGroups = new ContractGroup[64];

			StringBuilder query = new StringBuilder("SELECT * FROM ")
					.append(TABLE_NAME).append(" ORDER BY ").append("title");

			PreparedStatement ps = con.prepareStatement(query.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ContractGroup contractGroup = new ContractGroup();
				contractGroup.setId(rs.getInt("id"));
				contractGroup.setTitle(rs.getString("title"));
				contractGroup.setEnabled(rs.getBoolean("enable"));
				contractGroup.setEditable(rs.getBoolean("editable"));

				if (all) {
					// A row whose id repeats replaces the earlier group in that slot.
					contractGroups[contractGroup.getId()] = contractGroup;
				} else {
					list.add(contractGroup);
				}
			}
			rs.close();
			ps.close();

			// дополнение списка группами по умолчанию
			if (all) {
				ContractGroup contractGroup;

				// Missing ids 0 to 62 get a disabled, non-editable placeholder whose title ends in
				// the two-digit index, so index 7 gives 07. Slot 63 holds a group only when it
				// comes from a stored row.
				for (int index = 0; index < 63; index++) {
					contractGroup = contractGroups[index];

					if (contractGroup == null) {
						contractGroup = new ContractGroup();
						contractGroup.setId(index);
						contractGroup.setTitle("Группа "
								+ String.format("%1$02d", index));
						contractGroup.setEnabled(false);
						contractGroup.setEditable(false);

						contractGroups[index] = contractGroup;
					}
				}

				for (ContractGroup groupTest : contractGroups) {
					if (groupTest != null) {
						list.add(groupTest);
					}
				}
				// Sorted by ContractGroup's own ordering, not by the title order of the query.
				Collections.sort(list);
			}
		} catch (Exception ex) {
			throw new BGException(ex);
		}

		return list;
	}

	/**
	 * returns editable field of a group
	 * @param id group ID
	 * @return editable field
	 * @throws BGException
	 */
	public boolean isEditable(int id) throws BGException {
		// Stays true when no row has the id. If several rows match, the last one wins.
		boolean result = true;

		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT "
					+ "editable"
					+ " FROM " + TABLE_NAME
					+ " WHERE " + "id" + "="
					+ id);
			while (rs.next()) {
				result = rs.getBoolean(1);
			}
			rs.close();
			st.close();
		} catch (Exception ex) {
			throw new BGException(ex);
		}

		return result;
	}

	/**
	 * Update and sometimes insert in database
	 * @param contractGroup
	 * @throws BGException
	 */
	public void updateGroup(ContractGroup contractGroup) throws BGException {

		if (contractGroup != null) {

			try {
				// The update runs first. Its row count decides whether the insert below is needed.
				boolean updateRow = false;
				int groupId = contractGroup.getId();

				String query = new StringBuilder("UPDATE ")
						.append(TABLE_NAME).append(" SET ").append("title")
						.append("=?, ").append("enable").append("=?, ")
						.append("editable").append("=? WHERE ")
						.append("id").append("=").append(groupId)
						.toString();

				PreparedStatement ps = con.prepareStatement(query);
				ps.setString(1, contractGroup.getTitle());
				// Flags are stored as 1 or 0.
				ps.setInt(2, (contractGroup.isEnabled()) ? 1 : 0);
				ps.setInt(3, (contractGroup.isEditable()) ? 1 : 0);

				updateRow = ps.executeUpdate() > 0;
				ps.close();

				// группы по умолчанию нет в базе, поэтому необходимо сделать вставку
				if (!updateRow && groupId >= 0 && groupId < 64) {
					query = new StringBuilder("INSERT INTO ")
							.append(TABLE_NAME).append(" SET ")
							.append("title").append("=?, ")
							.append("enable").append("=?, ")
							.append("editable").append("=?, ")
							.append("id").append("=").append(groupId)
							.toString();

					ps = con.prepareStatement(query);
					ps.setString(1, contractGroup.getTitle());
					ps.setInt(2, (contractGroup.isEnabled()) ? 1 : 0);
					ps.setInt(3, (contractGroup.isEditable()) ? 1 : 0);

					ps.executeUpdate();

					ps.close();
				}
			} catch (SQLException ex) {
				throw new BGException(ex);
			}

		}
	}
}
