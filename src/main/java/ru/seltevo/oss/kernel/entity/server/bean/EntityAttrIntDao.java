/*
 * Keeps integer-valued entity attributes using the base single-value statements. An update inserts
 * when no row matched, and otherwise compares the new value with the one the update captured.
 * History rows bind the integer directly instead of the base class's text form.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;

class EntityAttrIntDao extends EntityAttrDefaultDao<EntityAttrInt> {

	public EntityAttrIntDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String intTable) {
		super(con, entityAttrDao, intTable);
	}

	@Override
	public EntityAttrInt get(int entityId, int attrSpecId) throws SQLException {
		final PreparedStatement ps = getSelectPS(entityId, attrSpecId);
		final ResultSet rs = ps.executeQuery();
		EntityAttrInt result;
		if (rs.next()) {
			// rs.getInt returns 0 for SQL NULL, so a NULL value reads as 0, while a missing row
			// gives null.
			result = new EntityAttrInt(entityId, attrSpecId, rs.getInt(1));
		} else
			result = null;
		rs.close();
		return result;
	}

	@Override
	public void insert(int entityId, EntityAttr entityAttr) throws SQLException {
		final PreparedStatement ps = getInsertPS(entityId, entityAttr.getEntitySpecAttrId());
		ps.setInt(3, ((EntityAttrInt)entityAttr).getValue());
		ps.executeUpdate();
	}

	@Override
	public boolean updateImpl(int entityId, EntityAttrInt attr) throws SQLException {
		PreparedStatement ps = getUpdatePS(entityId, attr.getEntitySpecAttrId());
		ps.setInt(1, attr.getValue());
		// Example: stored 7, new 9: one row is updated, the old value reads as 7, and 9 != 7, so
		// the result is true and a history row may follow. New 7 returns false. With no row or a
		// NULL value the update counts zero and the value is inserted.
		if (ps.executeUpdate() == 0) {
			ps = getInsertPS(entityId, attr.getEntitySpecAttrId());
			ps.setInt(3, attr.getValue());
			ps.executeUpdate();
			return true;
		} else {
            ps = entityAttrDao.getSelectOldValuePS();
			final ResultSet rs = ps.executeQuery();
			int oldValue;
			if (rs.next()) {
				oldValue = rs.getInt(1);
			} else
				oldValue = 0;
			rs.close();
			if (attr.getValue() != oldValue)
				return true;
		}
		return false;
	}
	/**
	 * Binds val as an integer, so the log holds the raw number rather than the attribute's
	 * toString text.
	 */
	@Override
	protected void insertHistory(int entityId, EntityAttrInt attr) throws SQLException {
		final PreparedStatement ps = getInsertHistiryPS();
		ps.setInt(1, entityId);
		ps.setInt(2, attr.getEntitySpecAttrId());
		ps.setInt(3, attr!=null?attr.getValue():(Integer)null);
		ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		ps.setInt(5, entityAttrDao.userId);
		ps.executeUpdate();
	}
}
