/*
 * Keeps house-reference attributes: the stored value is a house id, and reads also return that
 * house's title from address_house. Writes go through the base class's insert and update
 * statements; the update falls back to an insert and reports whether the house id changed. History
 * keeps the base toString form.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrHouse;

class EntityAttrHouseDao extends EntityAttrDefaultDao<EntityAttrHouse> {

	public EntityAttrHouseDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String houseTable) {
		super(con, entityAttrDao, houseTable);
	}

	/**
	 * The LEFT JOIN keeps the attribute row even when address_house has no row with that id, in
	 * which case the title comes back null.
	 */
	@Override
	protected PreparedStatement getSelectPS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (selectPS == null) {
			selectPS = con.prepareStatement(
				"SELECT v." + entityAttrDao.valueName + ", t.title" +
					" FROM " + table + " as v" +
					" LEFT JOIN address_house as t ON t.id=v." + entityAttrDao.valueName +
					" WHERE v." + entityAttrDao.idName + "=? AND v." + entityAttrDao.typeName + "=?");
		}
		selectPS.setInt(1, entityId);
		selectPS.setInt(2, entitySpecAttrId);
		return selectPS;
	}

	@Override
	public EntityAttrHouse get(int entityId, int attrSpecId) throws SQLException {
		final PreparedStatement ps = getSelectPS(entityId, attrSpecId);
		final ResultSet rs = ps.executeQuery();
		EntityAttrHouse result;
		if (rs.next()) {
			result = new EntityAttrHouse(entityId, attrSpecId, rs.getInt(1), rs.getString(2));
		} else
			result = null;
		rs.close();
		return result;
	}

	@Override
	public void insert(final int entityId, final EntityAttr entityAttr) throws SQLException {
		final PreparedStatement ps = getInsertPS(entityId, entityAttr.getEntitySpecAttrId());
		ps.setInt(3, ((EntityAttrHouse) entityAttr).getHouseId());
		ps.executeUpdate();
	}

	@Override
	public boolean updateImpl(final int entityId, final EntityAttrHouse attr) throws SQLException {
		PreparedStatement ps = getUpdatePS(entityId, attr.getEntitySpecAttrId());
		ps.setInt(1, attr.getHouseId());
		// Zero rows means no row with a non-null value matched, so the house id is inserted and
		// counted as a change. Otherwise the captured old id decides: stored 12 with new 12 gives
		// false, new 15 gives true, and a missing old-value row compares against 0.
		if (ps.executeUpdate() == 0) {
			ps = getInsertPS(entityId, attr.getEntitySpecAttrId());
			ps.setInt(3, attr.getHouseId());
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
			if (attr.getHouseId() != oldValue)
				return true;
		}
		return false;
	}
}
