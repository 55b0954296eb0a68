/*
 * Reads and writes the port records of a device, and keeps each port's interface index list in
 * step through a DeviceInterfaceIndexDao built on the same connection and module id. The
 * `updateImpl` method replaces a port row by deleting it and inserting it again, and then syncs
 * its indexes. The `list` overloads choose between a narrow and a full column set. They can
 * optionally load the indexes of each row and, in one variant, join the port subscription that is
 * active today.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractDao;
import ru.seltevo.common.util.StringCache;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;

public class DevicePortDao extends AbstractDao<DeviceInterface> {

	private DeviceInterfaceIndexDao interfaceIndexDao;
	
	/**
	 * @param con
	 * @param mid
	 */
	public DevicePortDao(Connection con, int mid) {
		super(con, mid, "inv_device_port");
		interfaceIndexDao = new DeviceInterfaceIndexDao(con, mid);
	}

	/**
	 * The cache is static, so every instance shares it, and repeated port titles resolve to one
	 * String instance.
	 */
	private static final StringCache TITLE_CACHE = new StringCache(512); 

	/**
	 * @param rs
	 * @return
	 * @throws SQLException
	 * @throws BGException 
	 */
	@Override
	protected DeviceInterface getFromRS(ResultSet rs) throws SQLException, BGException {
		return getFromRS(rs, true, true);
	}

	/**
	 * @param rs
	 * @return
	 * @throws SQLException
	 * @throws BGException 
	 */
	protected DeviceInterface getFromRS(ResultSet rs, boolean title, boolean indexList) throws SQLException, BGException {
		DeviceInterface result = new DeviceInterface();
		result.setDeviceId(rs.getInt("deviceId"));
		result.setPort(rs.getInt("port"));
		result.setStatus(rs.getInt("status"));
		result.setIpCategoryId(rs.getInt("ipCategoryId"));
		if(title) {
			result.setTitle(TITLE_CACHE.intern(rs.getString("title")));
			result.setComment(rs.getString("comment"));
		}
		if(indexList) {
			result.setIndexList(interfaceIndexDao.list(result.getDeviceId(), result.getPort(), null));
		}
		return result;
	}

	private PreparedStatement deletePS;
	private PreparedStatement insertPS;

	/**
	 * @param obj
	 * @throws BGException
	 * @throws SQLException
	 */
	@Override
	protected void updateImpl(DeviceInterface obj) throws BGException, SQLException {
		try {
			// A blank title falls back to the port number, so port 5 with an empty title is saved
			// as "5".
			if(Utils.isBlankString(obj.getTitle())) {
				obj.setTitle(String.valueOf(obj.getPort()));
			}
			
			// The statements are prepared lazily once per DAO instance and reused on later calls.
			// This method does not close them.
			if(deletePS == null) {
				deletePS = con.prepareStatement("DELETE FROM " + tableName + " WHERE deviceId=? AND port=?");
			}
			PreparedStatement ps = deletePS;
			ps.setInt(1, obj.getDeviceId());
			ps.setInt(2, obj.getPort());
			// Deleting the (deviceId, port) row before inserting it makes the save a replace, so a
			// port can be saved whether or not it already exists.
			ps.executeUpdate();
			
			if(insertPS == null) {
				insertPS = con.prepareStatement("INSERT INTO " + tableName + " (deviceId, port, title, status, ipCategoryId, comment) VALUES (?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			}
			ps = insertPS;
			ps.setInt(1, obj.getDeviceId());
			ps.setInt(2, obj.getPort());
			ps.setString(3, obj.getTitle());
			ps.setInt(4, obj.getStatus());
			ps.setInt(5, obj.getIpCategoryId());
			ps.setString(6, Utils.maskNull(obj.getComment()));
			ps.executeUpdate();

			// The index list is synced only after the port row is written, and a null list removes
			// all of the port's indexes.
			interfaceIndexDao.update(obj.getDeviceId(), obj.getPort(), obj.getIndexList());
			
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}
	
	/**
	 * @param deviceId
	 * @param status
	 * @param title
	 * @return
	 * @throws BGException
	 */
	public List<DeviceInterface> list(int deviceId, int status, boolean title, boolean indexList, String pattern) throws BGException {
		try {
			List<DeviceInterface> result = new ArrayList<DeviceInterface>();
			// The placeholders follow the order of the where clause. A negative status, and
			// likewise a null pattern, makes the leading boolean true so that filter is skipped.
			PreparedStatement ps = listImplPS(title ? "*" : "deviceId, port, status, ipCategoryId", "deviceId=? AND (? OR status=?) AND (? OR title like ?)", "port", 0, 0);
			int index = 1;
			ps.setInt(index++, deviceId);
			ps.setBoolean(index++, status < 0);
			ps.setInt(index++, status);
			ps.setBoolean(index++, pattern == null);
			// When pattern is null, this binds the literal "%null%", but the preceding true
			// placeholder makes the LIKE condition irrelevant.
			ps.setString(index++, "%" + pattern + "%");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(getFromRS(rs, title, indexList));
			}
			rs.close();
			ps.close();
			return result;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * @param deviceId
	 * @param status
	 * @param title
	 * @return
	 * @throws BGException
	 */
	public List<DeviceInterface> list(int deviceId, int status, boolean title, boolean indexList, boolean subscription) throws BGException {
		if(!subscription) {
			return list(deviceId, status, title, indexList, null);
		}
		try {
			List<DeviceInterface> result = new ArrayList<DeviceInterface>();
			PreparedStatement ps = listImplPS(
					title ? tableName + ".*, s.subscriberId, s.subscriberTitle"
						  : tableName + ".deviceId, " + tableName + ".port, " + tableName + ".status, " + tableName + ".ipCategoryId, s.subscriberId, s.subscriberTitle",
					"LEFT JOIN inv_device_port_subscription_" + mid + " as s ON s.deviceId=" + tableName + ".deviceId AND s.port=" + tableName + ".port"
						+ " AND (s.dateFrom IS NULL OR s.dateFrom<=?) AND (s.dateTo IS NULL OR s.dateTo>=?)",
					tableName + ".deviceId=? AND (? OR " + tableName + ".status=?)",
					"port", 0, 0);
			
			int index = 1;
			// The join placeholders come before the where placeholders, so today's date is bound
			// first, at positions 1 and 2.
			Date now = TimeUtils.convertDateToSqlDate(new java.util.Date());
			ps.setDate(index++, now);
			ps.setDate(index++, now);
			ps.setInt(index++, deviceId);
			ps.setBoolean(index++, status < 0);
			ps.setInt(index++, status);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DeviceInterface iface = getFromRS(rs, title, indexList);
				// On ports without a subscription, these are SQL NULLs: JDBC `getInt` returns 0
				// and `getString` returns null.
				iface.setSubscriberId(rs.getInt("subscriberId"));
				iface.setSubscriberTitle(rs.getString("subscriberTitle"));
				result.add(iface);
			}
			rs.close();
			ps.close();
			return result;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * @param deviceId
	 * @param port
	 * @throws BGException
	 */
	public void delete(int deviceId, int port) throws BGException {
		delete("deviceId=? AND port = ?", deviceId, port);
	}
	
	/**
	 * @param deviceId
	 * @param port
	 * @return
	 * @throws BGException
	 */
	public DeviceInterface get(int deviceId, int port) throws BGException {
		return get("deviceId=? AND port=?", deviceId, port);
	}
}
