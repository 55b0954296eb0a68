/*
 * Stores billing periods of products in inv_product_period and keeps a per-row version counter.
 * Each change to an existing row bumps version and, in the same UPDATE, copies the old value into
 * the MySQL session variable @vrsn. getVersion then reads it back and adds one, so updateImpl,
 * updateFlag and updatePeriod can report the row's new version without another lookup. That read
 * must follow the UPDATE on the same connection. Statements for version reads, flag and period
 * updates and listing are prepared lazily, reused and closed by recycle.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

public class ProductPeriodDao extends AbstractIdDao<ProductPeriod> {

	private PreparedStatement selectVersionPS;
	/**
	 * установка одного флага периода
	 */
	private PreparedStatement updateFlagsPS;
	/**
	 * обновление времени конца периода
	 */
	private PreparedStatement updatePeriodPS;

	/**
	 * listPS is cached together with the needNonActive value its SQL was built for, because that
	 * flag changes the statement text.
	 */
	private PreparedStatement listPS;
	private boolean listPSNeedNonActive;

	public ProductPeriodDao(Connection con, int userId) {
		super(con, 0, "inv_product_period");
	}

	// версия, сохранённая последним UPDATE в переменной @vrsn, плюс один
	private int getVersion() throws SQLException {
		if (selectVersionPS == null) {
			selectVersionPS = con.prepareStatement("SELECT @vrsn");
		}
		ResultSet rs = selectVersionPS.executeQuery();
		int result;
		if (rs.next()) {
			// Example: a row at version 3 is updated to 4, @vrsn holds 3, and 4 is returned. -1 is
			// returned if the query yields no row.
			result = rs.getInt(1) + 1;
		} else {
			result = -1;
		}
		rs.close();
		return result;
	}

	private ProductPeriod getFromRS(ResultSet rs, boolean titleLoad) throws SQLException {
		ProductPeriod result = new ProductPeriod();
		result.setId(rs.getInt("id"));
		result.setContractId(rs.getInt("contractId"));
		result.setAccountId(rs.getInt("accountId"));
		result.setProductSpecId(rs.getInt("productSpecId"));
		result.setProductId(rs.getInt("productId"));
		result.setActivationTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("activationTime")));
		result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
		result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
		result.setProlongationTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("prolongationTime")));
		result.setFlags(rs.getInt("flags"));
		result.setVersion(rs.getInt("version"));
		
		return result;
	}

	@Override
	protected ProductPeriod getFromRS(ResultSet rs) throws SQLException {
		return getFromRS(rs, false);
	}

	@Override
	protected void updateImpl(ProductPeriod productPeriod) throws BGException, SQLException {
		// A non-positive id inserts a new row. version is not in the column list, so it takes the
		// table default, and the new key is written back to the object.
		if (productPeriod.getId() <= 0) {
			PreparedStatement ps = con.prepareStatement(new StringBuilder("INSERT INTO ").append(tableName)
					.append(" (contractId, accountId, productSpecId, productId, activationTime, timeFrom, timeTo, prolongationTime, flags) VALUES (?,?,?,?,?,?,?,?,?)").toString(),
					Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, productPeriod.getContractId());
			ps.setInt(2, productPeriod.getAccountId());
			ps.setInt(3, productPeriod.getProductSpecId());
			ps.setInt(4, productPeriod.getProductId());
			ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(productPeriod.getActivationTime()));
			// The converted timeFrom is bound twice, as timeFrom and as prolongationTime.
			Timestamp timeFrom = TimeUtils.convertDateToTimestamp(productPeriod.getTimeFrom());
			ps.setTimestamp(6, timeFrom);
			ps.setTimestamp(7, TimeUtils.convertDateToTimestamp(productPeriod.getTimeTo()));
			ps.setTimestamp(8, timeFrom);
			ps.setInt(9, productPeriod.getFlags());
			ps.executeUpdate();
			productPeriod.setId(ServerUtils.lastInsertId(ps));
			ps.close();
		} else {
			// An existing row only gets its timeTo changed. The (@vrsn:=version) IS NOT NULL
			// clause captures the old version during the match rather than filtering rows.
			PreparedStatement ps = con.prepareStatement(
					new StringBuilder("UPDATE ")
							.append(tableName)
							.append(" SET timeTo=?, version=version+1 WHERE id=? AND (@vrsn:=version) IS NOT NULL").toString());
			ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(productPeriod.getTimeTo()));
			ps.setInt(2, productPeriod.getId());
			ps.executeUpdate();
			// The version is read right after the UPDATE, with no other query in between, because
			// anything that reassigns @vrsn in this session would change the result.
			productPeriod.setVersion(getVersion());
			ps.close();
		}
	}
	
	/**
	 * Sets bit number flag; for example, flag 2 on flags 1 gives 5. Setting a bit that is already
	 * set leaves the bits unchanged but still bumps the version. Returns the new version.
	 */
	public int updateFlag(int id, int flag) throws SQLException {
		if (updateFlagsPS == null) {
			updateFlagsPS = con.prepareStatement("UPDATE inv_product_period SET flags=flags|(1<<?), version=version+1 WHERE id=? AND (@vrsn:=version) IS NOT NULL");
		}
		updateFlagsPS.setInt(1, flag);
		updateFlagsPS.setInt(2, id);
		updateFlagsPS.executeUpdate();
		return getVersion();
	}

	public int updatePeriod(int id, Date time, Date prolongationTime) throws SQLException {
		if (updatePeriodPS == null) {
			// Sets the new end and prolongation time and clears bit 0, so flags 5 becomes 4.
			updatePeriodPS = con.prepareStatement(
					"UPDATE inv_product_period SET timeTo=?, prolongationTime=?, flags=flags&~(1<<0), version=version+1 WHERE id=? AND (@vrsn:=version) IS NOT NULL");
		}
		updatePeriodPS.setTimestamp(1, TimeUtils.convertDateToTimestamp(time));
		updatePeriodPS.setTimestamp(2, TimeUtils.convertDateToTimestamp(prolongationTime));
		updatePeriodPS.setInt(3, id);
		updatePeriodPS.executeUpdate();
		return getVersion();
	}

	public List<ProductPeriod> list(int moduleId, int contractId, int accountId, boolean kernel, Date time) throws BGException {
		return list(moduleId, contractId, accountId, kernel, time, time, true);
	}

	public List<ProductPeriod> list(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo, boolean needNonActive) throws BGException {
		try {
			List<ProductPeriod> result = new ArrayList<ProductPeriod>();
			PreparedStatement ps;
			// The cached statement is reused only if it was built for the same needNonActive;
			// otherwise the old one is closed and a new one is prepared and remembered. listPS
			// starts as null, so the first call always prepares.
			if (needNonActive == listPSNeedNonActive) {
				ps = listPS;
			} else {
				ps = null;
			}
			if (ps == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT product_period.* FROM ").append(tableName).append(" AS product_period");
				sb.append(" LEFT JOIN inv_product_spec as spec ON product_period.productSpecId=spec.id ");
				// Here accountId <= 0 and moduleId <= 0 each mean any. kernel admits specs with
				// moduleId 0 regardless of the account filter.
				sb.append(" WHERE product_period.contractId=? AND (((? OR product_period.accountId=?) AND (? OR spec.moduleId=?)) OR (? AND spec.moduleId=0))");
				// A period qualifies only if it covers the whole range: it starts at or before
				// timeFrom and ends at or after timeTo, with NULL bounds being open. With timeFrom
				// on the 1st and timeTo on the 10th, a period starting on the 5th is excluded.
				sb.append(" AND (? OR product_period.timeFrom IS NULL OR product_period.timeFrom<=?)");
				sb.append(" AND (? OR product_period.timeTo IS NULL OR product_period.timeTo>=?)");
				if (!needNonActive) {
					sb.append("\n AND (product_period.timeTo IS NULL OR product_period.timeFrom<product_period.timeTo)");
				}
				sb.append("\n ORDER BY product_period.timeFrom");
				if (listPS != null) {
					listPS.close();
				}
				ps = listPS = con.prepareStatement(sb.toString());
				listPSNeedNonActive = needNonActive;
			}

			ps.setInt(1, contractId);
			ps.setBoolean(2, accountId <= 0);
			ps.setInt(3, accountId);
			ps.setBoolean(4, moduleId <= 0);
			ps.setInt(5, moduleId);
			ps.setBoolean(6, kernel);
			ps.setBoolean(7, timeFrom == null);
			ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFrom));
			ps.setBoolean(9, timeTo == null);
			ps.setTimestamp(10, TimeUtils.convertDateToTimestamp(timeTo));

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(getFromRS(rs, true));
			}
			rs.close();
			return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	/**
	 * Removes all periods of one product within one contract and returns the inherited delete's
	 * result.
	 */
	public int deleteByProductId(int contractId, int id) throws BGException {
		return delete("contractId=? AND productId=?", contractId, id);
	}

	/**
	 * Returns the periods of one product through the inherited list, ordered by id.
	 */
	public List<ProductPeriod> list(int contractId, int productId) throws BGException {
		return list("contractId=? AND productId=?", "id", contractId, productId);
	}

	@Override
	public void recycle() throws BGException {
		// Each field is set to null so the next call prepares a new statement. A close failure is
		// logged and does not stop the other closes.
		listPS = close(listPS);
		selectVersionPS = close(selectVersionPS);
		updateFlagsPS = close(updateFlagsPS);
		updatePeriodPS = close(updatePeriodPS);
		super.recycle();
	}

	/**
	 * Closes a kept statement, logging a failure; null, to clear the field.
	 */
	private static PreparedStatement close(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return null;
	}

}
