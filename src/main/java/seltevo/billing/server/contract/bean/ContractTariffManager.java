package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Uses the caller's connection and never closes it. Every method here swallows SQL errors, so a
 * failed write leaves no sign except that the id of a new row stays <= 0.
 */
public class ContractTariffManager
	{
		private Connection con;
    public ContractTariffManager( Connection pcon )
		{
      con = pcon;
    }
		/**
		 * получает из таблицы contract_tariff объекта по id
		 * @param pid id искомого ContractTariff 
		 * */
    public ContractTariff getContractTariffById( int pid )
		{
      ContractTariff result = null;
      try
      {
        String query = "SELECT * FROM contract_tariff WHERE id=?";
				PreparedStatement ps = con.prepareStatement( query );
				ps.setInt( 1, pid );
				ResultSet rs = ps.executeQuery();
        if( rs.next() )
        {
					result = new ContractTariff();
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
		 * 
		 * @deprecated use {@link #getContractTariffById(int)} instead
		 * получает из таблицы contract_tariff объекта по id
		 * @param pid id искомого ContractTariff 
		 * */
		@Deprecated
    public ContractTariff getContractTariffByID( int pid )
		{
			return getContractTariffById( pid );
		}



		/**
		 * удалить объект ContractTariff по id
		 * @param pid id искомого ContractTariff 
		 * */
    public void deleteContractTariff( int pid )
		{
      // Any error is only printed, so the caller cannot tell that the delete failed.
      try
      {
        String query = "DELETE FROM contract_tariff WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );
				ps.setInt( 1, pid );
	      ps.executeUpdate();
	      ps.close();
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }

		/**
		 * @deprecated use {@link #updateContractTariff(ContractTariff)} instead
		 * @param pid id искомого ContractTariff
		 * @param value объект для апдейта или инсерта
		 * */
		@Deprecated
    public void updateContractTariff( String pid, ContractTariff value )
		{
			value.setId( Utils.parseInt( pid ) );
			updateContractTariff( value );
		}

		/**
		 * 
		 * @param value объект для апдейта или инсерта
		 * */
    public void updateContractTariff( ContractTariff value )
		{
      try
      {
				String query = null;
				PreparedStatement ps = null;
				// An id of 0 or less inserts a new row and writes the generated key back into
				// value. A positive id updates the row with that id.
				if( value.getId() <= 0 )
				{
					query = "INSERT INTO contract_tariff"
							+ "( cid, date1, date2, tpid, comment, pos, emid, eid, replaced_from ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
					ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
				}
				else
				{
					query = "UPDATE contract_tariff SET cid=?, date1=?, date2=?,"
							+ " tpid=?, comment=?, pos=?, emid=?, eid=?, replaced_from=? WHERE id=?";
					ps = con.prepareStatement( query );
					// The id is the tenth placeholder, after the nine SET columns.
					ps.setInt(  10, value.getId() );
				}
				ps.setInt(  1, value.getContractId() );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate ( value.getDate1() ) );
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate ( value.getDate2() ) );
				ps.setInt(  4, value.getTariffPlanId() );
				ps.setString( 5, value.getComment() );
				ps.setInt( 6, value.getPos() );
				
				ps.setInt( 7, value.getEntityMid() );
	      ps.setInt( 8, value.getEntityId() );
	      ps.setInt( 9, value.getReplacedFromContractTariffId() );
				
	      ps.executeUpdate();
				if( value.getId() <= 0 )
				{
					value.setId( ServerUtils.lastInsertId( ps ) );
				}
	      ps.close();
      }
      catch( Exception ex )
      {
        ex.printStackTrace();  
      }

    }
		
		/**
		* @deprecated use {@link #getContractTariffList(int,Date)} or {@link #getContractTariffList(int,Date, int,int)}  instead
		 * получает список ContractTariff для указанного контракта
		 * если передан calendar, возвращает все ContractTariff активные на указанную дату
		 * @param cid id контракта
		 * @param calendar дата, на которую берется ListContractTariff если применимо
		 * */
		@Deprecated
		public List<ContractTariff> getContractTariffList( int cid, Calendar calendar )
		{
			// A null calendar becomes a null date, which turns off the date filter.
			return getContractTariffList( cid, calendar != null ? calendar.getTime() : null );
		}

		/**
		 * получает список ContractTariff для указанного контракта
		 * если передан date, возвращает все ContractTariff активные на указанную дату
		 * @param cid id контракта
		 * @param date дата, на которую берется ListContractTariff если применимо
		 * */
		public List<ContractTariff> getContractTariffList(int cid, Date date)
		{
			// With 0/0 only rows not bound to an entity are selected, giving emid=0 AND eid=0.
			return getContractTariffList(cid, date, 0, 0);
		}

    public List<ContractTariff> getContractTariffList(int contractId, Date date, int entityMid, int entityId) {
      List<ContractTariff> result = new ArrayList<ContractTariff>();
      try {
        StringBuilder query = new StringBuilder("SELECT * FROM contract_tariff WHERE cid=? AND ");
        // The ints are put straight into the SQL text. When entityMid >= 0, both values are used,
        // so 0 and 5 give "emid=0 AND eid=5". A negative entityMid falls back to 0/0 and entityId
        // is ignored.
        query.append(entityMid >= 0 ? "emid=" + entityMid + " AND eid=" + entityId : "emid=0 AND eid=0");
        // There are three date placeholders, so the same value is bound three times. If it is SQL
        // NULL, the whole date clause is true and every matching row of the contract is returned.
        // Otherwise the row must satisfy date1 <= date <= date2, and a null bound counts as open.
        query.append(" AND ( ? IS NULL OR ").append("(( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )) ) ").append("ORDER BY date1");
        PreparedStatement ps = con.prepareStatement(query.toString());
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        ps.setInt(1, contractId);
        ps.setDate(2, sqlDate);
        ps.setDate(3, sqlDate);
        ps.setDate(4, sqlDate);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          ContractTariff ctp = new ContractTariff();
          loadFromRS(ctp, rs);
          result.add(ctp);
        }
        rs.close();
        ps.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return result;
    }
		
		/**
		 * получает первый ContractTariff активный на указанную дату
		 * @param cid идентификатор договора
		 * @param calendar дата, на которую берется ContractTariff
		 * */
		public ContractTariff getContractTariff( int cid, Calendar calendar )
		{
			ContractTariff result = null;
			List<ContractTariff> list = getContractTariffList( cid, calendar );
			if( list.size() > 0 )
			{
				result = list.get( 0 );
			}
			return result;
		}
		
    /**
     * Expects the columns of a SELECT * on contract_tariff.
     */
    private void loadFromRS( ContractTariff result, ResultSet rs ) throws SQLException
		{
			result.setId( rs.getInt( "id" ) );
			result.setContractId( rs.getInt( "cid" ) );
			result.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
			result.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
			result.setTariffPlanId( rs.getInt( "tpid" ) );
			result.setComment( rs.getString( "comment" ) );
			result.setPos(rs.getInt("pos"));
			
			result.setEntityMid(rs.getInt("emid"));
			result.setEntityId(rs.getInt("eid"));
			result.setReplacedFromContractTariffId(rs.getInt("replaced_from"));
    }
		
		/**
		 * возвращает true, если в базе имеется запись о связке опр-го договора и определенного тарифного плана на указанный период
		 * @param cid идентификатор контракта
		 * @param tpid идентификатор тарифного плана
		 * @param date1 время начала периода (может равняться null)
		 * @param date2 время окончания периода
		 * */
		public boolean checkDoubleTariffForContract( int cid,
				int tpid, Calendar date1, Calendar date2 )
		{
			boolean result = false;
			try
			{
				String query = "SELECT * FROM contract_tariff WHERE cid=?"
					+ " AND tpid=?"
					+ " AND (date1 IS NULL OR ? IS NULL OR date1<=?)"
					+ " AND (date2 IS NULL OR ? IS NULL OR ?<=date2)";
				
				PreparedStatement ps = con.prepareStatement( query );
				ps.setInt( 1, cid );
				ps.setInt( 2, tpid );
				// Placeholders 3 and 4 take the new end, and 5 and 6 take the new start.
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date2 ) );
				ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( date2 ) );
				ps.setDate( 5, TimeUtils.convertCalendarToSqlDate( date1 ) );
				ps.setDate( 6, TimeUtils.convertCalendarToSqlDate( date1 ) );
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
				{
					result = true;
				}
				ps.close();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
			// Also returns false when the query fails.
			return( result );
		}
		
	}
