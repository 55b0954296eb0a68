/*
 * Base for typed entity-attribute DAOs, each bound to one table on one connection and to column
 * names held by the parent AbstractEntityAttrDao. It prepares and caches select, insert, update,
 * delete and history statements on first use; their getters bind the key parameters and leave the
 * value parameters to subclasses. update delegates the write to updateImpl. A row is appended to
 * the table's _log companion only when the parent has history on, the spec asks for it and
 * updateImpl reports a change.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

abstract class EntityAttrDefaultDao<A extends EntityAttr> {

	protected final Connection con;
	protected final AbstractEntityAttrDao<?> entityAttrDao;
	final String table;

	public EntityAttrDefaultDao(final Connection con, final AbstractEntityAttrDao<?> entityAttrDao, final String table) {
		this.con = con;
		this.entityAttrDao = entityAttrDao;
		this.table = table;
	}

	abstract protected boolean updateImpl(final int entityId, final A attr) throws SQLException;

	/**
	 * The cast to A is unchecked because of erasure, so an attribute of the wrong type fails with
	 * ClassCastException only when the subclass's updateImpl is entered.
	 */
	@SuppressWarnings("unchecked")
	public boolean update(final int entityId, final EntitySpecAttr entitySpecAttr, final EntityAttr entityAttr) throws SQLException {
		final A attr = (A)entityAttr;
		final boolean result = updateImpl(entityId, attr);
		if(entityAttrDao.history && entitySpecAttr.isHistory() && result)
			insertHistory(entityId, attr);
		return result;
	}

	abstract public void insert(final int entityId, final EntityAttr entityAttr) throws SQLException;
	abstract public A get(final int entityId, final int attrSpecId) throws SQLException;

	protected PreparedStatement selectPS;
	protected PreparedStatement getSelectPS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (selectPS == null) {
			selectPS = con.prepareStatement(
				"SELECT " + entityAttrDao.valueName + " FROM " + table +
				" WHERE " + entityAttrDao.idName + "=? AND " + entityAttrDao.typeName + "=?");
		}
		selectPS.setInt(1, entityId);
		selectPS.setInt(2, entitySpecAttrId);
		return selectPS;
	}

	protected PreparedStatement insertPS;
	protected PreparedStatement getInsertPS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (insertPS == null) {
			insertPS = con.prepareStatement(
				"INSERT INTO " + table + " (" + entityAttrDao.idName + ", " + entityAttrDao.typeName + ", " + entityAttrDao.valueName + ") VALUES (?, ?, ?)");
		}
		insertPS.setInt(1, entityId);
		insertPS.setInt(2, entitySpecAttrId);
		return insertPS;
	}

	protected PreparedStatement updatePS;
	protected PreparedStatement getUpdatePS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (updatePS == null) {
			updatePS = con.prepareStatement(
				"UPDATE " + table + " SET " + entityAttrDao.valueName + "=? WHERE " + entityAttrDao.idName + "=? AND " + entityAttrDao.typeName + "=?" + " AND (@oldValue:=" + entityAttrDao.valueName + ") IS NOT NULL"
			);
		}
		updatePS.setInt(2, entityId);
		updatePS.setInt(3, entitySpecAttrId);
		return updatePS;
	}

	protected PreparedStatement deletePS;
	protected PreparedStatement getDeletePS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (deletePS == null) {
			deletePS = con.prepareStatement(
				"DELETE FROM " + table +
				" WHERE " + entityAttrDao.idName + "=? AND " + entityAttrDao.typeName + "=?" +
				" AND (@oldValue:=" + entityAttrDao.valueName + ") IS NOT NULL");
		}
		deletePS.setInt(1, entityId);
		deletePS.setInt(2, entitySpecAttrId);
		return deletePS;
	}

	public void delete(final int entityId, final int entitySpecAttrId) {};


	protected PreparedStatement insertHistoryPS = null;
	/**
	 * History goes to the table named by appending _log, with the value in val, the change time
	 * and the parent's userId. Subclasses reuse this statement and bind their own value type.
	 */
	protected PreparedStatement getInsertHistiryPS() throws SQLException {
		if( insertHistoryPS == null ){
			insertHistoryPS = con.prepareStatement(
				"INSERT INTO " + table + "_log SET  " + entityAttrDao.idName + "=?, " + entityAttrDao.typeName + "=?, val=?, dt_change=?, user_id=?");
		}

		return insertHistoryPS;
	}

	/**
	 * The default history row stores the attribute's toString text in val and this JVM's current
	 * time in dt_change.
	 */
	protected void insertHistory(int entityId, A attr) throws SQLException {
		PreparedStatement ps = getInsertHistiryPS();
		ps.setInt(1, entityId);
		ps.setInt(2, attr.getEntitySpecAttrId());
		ps.setString(3, attr != null?attr.toString():null);
		ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		ps.setInt(5, entityAttrDao.userId);

		ps.executeUpdate();
	}
}
