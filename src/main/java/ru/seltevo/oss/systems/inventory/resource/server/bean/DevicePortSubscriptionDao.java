/*
 * Stores the periods during which a subscriber is attached to a device port, in a per-module
 * table. The zero passed to the parent keeps the table name exactly as built here. `updateImpl`
 * inserts or updates depending on whether the id is positive. The queries select subscriptions by
 * device, optional port, and a date range or a single date.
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
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;

public class DevicePortSubscriptionDao extends AbstractDao<DevicePortSubscription>
{
	private static final Object mutex = new Object();

	/**
	 * @param con
	 * @param mid
	 */
	public DevicePortSubscriptionDao(Connection con, int mid) {
		// The module id is already in the table name, so 0 is given as the mid.
		super(con, 0, "inv_device_port_subscription_" + mid);
	}

	/* (non-Javadoc)
	 * @see ru.seltevo.common.model.AbstractDao#getFromRS(java.sql.ResultSet)
	 */
	@Override
	protected DevicePortSubscription getFromRS(ResultSet rs) throws SQLException, BGException {
		DevicePortSubscription result = new DevicePortSubscription();
		result.setId(rs.getInt("id"));
		result.setDeviceId(rs.getInt("deviceId"));
		result.setPortId(rs.getInt("port"));
		result.setDateFrom(rs.getDate("dateFrom"));
		result.setDateTo(rs.getDate("dateTo"));
		result.setSubscriberId(rs.getInt("subscriberId"));
		result.setSubscriberTitle(rs.getString("subscriberTitle"));
		
		return result;
	}

	/* (non-Javadoc)
	 * @see ru.seltevo.common.model.AbstractDao#updateImpl(java.lang.Object)
	 */
	@Override
	protected void updateImpl(DevicePortSubscription obj) throws BGException, SQLException {
		PreparedStatement ps;
		if (obj.getId() <= 0) {
			ps = con.prepareStatement("INSERT INTO " + tableName + " (deviceId, port, dateFrom, dateTo,  subscriberId, subscriberTitle) VALUES (?,?,?,?,?,? )", Statement.RETURN_GENERATED_KEYS);
		} else {
			ps = con.prepareStatement("UPDATE " + tableName + " SET deviceId=?, port=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=? WHERE id=?");
			// On an update, the id fills the seventh placeholder. The first six are shared with
			// the insert and bound below.
			ps.setInt(7, obj.getId());
		}
		ps.setInt(1, obj.getDeviceId());
		ps.setInt(2, obj.getPortId());
		ps.setDate(3, TimeUtils.convertDateToSqlDate(obj.getDateFrom()));
		ps.setDate(4, TimeUtils.convertDateToSqlDate(obj.getDateTo()));
		ps.setInt(5, obj.getSubscriberId());
		ps.setString(6, obj.getSubscriberTitle());
		ps.executeUpdate();

		if (obj.getId() <= 0) {
			// Only new rows take the generated key back into the object.
			obj.setId(ServerUtils.lastInsertId(ps));
		}
		ps.close();
	}
	
	/**
	 * @return
	 * @throws BGException 
	 */
	public List<DevicePortSubscription> list(int deviceId, int port, Date dateFrom, Date dateTo) throws BGException {
		// A port of -1 selects all ports. A subscription matches when its period overlaps the
		// requested range: its start is at or before dateTo and its end is at or after dateFrom. A
		// null on either side disables that check. For example, the range 1 to 31 March matches a
		// subscription running from 15 March with no end date.
		return list("deviceId=? AND (?=-1 OR port=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
				"port", deviceId, port, port, dateTo, dateTo, dateFrom, dateFrom);
	}

	/**
	 * @return
	 * @throws BGException 
	 */
	public Result<DevicePortSubscription> list(int deviceId, int port, Date dateFrom, Date dateTo, Page page) throws BGException {
		return list(page, "deviceId=? AND (?=-1 OR port=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
				"port", deviceId, port, port, dateTo, dateTo, dateFrom, dateFrom);
	}

	/**
	 * @param subscriberId
	 * @throws BGException
	 */
	public int deleteBySubscriberId(int subscriberId) throws BGException {
		return delete("subscriberId=?", subscriberId);
	}

	/**
	 * @param deviceId
	 * @param portId
	 * @param now
	 * @return
	 * @throws BGException
	 */
	public DevicePortSubscription get(int deviceId, int portId, Date now) throws BGException {
		// Finds the subscription whose inclusive period contains `now`. A NULL start or end counts
		// as open.
		return get("deviceId=? AND port=? AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR dateTo>=?)",
				deviceId, portId, now, now);
	}
}
