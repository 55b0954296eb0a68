/*
 * Stores and reads the time-bounded interface indexes of a device port, in a table whose name
 * depends on the module id. `update` checks that the submitted periods do not overlap. It then
 * writes each entry through the private `update`, which updates rows that have an id and inserts
 * rows that do not. Last, it deletes the rows of that device and interface that were not
 * submitted. `list` reads the rows back, and the static `getIfaceIndexMap` groups one device's
 * rows by port into millisecond items.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterfaceIndex;

public class DeviceInterfaceIndexDao
{
    private final Connection con;
    private final String tableName;

	/**
	 * @param con
	 * @param mid
	 */
	public DeviceInterfaceIndexDao(Connection con, int mid) {
		this.con = con;
		
		// A positive module id gives a per-module table, for example mid 3 gives
		// inv_device_interface_index_3. Zero or a negative mid uses the shared unsuffixed table.
		if(mid > 0) {
			this.tableName = "inv_device_interface_index_" + mid;
		} else {
			this.tableName = "inv_device_interface_index";
		}
	}

	/**
	 * @param rs
	 * @return
	 * @throws SQLException
	 * @throws BGException
	 */
	protected DeviceInterfaceIndex getFromRS(ResultSet rs) throws SQLException, BGException {
		DeviceInterfaceIndex result = new DeviceInterfaceIndex();
		result.setId(rs.getInt("id"));
		result.setDeviceId(rs.getInt("deviceId"));
		// The interfaceId column is stored as the bean's port, so it matches the port value that
		// DevicePortDao passes in as interfaceId.
		result.setPort(rs.getInt("interfaceId"));
		result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
		result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
		result.setIndex(rs.getInt("ifIndex"));
		
		return result;
	}

	/**
	 * @param deviceId
	 * @param interfaceId
	 * @param interfaceIndexList
	 * @throws BGException
	 */
	public void update(int deviceId, int interfaceId, List<DeviceInterfaceIndex> interfaceIndexList) throws BGException  {
		try {
			PreparedStatement insertPS = con.prepareStatement("INSERT INTO " + tableName + " (deviceId, interfaceId, timeFrom, timeTo, ifIndex) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			PreparedStatement updatePS = con.prepareStatement("UPDATE " + tableName + " SET timeFrom=?, timeTo=?, ifIndex=? WHERE id=?");
			
			Set<Integer> ids = new HashSet<Integer>();

			if(interfaceIndexList != null) {
				// Every ordered pair of distinct entries is compared, so n entries cost n*n
				// checks. A single overlapping pair rejects the whole list before any row is
				// written.
				for (DeviceInterfaceIndex interfaceIndex : interfaceIndexList) {
					for (DeviceInterfaceIndex interfaceIndex2 : interfaceIndexList) {
						// The `!=` compares references, so an entry is never tested against
						// itself. Two equal but separate objects with the same period do count as
						// overlapping.
						if(interfaceIndex != interfaceIndex2 && RangeUtils.intersects(interfaceIndex.getTimeFrom(), interfaceIndex.getTimeTo(), interfaceIndex2.getTimeFrom(), interfaceIndex2.getTimeTo())) {
							throw new BGException("Периоды индексов не должны пересекаться!");
						}
					}
				}

				for (DeviceInterfaceIndex interfaceIndex : interfaceIndexList) {
					// This call sets the id of each entry, including newly inserted ones, before
					// the id is collected, so the delete below keeps the rows just written.
					update(deviceId, interfaceId, interfaceIndex, insertPS, updatePS);
					ids.add(interfaceIndex.getId());
				}
			}
			// Adding -1 keeps the NOT IN list from being empty. With a null or empty list, every
			// row of this device and interface whose id is not -1 is deleted.
			ids.add(-1);

			PreparedStatement deletePS = con.prepareStatement("DELETE FROM " + tableName + " WHERE deviceId=? AND interfaceId=? AND id NOT IN (" + Utils.toString(ids) + ")");
			deletePS.setInt(1, deviceId);
			deletePS.setInt(2, interfaceId);
			deletePS.executeUpdate();

			insertPS.close();
			updatePS.close();
			deletePS.close();
			
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}
	
	/**
	 * @param interfaceIndex
	 * @throws SQLException 
	 */
	private void update(int deviceId, int interfaceId, DeviceInterfaceIndex interfaceIndex, PreparedStatement insertPS, PreparedStatement updatePS) throws SQLException {
		// A positive id is tried as an UPDATE first. If no row has that id, the id is reset to -1
		// so the insert branch below stores the entry as a new row.
		if(interfaceIndex.getId() > 0) {
			updatePS.setTimestamp(1, TimeUtils.convertDateToTimestamp(interfaceIndex.getTimeFrom()));
			updatePS.setTimestamp(2, TimeUtils.convertDateToTimestamp(interfaceIndex.getTimeTo()));
			updatePS.setInt(3, interfaceIndex.getIndex());
			updatePS.setInt(4, interfaceIndex.getId());
			if(updatePS.executeUpdate() == 0) {
				interfaceIndex.setId(-1);
			}
		}
		if(interfaceIndex.getId() <= 0) {
			insertPS.setInt(1, deviceId);
			insertPS.setInt(2, interfaceId);
			insertPS.setTimestamp(3, TimeUtils.convertDateToTimestamp(interfaceIndex.getTimeFrom()));
			insertPS.setTimestamp(4, TimeUtils.convertDateToTimestamp(interfaceIndex.getTimeTo()));
			insertPS.setInt(5, interfaceIndex.getIndex());
			insertPS.executeUpdate();
			
			// The generated key is written back into the caller's object, so the entries in the
			// list end up carrying their database ids.
			interfaceIndex.setId(ServerUtils.lastInsertId(insertPS));
		}
	}

	/**
	 * @param deviceId
	 * @param interfaceId
	 * @param time 
	 * @return
	 * @throws BGException
	 */
	public List<DeviceInterfaceIndex> list(int deviceId, Integer interfaceId, Date time) throws BGException {
		try {
			List<DeviceInterfaceIndex> result = new ArrayList<DeviceInterfaceIndex>();
			
			// Binding true to the first placeholder makes the interface filter pass for every row.
			// That is what a null interfaceId does, and the 0 bound to the third placeholder is
			// then ignored.
			String query = "SELECT * FROM " + tableName + " WHERE deviceId=? AND (? OR interfaceId=?)";
			if(time != null) {
				// A NULL bound is open-ended and both ends are inclusive. For example, a row with
				// timeFrom NULL and timeTo 10:00 matches time 10:00 but not 10:01.
				query += " AND (timeFrom IS NULL OR timeFrom<=?) AND (timeTo IS NULL OR ?<=timeTo)";
			}
			query += " ORDER BY id";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, deviceId);
			ps.setBoolean(2, interfaceId == null);
			ps.setInt(3, interfaceId != null ? interfaceId : 0);
			if(time != null) { 
				Timestamp timestamp = TimeUtils.convertDateToTimestamp(time);
				ps.setTimestamp(4, timestamp);
				ps.setTimestamp(5, timestamp);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(getFromRS(rs));
			}
			rs.close();
			ps.close();
			return result;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Класс для единичного интерфейса. 
	 */
	public static class DeviceInterfaceIndexItem {
		/** индекс интерфейса. */
		public final int index;
		/** дата и время начала период времени с которого действует индекс, в миллисекундах. */
		public final long millisFrom;
		/** дата и время конца период времени до которого действует индекс, в миллисекундах. */
		public final long millisTo;

		/**
		 * @param index индекс интерфейса. 
		 * @param millisFrom дата и время начала период времени с которого действует индекс, в миллисекундах.
		 * @param millisTo дата и время конца период времени до которого действует индекс, в миллисекундах.
		 */
		public DeviceInterfaceIndexItem(int index, long millisFrom, long millisTo) {
			this.index = index;
			this.millisFrom = millisFrom;
			this.millisTo = millisTo;
		}
	}

	/**
	 * Возвращает мапу интерфейсов по портам.
	 * @param interfaceIndexDao
	 * @param deviceInterfaceIndexMap
	 * @param deviceId
	 * @return справочник интерфейсов по портам.
	 * @throws BGException 
	 */
	public static Map<Integer, List<DeviceInterfaceIndexItem>> getIfaceIndexMap(
			DeviceInterfaceIndexDao interfaceIndexDao,
			Map<Integer, Map<Integer, List<DeviceInterfaceIndexItem>>> deviceInterfaceIndexMap,
			int deviceId) throws BGException {

		// If the map passed in already holds an entry for this device, that entry is returned
		// without querying. A newly built map is only returned, never put into it.
		Map<Integer, List<DeviceInterfaceIndexItem>> result = deviceInterfaceIndexMap.get(deviceId);
		if (result != null) {
			// уже было ранее выгружено!
			return result;
		}

		// выгружаем данные об интерфейсах по порту и превращаем в удобнове представление
		final List<DeviceInterfaceIndex> interfaceList = interfaceIndexDao.list(deviceId, null, null);

		result = new HashMap<>();
		for (DeviceInterfaceIndex iface : interfaceList) {
			List<DeviceInterfaceIndexItem> list = result.get(iface.getPort());
			if (list == null) {
				result.put(iface.getPort(), list = new ArrayList<DeviceInterfaceIndexItem>(4));
			}
			// A null bound becomes 0 millis, so callers cannot tell an open bound from the epoch
			// itself.
			DeviceInterfaceIndexItem index = new DeviceInterfaceIndexItem(
					iface.getIndex(),
					iface.getTimeFrom() != null ? iface.getTimeFrom().getTime() : 0,
					iface.getTimeTo() != null ? iface.getTimeTo().getTime() : 0);
			list.add( index );
		}

		return result;
	}
}
