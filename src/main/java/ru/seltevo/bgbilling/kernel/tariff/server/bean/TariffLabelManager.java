/*
 * Manages tariff labels, which form a tree through parent_id in tariff_label, and their links to
 * tariff plans in tariff_label_link. The list read uses two queries on one Statement: first the
 * labels, then the per-label link counts, which are matched back through an id map. Assigning
 * labels to a plan replaces all of its links. Removing a label deletes its links first. Every
 * failure is rethrown wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TariffLabelManager {

	/**
	 * Table names used to build every query in this class.
	 */
	protected static final String TABLE_TARIFF_LABEL = "tariff_label";

	protected static final String TABLE_TARIFF_LABEL_LINK = "tariff_label_link";

	/**
	 * Соединение и работа с БД через него.
	 */
	private Connection con;

	public TariffLabelManager(Connection con) {
		this.con = con;
	}

	/**
	 * Получение списка ярлыков.
	 * 
	 * @return - список ярлыков.
	 * @throws BGException
	 */
	public List<TariffLabelItem> getTariffLabelItemList() throws BGException {
		List<TariffLabelItem> result = new ArrayList<TariffLabelItem>();
		try {
			// An id index over the same objects held in result, so the count query can update them
			// in place.
			Map<Integer, TariffLabelItem> map = new HashMap<Integer, TariffLabelItem>();

			Statement st = con.createStatement();

			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ").append(TABLE_TARIFF_LABEL).append(" ORDER BY title");

			ResultSet rs = st.executeQuery(query.toString());
			while (rs.next()) {
				TariffLabelItem tariffLabelItem = getTariffLabelItemFromRS(rs);
				map.put(tariffLabelItem.getId(), tariffLabelItem);
				result.add(tariffLabelItem);
			}
			rs.close();

			query.setLength(0);
			// The second query reuses st; the first ResultSet is already closed. Only labels with
			// at least one link receive a count here.
			query.append("SELECT label_id, count(*) FROM ").append(TABLE_TARIFF_LABEL_LINK).append(" GROUP BY label_id");

			rs = st.executeQuery(query.toString());
			while (rs.next()) {
				TariffLabelItem tariffLabelItem = map.get(rs.getInt(1));
				// A count for a label_id that has no matching label row is ignored.
				if (tariffLabelItem != null) {
					tariffLabelItem.setTariffLinkCount(rs.getInt(2));
				}
			}
			rs.close();

			st.close();
			return result;
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Получение списка идентификаторов ярлыков, присвоенных данному тарифному плану.
	 * 
	 * @param tariffPlanId - идентификатор тарифного плана.
	 * @throws BGException 
	 */
	public Set<Integer> getTariffLabelIds(int tariffPlanId) throws BGException {
		Set<Integer> result = new HashSet<Integer>();
		try {
			StringBuilder query = new StringBuilder();
			// tariffPlanId is an int, so the concatenated text is only a number.
			query.append("SELECT label_id FROM ").append(TABLE_TARIFF_LABEL_LINK).append(" WHERE tariff_id=").append(tariffPlanId);

			Statement st = con.createStatement();

			ResultSet rs = st.executeQuery(query.toString());
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
			rs.close();
			st.close();

			return result;
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Установка списка идентификаторов ярлыков, присвоенных данному тарифному плану.
	 * 
	 * @param tariffPlanId - идентификатор тарифного плана.
	 * @param labelIds - список идентификаторов ярлыков, присвоенных тар. плану.
	 * @throws BGException 
	 */
	public void setTariffLabelIds(int tariffPlanId, Set<Integer> labelIds) throws BGException {
		try {
			StringBuilder query = new StringBuilder();
			// All old links of the plan are deleted before the new ones are inserted, so the set
			// fully replaces them. A null labelIds fails only after this delete has run.
			query.append("DELETE FROM ").append(TABLE_TARIFF_LABEL_LINK).append(" WHERE tariff_id=").append(tariffPlanId);

			Statement st = con.createStatement();
			// убираем предыдущие присвоения
			st.executeUpdate(query.toString());
			st.close();

			query.setLength(0);
			// The plan id is concatenated once; only the label id varies per row, bound as
			// parameter 1.
			query.append("INSERT INTO ").append(TABLE_TARIFF_LABEL_LINK).append(" SET tariff_id=").append(tariffPlanId).append(", label_id=?");
			PreparedStatement ps = con.prepareStatement(query.toString());
			// устанавливаем новые присвоения
			for (Integer id : labelIds) {
				ps.setInt(1, id);
				ps.executeUpdate();
			}
			ps.close();
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Добавление/изменение ярлыка.
	 * 
	 * @param tariffLabelItem - ярлык тарифного плана.
	 * @throws BGException
	 */
	public void updateTariffLabelTreeItem(TariffLabelItem tariffLabelItem) throws BGException {
		try {
			// Thrown inside the try, so the caller receives it wrapped in BGException.
			if (tariffLabelItem == null) {
				throw new NullPointerException("tariffLabelItem is null!");
			}

			StringBuilder query = new StringBuilder();
			// An id of zero or less means a new label; a positive id updates that row, with the id
			// bound as parameter 3.
			if (tariffLabelItem.getId() > 0) {
				query.append("UPDATE ").append(TABLE_TARIFF_LABEL).append(" SET parent_id=?, title=? WHERE id=?");
			} else {
				query.append("INSERT INTO ").append(TABLE_TARIFF_LABEL).append(" SET parent_id=?, title=?");
			}

			PreparedStatement ps = con.prepareStatement(query.toString());
			ps.setInt(1, tariffLabelItem.getParentId());
			ps.setString(2, tariffLabelItem.getTitle());
			if (tariffLabelItem.getId() > 0) {
				ps.setInt(3, tariffLabelItem.getId());
			}

			ps.executeUpdate();
			if (tariffLabelItem.getId() <= 0) {
				// The new id is read through the connection before the statement is closed and
				// stored back into the item.
				tariffLabelItem.setId(ServerUtils.lastInsertId(con));
			}
			ps.close();
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Удаление указанного ярлыка и всех ссылок на него из таблицы tariff_label_link.
	 * 
	 * @param tariffLabelItemId - идентификатор удаляемого ярлыка.
	 * @throws BGException
	 */
	public void removeTariffLabelItem(int tariffLabelItemId) throws BGException {
		try {
			Statement st = con.createStatement();
			StringBuilder query = new StringBuilder();
			query.append("DELETE FROM ").append(TABLE_TARIFF_LABEL_LINK);
			// Links are deleted before the label itself. Labels whose parent_id points at this id
			// are left unchanged.
			query.append(" WHERE label_id=").append(tariffLabelItemId);
			st.executeUpdate(query.toString());

			query.setLength(0);
			query.append("DELETE FROM ").append(TABLE_TARIFF_LABEL);
			query.append(" WHERE id=").append(tariffLabelItemId);
			st.executeUpdate(query.toString());
			st.close();
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Получение ярлыка тарифного плана из ResultSet.
	 */
	private TariffLabelItem getTariffLabelItemFromRS(ResultSet rs) throws SQLException {
		TariffLabelItem tariffLabelItem = new TariffLabelItem();
		tariffLabelItem.setId(rs.getInt("id"));
		// getInt returns 0 for a NULL parent_id.
		tariffLabelItem.setParentId(rs.getInt("parent_id"));
		tariffLabelItem.setTitle(rs.getString("title"));
		return tariffLabelItem;
	}
}
