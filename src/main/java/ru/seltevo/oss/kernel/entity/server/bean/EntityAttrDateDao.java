/*
 * Keeps date-valued entity attributes in the shared single-value table layout, reusing the base
 * class's select, insert and update statements and differing only in binding java.sql.Date values.
 * Updates fall back to an insert when no row matched and report whether the date changed. History
 * rows store the date itself rather than its text form.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

class EntityAttrDateDao extends EntityAttrDefaultDao<EntityAttrDate> {

	public EntityAttrDateDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String dateTable) {
		super(con, entityAttrDao, dateTable);
	}

	@Override
	public EntityAttrDate get(int entityId, int attrSpecId) throws SQLException {
		final PreparedStatement ps = getSelectPS(entityId, attrSpecId);
		final ResultSet rs = ps.executeQuery();
		EntityAttrDate result;
		if (rs.next()) {
			// A missing row yields null rather than an attribute object.
			result = new EntityAttrDate(entityId, attrSpecId, rs.getDate(1));
		} else
			result = null;
		rs.close();
		return result;
	}

	@Override
	public void insert(int entityId, EntityAttr entityAttr) throws SQLException {
		final PreparedStatement ps = getInsertPS(entityId, entityAttr.getEntitySpecAttrId());
		ps.setDate(3, TimeUtils.convertDateToSqlDate(((EntityAttrDate)entityAttr).getValue()));
		ps.executeUpdate();
	}

	@Override
	protected boolean updateImpl(int entityId, EntityAttrDate attr) throws SQLException {
		PreparedStatement ps = getUpdatePS(entityId, attr.getEntitySpecAttrId());
		ps.setDate(1, TimeUtils.convertDateToSqlDate(attr.getValue()));
		// Zero rows means either no row exists or its value is NULL, because the base update
		// requires a non-null old value. The date is then inserted and reported as a change.
		if (ps.executeUpdate() == 0) {
			ps = getInsertPS(entityId, attr.getEntitySpecAttrId());
			ps.setDate(3, TimeUtils.convertDateToSqlDate(attr.getValue()));
			ps.executeUpdate();
			return true;
		} else {
			// The previous date is read through the parent DAO's old-value statement after the
			// base update captured it, and the comparison goes through TimeUtils.dateEqual rather
			// than equals.
			ps = entityAttrDao.getSelectOldValuePS();
			final ResultSet rs = ps.executeQuery();
			Date oldValue;
			if (rs.next()) {
				oldValue = rs.getDate(1);
			} else
				oldValue = null;
			rs.close();
			if (!TimeUtils.dateEqual(attr.getValue(), oldValue))
				return true;
		}
		return false;
	}
	/**
	 * Overrides the base history insert so that val receives a SQL date instead of the attribute's
	 * toString text.
	 */
	@Override
	protected void insertHistory(int entityId, EntityAttrDate attr) throws SQLException {
		final PreparedStatement ps = getInsertHistiryPS();
		ps.setInt(1, entityId);
		ps.setInt(2, attr.getEntitySpecAttrId());
		ps.setDate(3, TimeUtils.convertDateToSqlDate(attr.getValue()));
		ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		ps.setInt(5, entityAttrDao.userId);
		ps.executeUpdate();
	}
}
