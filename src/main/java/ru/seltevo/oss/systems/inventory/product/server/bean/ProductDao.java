/*
 * Stores and reads product subscription rows of the inv_product table through JDBC, on top of the
 * inherited id-based DAO. Rows become Product objects through getFromRS. updateImpl inserts when
 * the id is not positive and otherwise updates a subset of columns. deactivate closes or reopens a
 * subscription with a guarded UPDATE and turns a zero-row result into a user message. list builds
 * a filter query in which a boolean parameter switches off each optional condition. Two statements
 * are prepared lazily, kept in fields for reuse on the same connection, and released by recycle.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

public class ProductDao extends AbstractIdDao<Product> {

	private final int userId;

	private PreparedStatement updateDeviceStatePS;

	public ProductDao(Connection con, int userId) {
		super(con, 0, "inv_product");
		this.userId = userId;
	}

	/**
	 * Maps the current row. titleLoad only works when the query joined the spec table and selected
	 * its title, as list does; that title is null when the LEFT JOIN finds no spec.
	 */
	private Product getFromRS(ResultSet rs, boolean titleLoad) throws SQLException {
		Product result = new Product();
		result.setId(rs.getInt("id"));
		result.setContractId(rs.getInt("contractId"));
		result.setAccountId(rs.getInt("accountId"));
		result.setProductSpecId(rs.getInt("productSpecId"));
		result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
		result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
		result.setActivationModeId(rs.getInt("activationModeId"));
		result.setActivationTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("activationTime")));
		result.setActivationPrice(rs.getBigDecimal("activationPrice"));
		result.setDeactivationTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("deactivationTime")));
		result.setUserId(rs.getInt("userId"));
		result.setDeviceProductId(rs.getString("deviceProductId"));
		result.setDeviceState(rs.getShort("deviceState"));
		result.setComment(rs.getString("comment"));
		result.setDescription(rs.getString("description"));
		if( titleLoad ) {
			result.setProductSpecTitle(rs.getString("spec.title"));
		}
		
		return result;
	}

	/**
	 * Plain row mapping for queries without the spec join, such as get and the inherited queries.
	 */
	@Override
	protected Product getFromRS(ResultSet rs) throws SQLException {
		return getFromRS(rs, false);
	}

	@Override
	protected void updateImpl(Product product) throws BGException, SQLException {
		// A non-positive id marks a new product: the row is inserted and the generated key is
		// written back into the object, so a second call on the same object updates it.
		if (product.getId() <= 0) {
			// An insert without an activation time gets the current server time.
			if( product.getActivationTime() == null) {
				product.setActivationTime(new Date());
			}
			PreparedStatement ps = con
					.prepareStatement(
							new StringBuilder("INSERT INTO ").append(tableName).append(" (contractId, accountId, productSpecId, activationModeId, timeFrom, timeTo, activationTime, activationPrice, ")
								.append(" deactivationTime, userId, deviceProductId, deviceState, comment, description) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString(),
							Statement.RETURN_GENERATED_KEYS); 
			ps.setInt(1, product.getContractId());
			ps.setInt(2, product.getAccountId());
			ps.setInt(3, product.getProductSpecId());
			ps.setInt(4, product.getActivationModeId());
			ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(product.getTimeFrom()));
			ps.setTimestamp(6, TimeUtils.convertDateToTimestamp(product.getTimeTo()));
			ps.setTimestamp(7, TimeUtils.convertDateToTimestamp(product.getActivationTime()));
			ps.setBigDecimal(8, product.getActivationPrice());
			ps.setTimestamp(9, TimeUtils.convertDateToTimestamp(product.getDeactivationTime()));
			ps.setInt(10, product.getUserId());
			ps.setString(11, product.getDeviceProductId());
			ps.setShort(12, product.getDeviceState());
			ps.setString(13, Utils.maskNull(product.getComment()));
			ps.setString(14, Utils.maskNull(product.getDescription()));

			ps.executeUpdate();
			product.setId(ServerUtils.lastInsertId(ps));
			ps.close();
		} else {
			// Updates change only the period, activation mode, deactivation time, user and texts.
			// Contract, account, spec, activation time and price, device id and device state keep
			// their inserted values; device state has its own method.
			PreparedStatement ps = con
					.prepareStatement(
							new StringBuilder("UPDATE ").append(tableName).append(
									" SET activationModeId=?, timeFrom=?, timeTo=?, deactivationTime=?, userId=?, comment=?, description=? WHERE id=?").toString());
			ps.setInt(1, product.getActivationModeId());
			ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(product.getTimeFrom()));
			ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(product.getTimeTo()));
			ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(product.getDeactivationTime()));
			ps.setInt(5, product.getUserId());
			ps.setString(6, Utils.maskNull(product.getComment()));
			ps.setString(7, Utils.maskNull(product.getDescription()));
			ps.setInt(8, product.getId());
			ps.executeUpdate();
			ps.close();
		}
	}

	/**
	 * A set timeTo means deactivation, and deactivationTime is written with the same value as
	 * timeTo. A null timeTo means restore: both columns are rewritten from the product, and only a
	 * row that currently has both set qualifies.
	 */
	public void deactivate(Product product, boolean customer) throws BGException {
		try {
			PreparedStatement ps;
			if (product.getTimeTo() != null) {
				// For a customer request only a still-open row (timeTo IS NULL) is changed, so a
				// second cancellation matches nothing. Otherwise the end time is overwritten even
				// if it is already set.
				if (customer) {
					ps = con.prepareStatement(
							new StringBuilder("UPDATE ")
									.append(tableName)
									.append(" SET timeTo=?, deactivationTime=? WHERE id=? AND timeTo IS NULL").toString());
				} else {
					ps = con.prepareStatement(
							new StringBuilder("UPDATE ")
									.append(tableName)
									.append(" SET timeTo=?, deactivationTime=? WHERE id=?").toString());
				}
				ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(product.getTimeTo()));
				ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(product.getTimeTo()));
				ps.setInt(3, product.getId());
				try {
					// Zero changed rows surfaces as a BGMessageException saying the subscription
					// is already cancelled. For the non-customer query this only happens when the
					// id did not match.
					if (ps.executeUpdate() == 0) {
						throw new BGMessageException("Подписка уже отменена.");
					}
				} finally {
					ps.close();
				}
			} else {

				ps = con.prepareStatement(
						new StringBuilder("UPDATE ")
							.append(tableName)
							.append(" SET timeTo=?, deactivationTime=? WHERE id=? AND (timeTo IS NOT NULL AND deactivationTime IS NOT NULL)").toString());
				ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(product.getTimeTo()));
				ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(product.getDeactivationTime()));
				ps.setInt(3, product.getId());
				try {
					// Zero rows means the row was not fully deactivated or the id did not match;
					// either case is reported as a message that the subscription cannot be
					// restored.
					if (ps.executeUpdate() == 0) {
						throw new BGMessageException("Эту подписку нельзя восстановить!");
					}
				} finally {
					ps.close();
				}
			}
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Passing the same time as both intersect bounds keeps products active at that instant. For
	 * example, time 10:00 keeps a product from 09:00 with an open end but drops one ending at
	 * 09:30. No inside-range bounds are set, empty-period rows are kept and titles are loaded.
	 */
	public List<Product> list(int moduleId, int contractId, int accountId, boolean kernel, Date time) throws BGException {
		return list(moduleId, contractId ,accountId, kernel, null, null, time, time, true, true);
	}

	public List<Product> list( int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo, Date timeFromIntersect, Date timeToIntersect, boolean needNonActive, boolean titleLoad) throws BGException {
		try {
			List<Product> result = new ArrayList<Product>();
			StringBuilder sb = new StringBuilder();

			sb.append("SELECT product.*, spec.title FROM ").append(tableName).append(" AS product");
			sb.append(" LEFT JOIN inv_product_spec as spec ON product.productSpecId=spec.id ");
			// Each optional condition is written as (? OR test), and binding true to the first
			// placeholder disables the test. accountId <= 0 means any account, moduleId < 0 means
			// any module, and kernel additionally admits specs with moduleId 0.
			sb.append(" WHERE product.contractId=? AND (? OR product.accountId=?) AND ((? OR spec.moduleId=?) OR (? AND spec.moduleId=0))");
			// timeFrom and timeTo require the product to lie inside the range. A product with a
			// NULL timeTo fails product.timeTo<=? under SQL comparison rules, so open-ended
			// products drop out when timeTo is given.
			sb.append(" AND (? OR product.timeFrom>=?)");
			sb.append(" AND (? OR product.timeTo<=?)");
			// The intersect pair tests overlap instead: the product starts no later than
			// timeToIntersect and ends no earlier than timeFromIntersect, with NULL ends counting
			// as open.
			sb.append(" AND (? OR product.timeFrom IS NULL OR product.timeFrom<=?)");
			sb.append(" AND (? OR product.timeTo IS NULL OR product.timeTo>=?)");
			// Without needNonActive, rows whose end is not after their start are dropped.
			if (!needNonActive) {
				sb.append("\n AND (product.timeTo IS NULL OR product.timeFrom<product.timeTo)");
			}
			sb.append("\n ORDER BY product.timeFrom");

			PreparedStatement ps = con.prepareStatement(sb.toString());
			ps.setInt(1, contractId);
			ps.setBoolean(2, accountId <= 0);
			ps.setInt(3, accountId);
			ps.setBoolean(4, moduleId < 0);
			ps.setInt(5, moduleId);
			ps.setBoolean(6, kernel);
			ps.setBoolean(7, timeFrom == null);
			ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFrom));
			ps.setBoolean(9, timeTo == null);
			ps.setTimestamp(10, TimeUtils.convertDateToTimestamp(timeTo));
			// Placeholders 11 to 14 follow the SQL order, so the end of the intersect range is
			// bound first.
			ps.setBoolean(11, timeToIntersect == null);
			ps.setTimestamp(12, TimeUtils.convertDateToTimestamp(timeToIntersect));
			ps.setBoolean(13, timeFromIntersect == null);
			ps.setTimestamp(14, TimeUtils.convertDateToTimestamp(timeFromIntersect));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(getFromRS(rs, titleLoad));
			}
			ps.close();
			return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	/**
	 * The contract condition keeps the delete from touching another contract's product with the
	 * same id.
	 */
	public int delete(int contractId, int id) throws BGException {
		return delete("contractId=? AND id=?", contractId, id);
	}

	public void updateDeviceState(int contractId, int tvAccountId, int productId, short deviceState) throws BGException {
		try {
			// Prepared once per DAO and reused until recycle. The deviceState!=? guard means a
			// repeated call with the same state changes no row.
			PreparedStatement ps = updateDeviceStatePS;
			if (ps == null) {
				ps = updateDeviceStatePS = con.prepareStatement(
					new StringBuilder("UPDATE ")
						.append(tableName).append(" SET deviceState=? WHERE contractId=? AND id=? AND deviceState!=?").toString()
				);
			}
			ps.setShort(1, deviceState);
			ps.setInt(2, contractId);
			ps.setInt(3, productId);
			ps.setShort(4, deviceState);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	protected PreparedStatement getByContractAndIdPS = null;
	
	/**
	 * Looking up by both contract and id means an id that belongs to another contract yields null,
	 * just as a missing id does.
	 */
	public Product get(int contractId, int id) throws BGException {
		try {
			PreparedStatement ps = getByContractAndIdPS;
			if (ps == null) {
				ps = getByContractAndIdPS = con.prepareStatement(
					new StringBuilder("SELECT * FROM ")
						.append(tableName)
						.append(" WHERE contractId=? AND id=?")
						.toString());
			}
			ps.setInt(1, contractId);
			ps.setInt(2, id);
			ResultSet rs = ps.executeQuery();
			Product result;
			if (rs.next()) {
				result = getFromRS(rs);
			} else {
				result = null;
			}
			rs.close();
			return result;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Returns the row as it was before deletion, or null when there was none; the delete runs
	 * either way.
	 */
	public Product getAndDelete(int contractId, int id) throws BGException {
		Product old = get(contractId, id);
		delete(contractId, id);
		return old;
	}
	
	@Override
	public void recycle() throws BGException {
		try {
			if (updateDeviceStatePS != null) {
				updateDeviceStatePS.close();
				updateDeviceStatePS = null;
			}
			if (getByContractAndIdPS != null) {
				getByContractAndIdPS.close();
				getByContractAndIdPS = null;
			}
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}
	
}
