/*
 * Records dynamic IP address assignments to subscribers in monthly tables, one per month and
 * module, named by ServerUtils.getModuleMonthTableName. occupie writes an open record, with timeTo
 * NULL, into the table for timeFrom's month and creates that table on first use. free closes the
 * matching open record by searching timeTo's month and up to five earlier months. listRuntime
 * collects open records for one resource from the current month and the five before it.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class IpResourceDynSubscriptionDao {

	/**
	 * The connection comes from the caller and is not closed by this class.
	 */
	private final Connection con;
	private final int moduleId;

	public IpResourceDynSubscriptionDao(Connection con, int moduleId) {
		super();
		this.con = con;
		this.moduleId = moduleId;
	}
	
	/**
	 * The indexes serve the lookups used here: by resource and address when closing, plus by
	 * period and by subscriber.
	 */
	private void createTable(final String tableName) throws SQLException {
		
		Statement stmt = con.createStatement();

		stmt.executeUpdate(
				"CREATE TABLE IF NOT EXISTS `"+tableName+"` ("
				+"\t\t  `id` int(11) NOT NULL AUTO_INCREMENT,"
				+"\t\t  `ipResourceId` int(11) NOT NULL,"
				+"\t\t  `address` varbinary(24) NOT NULL,"
				+"\t\t  `timeFrom` datetime NOT NULL,"
				+"\t\t  `timeTo` datetime,"
				+"\t\t  `subscriberId` int(11) NOT NULL,"
				+"\t\t  `subscriberType` int(11) NOT NULL,"
				+"\t\t  `subscriberTitle` varchar(150) NOT NULL,"
				+"\t\t  PRIMARY KEY (`id`),"
				+"\t\t  KEY `ip` (`ipResourceId`,`address`) ,"
				+"\t\t  KEY `period` (`timeFrom`,`timeTo`) ,"
				+"\t\t  KEY `subscriber` (`subscriberId`)"
				+")"
		);

		stmt.close();
	}

	public int occupie(final int ipResourceId, final byte[] address, final Date timeFrom, final int subscriberType, 
			final int subscriberId, final String subscriberTitle ) throws BGException {
		try {
			// The target table is chosen by timeFrom's month. CREATE TABLE IF NOT EXISTS tolerates
			// another caller creating the same table between the existence check and the create.
			final String tableName = ServerUtils.getModuleMonthTableName("inv_ip_resource_subscription_dyn", timeFrom, moduleId);
			if( !ServerUtils.tableExists(con, tableName))
				createTable(tableName);

			// timeTo is left out, so it stays NULL and the record is open until free closes it.
			PreparedStatement ps = con.prepareStatement("INSERT INTO "+tableName+
							" (ipResourceId, address, timeFrom, subscriberType, subscriberId, subscriberTitle)" +
							" VALUES (?, ?, ?, ?, ?, ?)" +
							"", Statement.RETURN_GENERATED_KEYS);
			ps.setInt( 1, ipResourceId);
			ps.setBytes( 2, address);
			ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(timeFrom));
			ps.setInt( 4, subscriberType);
			ps.setInt( 5, subscriberId);
			ps.setString( 6, subscriberTitle);

			ps.executeUpdate();
			final int id = ServerUtils.lastInsertId( ps);
			ps.close();
			return id;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}



	public int free(final int ipResourceId, final byte[] address, final Date timeTo, final int subscriberType, final int subscriberId ) throws BGException {
		try {
			// The calendar is built only if the first table holds no match. The first pass uses
			// timeTo itself; later passes step back from the first day of its month. Example:
			// timeTo 15 Mar searches Mar, Feb, Jan, Dec, Nov and Oct.
			Calendar calendar = null;
			Date month = timeTo;
			int size = 6;
			// ищем открытую подписку в месячных таблицах, начиная с месяца timeTo и назад
			for( int i=0; i<size; i++ ) {
				final String tableName = ServerUtils.getModuleMonthTableName("inv_ip_resource_subscription_dyn", month, moduleId);
				if( ServerUtils.tableExists(con, tableName)) {
					PreparedStatement ps = con.prepareStatement("UPDATE "+tableName+
								" SET timeTo=?"+
								" WHERE subscriberId=? AND subscriberType=? AND ipResourceId=? AND timeTo IS NULL AND address=?"+//TODO: добавить замыкание до какой даты?
								" AND (@subscriptionId:=id) IS NOT NULL"+
							""
					);
					ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(timeTo));
					ps.setInt( 2, subscriberId);
					ps.setInt( 3, subscriberType);
					ps.setInt( 4, ipResourceId);
					ps.setBytes( 5, address);
					// The first month table where a row was closed ends the search.
					if( ps.executeUpdate() != 0 ) {
						ps.close();

						int subscriptionId = 0;
						ps = con.prepareStatement("SELECT @subscriptionId");
						ResultSet rs = ps.executeQuery();
						// If the variable yields no row, the id returned stays 0.
						if(rs.next() ) subscriptionId = rs.getInt(1);
						rs.close();
						ps.close();

						return subscriptionId;
					}
					ps.close();
				}

				if( calendar==null ) {
					calendar = new GregorianCalendar();
					calendar.setTime(timeTo);
					TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
					calendar.set( Calendar.DAY_OF_MONTH, 1);
				}
				calendar.add(Calendar.MONTH, -1);
				month = calendar.getTime();
			}
		} catch (SQLException e) {
			throw new BGException(e);
		}
		// 0 means no open record was found in any of the six months.
		return 0;
	}
	public List<IpResourceSubscriptionRuntime> listRuntime(final int ipResourceId) throws BGException {
		try {
			List<IpResourceSubscriptionRuntime> result = new ArrayList<IpResourceSubscriptionRuntime>(100);
			Calendar month = new GregorianCalendar();
			TimeUtils.clear_HOUR_MIN_MIL_SEC(month);
			month.set( Calendar.DAY_OF_MONTH, 1);
			int size = 6;
			// The loop starts five months back and advances after taking each table name, so it
			// covers the oldest month through the current one. Example: a current month of June
			// reads January to June.
			month.add(Calendar.MONTH, -5);
			for( int i=0; i<size; i++ ) {
				final String tableName = ServerUtils.getModuleMonthTableName("inv_ip_resource_subscription_dyn", month.getTime(), moduleId);
				month.add(Calendar.MONTH, 1);
				if( ServerUtils.tableExists(con, tableName)) {
					PreparedStatement ps = con.prepareStatement("SELECT id, address FROM "+tableName+" WHERE ipResourceId=? AND timeTo IS NULL");
					ps.setInt( 1, ipResourceId);
					ResultSet rs = ps.executeQuery();
					while( rs.next() ) {
						result.add(new IpResourceSubscriptionRuntime(rs.getInt(1), rs.getBytes(2), null));
					}
					rs.close();
					ps.close();
				}
			}
			return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

}
