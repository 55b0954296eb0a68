/*
 * Stores named configuration texts for device types, in a per-module table, with an automatic
 * stamp of when each config was last modified. Saving inserts a row when the id is not positive
 * and updates it otherwise, and `list` returns the configs of one device type in id order.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTypeConfig;

/**
 * Дао для получения \ сохранения конфигов для типов устройств
 * 
 */
public class DeviceTypeConfigDao extends AbstractDao<DeviceTypeConfig> {
	
	/**
	 * @param con
	 * @param mid
	 */
	public DeviceTypeConfigDao(Connection con, int mid) {
		super(con, 0, "inv_device_type_config_" + mid);
	}

	@Override
	protected DeviceTypeConfig getFromRS(ResultSet rs) throws SQLException, BGException {
		DeviceTypeConfig result = new DeviceTypeConfig();
		result.setId(rs.getInt("id"));
		result.setDeviceTypeId(rs.getInt("deviceTypeId"));
		result.setTitle(rs.getString("title"));
		result.setConfig(rs.getString("config"));
		result.setModifyTime(rs.getTimestamp("modifyTime"));
		result.setUserId(rs.getInt("userId"));

		return result;
	}

	@Override
	protected void updateImpl(DeviceTypeConfig obj) throws BGException, SQLException {
		// The modify time is set on the object itself before it is written, so the caller sees the
		// stamp that was saved.
		obj.setModifyTime(new Date());

		PreparedStatement ps;
		if (obj.getId() <= 0) {
			ps = con.prepareStatement("INSERT INTO " + tableName + " (title, config, modifyTime, userId, deviceTypeId) VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			// The fifth placeholder is the device type on insert and the row id on update, so an
			// update never changes which type a config belongs to.
			ps.setInt(5, obj.getDeviceTypeId());
		} else {
			ps = con.prepareStatement("UPDATE " + tableName + " SET title=?, config=?, modifyTime=?, userId=? WHERE id=?");
			ps.setInt(5, obj.getId());
		}
		ps.setString(1, obj.getTitle());
		ps.setString(2, obj.getConfig());
		ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(obj.getModifyTime()));
		ps.setInt(4, obj.getUserId());

		ps.executeUpdate();

		if (obj.getId() <= 0) {
			obj.setId(ServerUtils.lastInsertId(ps));
		}
		ps.close();
	}

	/**
	 * Results are ordered by id.
	 */
	public List<DeviceTypeConfig> list(int deviceTypeId) throws BGException {
		return list("deviceTypeId=?", "id", deviceTypeId);
	}
}
