/*
 * Reads and writes contract_tariff_group rows over one JDBC connection given by the caller and
 * never closed here. Readers map each row into a ContractTariffGroup through loadFromRS. They
 * catch every exception, print it and return what they have: an empty or partial list, null or
 * false. Callers therefore cannot tell an error from "no data". Writers and deletes throw
 * SQLException instead. updateContractTariffGroup both inserts and updates, choosing by the bean's
 * id.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractTariffGroupManager
	{
		
		private Connection con;
    public ContractTariffGroupManager( Connection pcon )
		{
      con = pcon;
    }
		
		/**
		 * @param pcid идентификатор договора
		 * */
    public List<ContractTariffGroup> getContractTariffGroupList( int pcid )
		{
			// Rows come back ordered by date1, so groups with an open start (NULL date1) sort
			// according to the database's NULL ordering.
			List<ContractTariffGroup> result = new ArrayList<ContractTariffGroup>();
			try
      {
        String query = "SELECT * FROM contract_tariff_group WHERE cid=? ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
				ps.setInt( 1, pcid );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
				{
          ContractTariffGroup group = new ContractTariffGroup();
          loadFromRS( group, rs );
          result.add( group );
        }
				rs.close();
        ps.close();
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
      return( result );
    }
		
		/**
		 * @param pcid идентификатор договора 
		 * @param date дата, на которую возвращаются активные группы тарифов
		 * */
    public List<Integer> getContractTariffGroupIds( int pcid, Date date )
		{
			List<Integer> result = new ArrayList<Integer>();
			try
      {
				// Both ends are inclusive and a NULL bound is open: a row with date1 NULL and
				// date2 set matches every day up to and including date2. The same date fills both
				// placeholders.
				String query = "SELECT gid FROM contract_tariff_group WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
        PreparedStatement ps = con.prepareStatement( query );
				ps.setInt( 1, pcid );
				ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
				ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
				ResultSet rs = ps.executeQuery();
        while( rs.next() )
				{
					result.add( rs.getInt( 1 ) );
        }
				rs.close();
				ps.close();
      }
      catch( Exception ex )
      {
        ex.printStackTrace(); 
      }
      return result;
    }

		
		/**
		 * @param pid идентификатор ContractTariffGroup
		 * */
    public ContractTariffGroup getContractTariffGroupById( int pid )
		{
			// Stays null when no row has this id or when the query fails.
			ContractTariffGroup result = null;
			try
      {
        String query = "SELECT * FROM contract_tariff_group WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );
				ps.setInt( 1, pid );
        ResultSet rs = ps.executeQuery();
        if( rs.next() )
				{
					result = new ContractTariffGroup();
          loadFromRS( result, rs );
        }
				rs.close();
				ps.close();
      }
      catch( Exception ex )
      {
        ex.printStackTrace(); 
      }
      return result;
    }

		/**
		* @deprecated use {@link #getContractTariffGroupById(int)} instead
		 * @param id идентификатор ContractTariffGroup
		 * */
		@Deprecated
    public ContractTariffGroup getContractTariffGroupByID( int id )
		{
			return getContractTariffGroupById( id );
		}

		
		/**
		* @deprecated use {@link #updateContractTariffGroup(ContractTariffGroup)} instead
		 * 
		 * @param strid идентификатор объекта группы тарифов 
		 * @param value объект группы тарифов для апдейта
		 * */
		@Deprecated
    public void updateContractTariffGroup( String strid, ContractTariffGroup value )
					throws SQLException
		{
      // The parsed id decides insert versus update in the call below.
      value.setId( Utils.parseInt( strid ) );
      updateContractTariffGroup( value );
    }
		
		/**
		 * 
		 * @param value объект группы тарифов
		 * 
		 */
    public void updateContractTariffGroup( ContractTariffGroup value )
					throws SQLException
		{
			String query = null;
			PreparedStatement ps = null;
			// An id of zero or less means the bean is not stored yet, so an INSERT is prepared
			// with generated-key return. Otherwise it is an UPDATE keyed by the id in placeholder
			// 6. Placeholders 1–5 are shared, so their order must match both column lists.
			if( value.getId() <= 0 )
			{
				query = "INSERT INTO contract_tariff_group"
						+ " ( date1, date2, gid, cid, comment ) VALUES (?, ?, ?, ?, ?)";
				ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
			}
			else
			{
				query = "UPDATE contract_tariff_group SET"
						+ " date1=?, date2=?, gid=?, cid=?, comment=?"
						+ " WHERE id=?";
				ps = con.prepareStatement( query );
				ps.setInt( 6, value.getId() );
			}
			ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( value.getDate1() ) );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( value.getDate2() ) );
			ps.setInt( 3, value.getTariffGroupId() );
			ps.setInt( 4, value.getContractId() );
			ps.setString( 5, value.getComment() );
			ps.executeUpdate();
			// The id is checked again before it changes, so only the insert branch replaces it
			// with the key from ServerUtils.lastInsertId; the statement is closed only afterwards
			// because the key is read from it.
			if( value.getId() <= 0 )
			{
				value.setId( ServerUtils.lastInsertId( ps ) );
			}
			ps.close();
    }

		/**
		 * @param pid идентификатор объекта группы тарифов
		 * */
    public void deleteContractTariffGroup( int pid )
					throws SQLException
		{
      String query = "DELETE FROM contract_tariff_group WHERE id=?";
      PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, pid );
      ps.executeUpdate();
			ps.close();
    }
		
    /**
     * Removes every row for this contract and group pair, whatever its period.
     */
    public void deleteContractTariffGroup( int cid, int tariffGroupId )
					throws SQLException
		{
      String query = "DELETE FROM contract_tariff_group WHERE cid=? and gid=?";
      PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, cid );
			ps.setInt( 2, tariffGroupId );
      ps.executeUpdate();
			ps.close();
    }

    /**
     * True if any row links the pair, ignoring dates; false when none exists or the query fails.
     */
    public boolean isExistsContractTariffGroup(int cid, int gid) {
      boolean exists = false;
      try {
        PreparedStatement psSelect = con.prepareStatement("SELECT * FROM contract_tariff_group WHERE cid=? AND gid=?");
        psSelect.setInt(1, cid);
        psSelect.setInt(2, gid);
        ResultSet rs = psSelect.executeQuery();
        if (rs.next())
          exists = true;
        rs.close();
        psSelect.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return exists;
    }

    /**
     * getInt gives 0 for a NULL id column, and getDate gives null for a NULL date before TimeUtils
     * converts it.
     */
    private void loadFromRS( ContractTariffGroup group, ResultSet rs ) throws SQLException
		{
			group.setId( rs.getInt( "id" ) );
			group.setContractId( rs.getInt( "cid" ) );
			group.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
			group.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
			group.setTariffGroupId( rs.getInt( "gid" ) );
			group.setComment( rs.getString( "comment" ) );
    }
  };
