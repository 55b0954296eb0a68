/*
 * Stores an address attribute of an entity as one row per entity and attribute spec. Each row
 * holds a house id, pod, floor, flat, room, comment, format key and a precomputed title; the
 * caller supplies the table name and the names of the house-id and title columns. Reads, inserts
 * and upserts use statements that are prepared on first use and cached on the instance. Each
 * getter binds the key parameters, and the caller binds the value parameters before executing.
 * Updates capture the previous row into MySQL session variables, so a follow-up select can tell
 * whether anything changed. onUpdate rebuilds stored titles for every address on the affected
 * houses.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

class EntityAttrAddressDao extends EntityAttrDefaultDao<EntityAttrAddress> {

	/**
	 * Name of the column holding the house id; onUpdate uses it as the lookup key, and get reads
	 * it as the first selected column.
	 */
	final String addressHouseIdName;
	/**
	 * Name of the column holding the formatted address title, which onUpdate recomputes and writes
	 * back on its own.
	 */
	private final String addressTitleName;

	public EntityAttrAddressDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String addressTable, String addressHouseIdName, String addressTitleName) {
		super(con, entityAttrDao, addressTable);

		this.addressHouseIdName = addressHouseIdName;
		this.addressTitleName = addressTitleName;
	}

	/**
	 * Prepared once on first use and reused for the lifetime of this DAO and its connection; each
	 * call rebinds both key parameters, so no earlier keys carry over.
	 */
	private PreparedStatement addressPS;
	private PreparedStatement getAddressPS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (addressPS == null) {
			addressPS = con.prepareStatement(
				"SELECT " + addressHouseIdName + ", pod, floor, flat, room, comment, format_key, " + addressTitleName
				+ " FROM " + table + "  WHERE " + entityAttrDao.idName + "=? AND " + entityAttrDao.typeName + "=?");
		}
		addressPS.setInt(1, entityId);
		addressPS.setInt(2, entitySpecAttrId);
		return addressPS;
	}
	@Override
	public EntityAttrAddress get(int entityId, int attrSpecId) throws SQLException {
		// The getter indexes below must follow the select's column order: house id, pod, floor,
		// flat, room, comment, format key, title. Only the first matching row is read, and no row
		// yields null.
		final PreparedStatement ps = getAddressPS(entityId, attrSpecId);
		final ResultSet rs = ps.executeQuery();
		EntityAttrAddress result;
		if (rs.next()) {
			result = new EntityAttrAddress(entityId, attrSpecId, rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4),
				rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8));
		} else
			result = null;
		rs.close();
		return result;
	}

	/**
	 * Parameters 1 and 2 are the entity id and attribute spec id, bound in this getter. Parameters
	 * 3 to 10 follow the same column order as the select and are bound by insert and by the insert
	 * fallback in updateImpl.
	 */
	private PreparedStatement insertAddressPS;
	private PreparedStatement getInsertAddressPS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (insertAddressPS == null) {
			insertAddressPS = con.prepareStatement(
				"INSERT INTO " + table + " (" + entityAttrDao.idName + ", " + entityAttrDao.typeName + ", " 
				+ addressHouseIdName + ", pod, floor, flat, room, comment, format_key, " + addressTitleName
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		insertAddressPS.setInt(1, entityId);
		insertAddressPS.setInt(2, entitySpecAttrId);
		return insertAddressPS;
	}
	@Override
	public void insert(int entityId, EntityAttr entityAttr) throws SQLException {
		final EntityAttrAddress address = (EntityAttrAddress)entityAttr;
		final PreparedStatement ps = getInsertAddressPS(entityId, entityAttr.getEntitySpecAttrId());
		ps.setInt(3, address.getHouseId());
		ps.setInt(4, address.getPod());
		ps.setInt(5, address.getFloor());
		ps.setString(6, address.getFlat());
		ps.setString(7, address.getRoom());
		ps.setString(8, address.getComment());
		ps.setString(9, address.getFormatKey());
		ps.setString(10, address.getTitle());
		ps.executeUpdate();
	}

	private PreparedStatement updateAddressPS;
	private PreparedStatement getUpdateAddressPS(final int entityId, final int entitySpecAttrId) throws SQLException {
		if (updateAddressPS == null) {
			// Unlike the insert, the value parameters come first (1 to 8) and the keys last (9 and
			// 10). The WHERE clause matches only rows whose house id is not NULL. While a row is
			// matched, each := copies that row's current value into a session variable. Each x <=>
			// x test treats two NULLs as equal, so it is always true and exists only to capture
			// the value.
			updateAddressPS = con.prepareStatement(
				"UPDATE " + table + 
				" SET " + addressHouseIdName + "=?, pod=?, floor=?, flat=?, room=?, comment=?, format_key=?, " + addressTitleName + "=?" +
				" WHERE " + entityAttrDao.idName + "=? AND " + entityAttrDao.typeName + "=?" +
				" AND (@oldValueHouseId:=" + addressHouseIdName + ") IS NOT NULL" +
				" AND (@oldValuePod:=pod) <=> pod AND (@oldValueFloor:=floor) <=> floor" +
				" AND (@oldValueFlat:=flat) <=> flat AND (@oldValueRoom:=room) <=> room" +
				" AND (@oldValueComment:=comment) <=> comment" +
				" AND (@oldValueFormatKey:=format_key) <=> format_key" + 
				" AND (@oldValueTitle:=" + addressTitleName + ") <=> " + addressTitleName);
		}
		updateAddressPS.setInt(9, entityId);
		updateAddressPS.setInt(10, entitySpecAttrId);
		return updateAddressPS;
	}

	private PreparedStatement selectOldValueAddressPS;
	/**
	 * Reads the session variables left by the last matching update. MySQL user variables belong to
	 * the connection, so this must run on the same connection right after that update.
	 */
	private PreparedStatement getSelectOldValueAddressPS() throws SQLException {
		if (selectOldValueAddressPS == null) {
			selectOldValueAddressPS = con.prepareStatement(
				"SELECT @oldValueHouseId, @oldValuePod, @oldValueFloor, @oldValueFlat, @oldValueRoom, @oldValueComment, @oldValueFormatKey, @oldValueTitle");
		}
		return selectOldValueAddressPS;
	}
	/**
	 * Returns true when a row was inserted or any field differs from the stored one; update uses
	 * this result to decide whether to write history. Example: stored floor 3, new floor 4,
	 * everything else equal: the update matches, the captured floor is 3, 4 != 3, so the result is
	 * true. Writing the same address again returns false.
	 */
	@Override
	protected boolean updateImpl(int entityId, EntityAttrAddress address) throws SQLException {
		PreparedStatement ps = getUpdateAddressPS(entityId, address.getEntitySpecAttrId());
		ps.setInt(1, address.getHouseId());
		ps.setInt(2, address.getPod());
		ps.setInt(3, address.getFloor());
		ps.setString(4, address.getFlat());
		ps.setString(5, address.getRoom());
		ps.setString(6, address.getComment());
		ps.setString(7, address.getFormatKey());
		ps.setString(8, address.getTitle());
		// A zero count means no row with a non-null house id matched, so the address is inserted
		// instead and counted as a change.
		if (ps.executeUpdate() == 0) {
			ps = getInsertAddressPS(entityId, address.getEntitySpecAttrId());
			ps.setInt(3, address.getHouseId());
			ps.setInt(4, address.getPod());
			ps.setInt(5, address.getFloor());
			ps.setString(6, address.getFlat());
			ps.setString(7, address.getRoom());
			ps.setString(8, address.getComment());
			ps.setString(9, address.getFormatKey());
			ps.setString(10, address.getTitle());
			ps.executeUpdate();
			return true;
		} else {
			ps = getSelectOldValueAddressPS();
			final ResultSet rs = ps.executeQuery();
			int oldValueHouseId;
			int oldValuePod;
			int oldValueFloor;
			String oldValueFlat;
			String oldValueRoom;
			String oldValueComment;
			String oldValueFormatKey;
			String oldValueTitle;
			if (rs.next()) {
				oldValueHouseId = rs.getInt(1);
				oldValuePod = rs.getInt(2);
				oldValueFloor = rs.getInt(3);
				oldValueFlat = rs.getString(4);
				oldValueRoom = rs.getString(5);
				oldValueComment = rs.getString(6);
				oldValueFormatKey = rs.getString(7);
				oldValueTitle = rs.getString(8);
			} else {
				// Without a row, the old values fall back to 0 and null, so any non-zero number or
				// non-null text in the new address counts as a change.
				oldValueHouseId = 0;
				oldValuePod = 0;
				oldValueFloor = 0;
				oldValueFlat = null;
				oldValueRoom = null;
				oldValueComment = null;
				oldValueFormatKey = null;
				oldValueTitle = null;
			}
			rs.close();
			// The new address's flat, room, comment, format key and title are compared null-safely
			// with the old values.
			if (address.getHouseId() != oldValueHouseId ||
				address.getPod() != oldValuePod ||
				address.getFloor() != oldValueFloor ||
				!Objects.equals(address.getFlat(), oldValueFlat) ||
				!Objects.equals(address.getRoom(), oldValueRoom) ||
				!Objects.equals(address.getComment(), oldValueComment) ||
				!Objects.equals(address.getFormatKey(), oldValueFormatKey) ||
				!Objects.equals(address.getTitle(), oldValueTitle))
				return true;
		}
		return false;
	}

	/**
	 * Обработчик события обновления сущности адреса
	 */
	void onUpdate(final ServerContext context, final Class<?> clazz, final int id) throws SQLException, BGException {
		// Setup and AddressUtils are obtained once and reused for every address row rebuilt below.
		final Setup setup = context.getSetup();
		AddressUtils addressUtils = new AddressUtils(context);

		HouseDao houseDao = new HouseDao(con);
		List<House> houseList;
		// The class selects the directory level that id belongs to. For a city, area, street or
		// quarter, the id is passed in a different argument position of list. A house id is
		// fetched directly, and any other class is rejected with IllegalArgumentException.
		if (City.class.isAssignableFrom(clazz))
			houseList = houseDao.list(id, 0, 0, 0, 0, null, null);
		else if (Area.class.isAssignableFrom(clazz))
			houseList = houseDao.list(0, id, 0, 0, 0, null, null);
		else if (Street.class.isAssignableFrom(clazz))
			houseList = houseDao.list(0, 0, id, 0, 0, null, null);
		else if (Quarter.class.isAssignableFrom(clazz))
			houseList = houseDao.list(0, 0, 0, id, 0, null, null);
		else if (House.class.isAssignableFrom(clazz))
			 houseList = Collections.singletonList(houseDao.get(id));
		else
			throw new IllegalArgumentException();

		houseDao = null;

		// Unlike the statements above, these two are prepared on every call and closed after the
		// loop.
		PreparedStatement ps = con.prepareStatement(
			"SELECT pod, floor, flat, room, comment, format_key, " +
			entityAttrDao.idName + ", " + entityAttrDao.typeName + 
			" FROM " + table + "  WHERE " + addressHouseIdName + "=?");

		PreparedStatement updatePS = con.prepareStatement(
			"UPDATE " + table +
			" SET " + addressTitleName + "=?  WHERE " + entityAttrDao.idName + "=? AND " + entityAttrDao.typeName + "=?");

		// For each affected house, every stored address pointing at it gets a new title. The title
		// is built from the address's own format key and parts together with the current house
		// data, and only the title column is written back.
		for (House house : houseList) {
			ps.setInt(1, house.getId());
			final ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				final int pod = rs.getInt(1);
				final int floor = rs.getInt(2);
				final String flat = rs.getString(3);
				final String room = rs.getString(4);
				final String comment = rs.getString(5);
				final String formatKey = rs.getString(6);
				final int entityId = rs.getInt(7);
				final int entitySpecAttrId = rs.getInt(8);
				final String title = addressUtils.getAddress(setup, formatKey, house, pod, floor, flat, room, comment);
				updatePS.setString(1, title);
				updatePS.setInt(2, entityId);
				updatePS.setInt(3, entitySpecAttrId);
				updatePS.executeUpdate();
			}
			rs.close();
		}

		ps.close();
		updatePS.close();
	}
}
