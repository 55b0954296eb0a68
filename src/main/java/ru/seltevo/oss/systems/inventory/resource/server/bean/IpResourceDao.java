/*
 * Stores IP address ranges as raw bytes in a per-module table, together with a category, validity
 * dates and network settings. getFromRS maps plain rows. The static getIpResourceFromRS maps rows
 * whose columns carry a "resource." prefix. updateImpl either inserts or updates depending on the
 * id. The list overloads build SQL from optional category, id, date and dynamic filters. In all of
 * them, a NULL dateFrom or dateTo in a row counts as an open end of its period.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;

public class IpResourceDao extends AbstractIdDao<IpResource> {

	public IpResourceDao( Connection con, int mid) {
		super(con, 0, "inv_ip_resource_"+mid);
	}

	@Override
	protected IpResource getFromRS( ResultSet rs) throws SQLException, BGException {
		IpResource result = new IpResource();
		result.setId( rs.getInt("id"));
		result.setCategoryId( rs.getInt("categoryId"));
		result.setAddressFrom( rs.getBytes("addressFrom"));
		result.setAddressTo( rs.getBytes("addressTo"));
		result.setDateFrom( rs.getDate("dateFrom"));
		result.setDateTo( rs.getDate("dateTo"));
		result.setRouter( rs.getString("router"));
		result.setDns( rs.getString("dns"));
		result.setSubnetMask( rs.getString("subnetMask"));
		result.setConfig( rs.getString("config"));
		result.setComment( rs.getString("comment"));
		
		return result;
	}
	
	/**
	 * Reads the same fields as getFromRS, but from columns labelled with a "resource." prefix.
	 * Because it is static, it can read an IpResource out of a query built elsewhere that selects
	 * the table under that alias.
	 */
	public static IpResource getIpResourceFromRS(ResultSet rs) throws SQLException, BGException {
		IpResource result = new IpResource();
		result.setId( rs.getInt("resource.id"));
		result.setCategoryId( rs.getInt("resource.categoryId"));
		result.setAddressFrom( rs.getBytes("resource.addressFrom"));
		result.setAddressTo( rs.getBytes("resource.addressTo"));
		result.setDateFrom( rs.getDate("resource.dateFrom"));
		result.setDateTo( rs.getDate("resource.dateTo"));
		result.setRouter( rs.getString("resource.router"));
		result.setDns( rs.getString("resource.dns"));
		result.setSubnetMask( rs.getString("resource.subnetMask"));
		result.setConfig( rs.getString("resource.config"));
		result.setComment( rs.getString("resource.comment"));
		
		return result;
	}
	
	@Override
	protected void updateImpl( IpResource b) throws BGException, SQLException {
		PreparedStatement ps;
		if( b.getId() <= 0) {
			// New rows always get dynamic=0, and the UPDATE never touches that column, so this
			// method cannot change the flag after insert.
			ps = con.prepareStatement("INSERT INTO "+tableName+ " (categoryId, addressFrom, addressTo, dateFrom, dateTo, router, subnetMask, dns, config, comment, dynamic) VALUES (?,?,?,?,?,?,?,?,?,?,0)", Statement.RETURN_GENERATED_KEYS);
		} else {
			ps = con.prepareStatement("UPDATE "+tableName+ " SET categoryId=?, addressFrom=?, addressTo=?, dateFrom=?, dateTo=?, router=?, subnetMask=?, dns=?, config=?, comment=? WHERE id=?");
			// Parameter 11 is the id in the WHERE clause, which exists only in the UPDATE;
			// parameters 1 to 10 are shared by both statements.
			ps.setInt( 11, b.getId());
		}
		ps.setInt( 1, b.getCategoryId());
		ps.setBytes( 2, b.getAddressFrom());
		ps.setBytes( 3, b.getAddressTo());
		ps.setDate( 4, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
		ps.setDate( 5, TimeUtils.convertDateToSqlDate(b.getDateTo()));
		// Router, subnet mask, DNS and config go through Utils.maskNull before binding, while the
		// comment is bound as it is.
		ps.setString( 6, Utils.maskNull(b.getRouter()));
		ps.setString( 7, Utils.maskNull(b.getSubnetMask()));
		ps.setString( 8, Utils.maskNull(b.getDns()));
		ps.setString( 9, Utils.maskNull(b.getConfig()));
		ps.setString( 10, b.getComment());
		
		ps.executeUpdate();
		
		// On insert, the generated key is written back into b so the caller sees the new id.
		if( b.getId() <= 0) {
			b.setId( ServerUtils.lastInsertId( ps));
		}
		ps.close();
	}
	
	/**
	 * Получение списка ресурсов по категориям, идентификаторам, периоду и признаку dynamic
	 * @param categoryIds
	 * @param resourceIds
	 * @param dateFrom
	 * @param dateTo
	 * @param dynamic
	 * @return
	 */
	public List<IpResource> list( Collection<Integer> categoryIds, Collection<Integer> resourceIds, Date dateFrom, Date dateTo, Boolean dynamic  ) throws BGException {
		List<IpResource> result = new ArrayList<IpResource>();
		
		try {
			StringBuilder sb = new StringBuilder(50);
			// "1=1" lets every optional condition start with AND. A null or empty id collection
			// adds no IN filter, and ids are joined by Utils.toString.
			sb.append("1=1");
			if( categoryIds != null && categoryIds.size()>0) sb.append(" AND categoryId IN (").append(Utils.toString(categoryIds)).append(")");
			if( resourceIds != null && resourceIds.size()>0) sb.append(" AND id IN (").append(Utils.toString(resourceIds)).append(")");
			// A row is kept only if its period covers the whole requested one. Example: a row from
			// 1 Jan to 31 Mar matches a request for 1 Feb to 28 Feb, because 1 Jan <= 1 Feb and 31
			// Mar >= 28 Feb. It does not match 1 Feb to 30 Apr, because 31 Mar < 30 Apr.
			sb.append(" AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR dateTo>=?) ");
			
			String query = " SELECT * FROM "+tableName+" WHERE " + sb.toString();
	
			// The dynamic condition is appended after both date placeholders, so its value must go
			// into parameter 3.
			if( dynamic != null )
				query += " AND dynamic = ?";
			
			query += " ORDER BY id";
			
			PreparedStatement ps = con.prepareStatement(query);
			
			ps.setDate( 1, TimeUtils.convertDateToSqlDate(dateFrom));
			ps.setDate( 2, TimeUtils.convertDateToSqlDate(dateTo));
			if( dynamic != null ) ps.setBoolean( 3, dynamic);
			
			ResultSet rs = ps.executeQuery();
			while( rs.next()) {
				result.add( getFromRS(rs));
			}
	
			ps.close();
			
		} catch( SQLException e) {
			throw new BGException(e);
		}
		
		return result;
	}
	
	/**
	 * categoryIds must not be null, since size() is called on it directly; an empty set means no
	 * category filter. Unlike the other overloads, this one adds no ORDER BY.
	 */
	public List<IpResource> list( Set<Integer> categoryIds, Date dateFrom, Date dateTo) throws BGException {
		List<IpResource> result = new ArrayList<IpResource>();
		
		try {
			StringBuilder sb = new StringBuilder(100);
			sb.append(" SELECT * FROM "+tableName);
			sb.append(" WHERE 1 =1 ");
			
			if( categoryIds.size() > 0) sb.append("AND categoryId IN ("+Utils.toString(categoryIds)+")");
			// Each date test has an extra boolean placeholder. When the converted date is null,
			// that flag is true and the test passes for every row, so a missing bound disables
			// that side of the filter.
			sb.append(" AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?)");
			
			java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
			java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);

			PreparedStatement ps = con.prepareStatement(sb.toString());
		
			// Example: with dateFrom null and dateTo set, parameter 1 is true, so any dateFrom
			// passes. Only rows whose dateTo is NULL or not before dateTo remain.
			ps.setBoolean( 1, dateFromSql == null);
			ps.setDate( 2, dateFromSql);
			ps.setBoolean( 3, dateToSql == null);
			ps.setDate( 4, dateToSql);
			ResultSet rs = ps.executeQuery();
			while( rs.next()) {
				result.add( getFromRS(rs));
			}
	
			ps.close();
			
		} catch( SQLException e) {
			throw new BGException(e);
		}
		
		return result;
	}
	
	public List<IpResource> list( int categoryId, Date dateFrom, Date dateTo) throws BGException {
		List<IpResource> result = new ArrayList<IpResource>();
		
		try {
			java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
			java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
			
			String query = " SELECT * FROM "+tableName+" WHERE 1=1 ";
			query += "AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?)";
			// A categoryId of zero or less lists all categories. Its placeholder comes after the
			// four date parameters, so it is bound as parameter 5.
			if(categoryId > 0) query += " AND categoryId=?";
			query += " ORDER BY id";
			
			PreparedStatement ps = con.prepareStatement(query);
			
			ps.setBoolean( 1, dateFromSql == null);
			ps.setDate( 2, dateFromSql);
			ps.setBoolean( 3, dateToSql == null);
			ps.setDate( 4, dateToSql);
			if(categoryId > 0) ps.setInt(5, categoryId);
			
			ResultSet rs = ps.executeQuery();
			while( rs.next()) {
				result.add( getFromRS(rs));
			}
			
			ps.close();
			
		} catch( SQLException e) {
			throw new BGException(e);
		}
		
		return result;
	}

	public List<IpResource> list( int categoryId) throws BGException {
		// Hands a where fragment, the ordering column and its argument to the inherited list.
		return list( "categoryId=?", "id", categoryId);
	}

	public List<IpResource> list() throws BGException {
		return list( "", "id");
	}
	
	/**
	 * Получение списка ресурсов категории (mask и size пока не учитываются)
	 * @param categoryId
	 * @param mask
	 * @param size
	 * @return
	 */
	public List<IpResource> listFree( int categoryId, byte[] mask, int size) throws BGException {
		
		// TODO критерий подсети
		return list( "categoryId=?", "id", categoryId);
	}
}
