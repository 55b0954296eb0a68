/*
 * Keeps monthly per-service charge rows (contract_account) and monthly balance rows
 * (contract_balance) of a contract in step, and reads balances back. Charges are written by
 * addContractAccount, addContractAccount2 or setContractAccount, then addBalanceAccount or
 * setBalanceAccount update summa3 of contract_balance, and transitBalanceToLastExist carries each
 * month's closing balance into summa1 of the next stored month. Prepared statements are created
 * lazily on the one connection and cached in fields until recycle closes them, so their parameters
 * are shared state between calls. Reads fall back to the latest earlier stored month, and for the
 * current month can deduct or report a reserve from ReserveDao.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.ws.Holder;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.worker.Recyclable;

public class BalanceDao
	implements Recyclable
{
	private final static Logger logger = Logger.getLogger( BalanceDao.class );

	/**
	 * Every statement of this object is prepared on this connection; recycle closes statements but
	 * never this connection.
	 */
	private final Connection con;

	/**
	 * Stays null until getReservDao first needs it, which happens only when ReserveDao.flagReserve
	 * is set and the current month is requested.
	 */
	private ReserveDao reserveDao;

	/**
	 * Each cached statement is null until first use and is reset to null by recycle, so the next
	 * call prepares it again.
	 */
	private PreparedStatement addAccountPS;
	private PreparedStatement setAccountPS;
	private PreparedStatement insertAccountPS;

	private PreparedStatement addBalanceAccountPS;
	private PreparedStatement insertBalanceAccountPS;
	private PreparedStatement updateBalanceAccountPS;
	private PreparedStatement getBalanceAccountPS;
	private PreparedStatement getIncomingSaldoPS;
	private PreparedStatement selectTransitBalanceToLastExistPS;
	private PreparedStatement updateTransitBalanceToLastExistPS;

	public BalanceDao( Connection con )
	{
		super();
		this.con = con;
	}

	/**
	 * Creates the ReserveDao on the first call, on the same connection, and reuses it afterwards.
	 */
	private ReserveDao getReservDao()
	{
		if( reserveDao == null )
			reserveDao = new ReserveDao( con );
		return reserveDao;
	}

	/**
	 * При необходимости создает/изменяет записи contract_account
	 */
	public void addContractAccount( int contractId, int yy, int mm, int serviceId, BigDecimal account ) throws BGException
	{
		try
		{
			// Checked before any SQL runs; a value such as 1.234567 is rejected, and since
			// IllegalArgumentException is not a SQLException it reaches the caller unwrapped.
			if( account.scale() > 5 )
			{
				throw new IllegalArgumentException( "Only 5 scaled values!" );
			}

			PreparedStatement ps = addAccountPS;
			if( ps == null )
			{
				ps = addAccountPS = con
					.prepareStatement( "UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?" );
			}

			ps.setBigDecimal( 1, account );
			ps.setInt( 2, contractId );
			ps.setInt( 3, serviceId );
			ps.setInt( 4, yy );
			ps.setInt( 5, mm );

			if( ps.executeUpdate() == 0 )
			{
				insertContractAccount( contractId, yy, mm, serviceId, account );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Same add-or-insert as addContractAccount, but tolerates another writer inserting the same
	 * row between the UPDATE and the INSERT.
	 */
	protected void addContractAccount2( int contractId, int yy, int mm, int serviceId, BigDecimal account ) throws BGException
	{
		try
		{
			if( account.scale() > 5 )
			{
				throw new IllegalArgumentException( "Only 5 scaled values!" );
			}
			
			PreparedStatement ps = addAccountPS;
			if( ps == null )
			{
				ps = addAccountPS = con.prepareStatement("UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?");
			}

			ps.setBigDecimal( 1, account );

			ps.setInt( 2, contractId );
			ps.setInt( 3, serviceId );
			ps.setInt( 4, yy );
			ps.setInt( 5, mm );

			// повтор при нарушении ограничения целостности (запись добавлена между UPDATE и INSERT)
			int attempts = 0;
			// If the INSERT fails with an SQLState of class 23 (integrity constraint violation),
			// the loop runs the UPDATE again, which then finds the row. Any other error, or a
			// failure after attempts has passed 10, so the twelfth failed insert, is rethrown.
			while (ps.executeUpdate() == 0)
			{
				try
				{
					insertContractAccount( contractId, yy, mm, serviceId, account );
					// Returning here is required: the new row already holds the amount, and
					// looping back to the UPDATE would add it a second time.
					return;
				}
				catch (SQLException ee)
				{
					if (ee.getSQLState() == null || ! ee.getSQLState().startsWith("23") || attempts > 10)
						throw ee;
				}
				attempts++;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Throws SQLException unwrapped so addContractAccount2 can inspect its SQLState; a duplicate
	 * key therefore reaches the caller as SQLException.
	 */
	private void insertContractAccount( int contractId, int yy, int mm,
		int serviceId, BigDecimal account ) throws BGException, SQLException
	{
		PreparedStatement ps = insertAccountPS;
		if( ps == null )
		{
			insertAccountPS = ps = con
				.prepareStatement( "INSERT INTO contract_account (cid,sid,yy,mm,summa) VALUES (?,?,?,?,?)" );
		}

		ps.setInt( 1, contractId );
		ps.setInt( 2, serviceId );
		ps.setInt( 3, yy );
		ps.setInt( 4, mm );
		ps.setBigDecimal( 5, account );

		ps.executeUpdate();
	}

	/**
	 * При необходимости создает/изменяет записи contract_balance
	 * @param superContractId - id родительского договора
	 */
	public void addBalanceAccount( int contractId, int superContractId, int yy, int mm, BigDecimal account ) throws BGException
	{
		try
		{
			if( account.scale() > 2 )
			{
				throw new IllegalArgumentException( "Scale must be <=2!" );
			}

			PreparedStatement ps = addBalanceAccountPS;
			if( ps == null )
			{
				addBalanceAccountPS = ps = con
					.prepareStatement( "UPDATE contract_balance SET summa3=summa3+? WHERE (cid=? OR cid=?) AND yy=? AND mm=?" );
			}

			ps.setBigDecimal( 1, account );
			ps.setInt( 2, contractId );

			int needUpdateCount;
			// Without a parent both cid placeholders get the same id, so the OR matches at most
			// one row and one update is expected.
			if( superContractId > 0 )
			{
				ps.setInt( 3, superContractId );
				needUpdateCount = 2;
			}
			else
			{
				ps.setInt( 3, contractId );
				needUpdateCount = 1;
			}
			ps.setInt( 4, yy );
			ps.setInt( 5, mm );

			// Fewer rows than expected means a month row is missing, for example the parent has no
			// row so the update count is 1 instead of 2. setBalanceAccount then recomputes summa3
			// from contract_account, overwriting the row that was just incremented, so the amount
			// counts only if it was already written to contract_account.
			if( ps.executeUpdate() != needUpdateCount )
			{
				setBalanceAccount( contractId, superContractId, yy, mm );
			}
			else
			{
				// The closing balance is carried forward from the parent when there is one,
				// otherwise from the contract itself.
				if( superContractId > 0 )
				{
					transitBalanceToLastExist( superContractId, yy, mm );
				}
				else
				{
					transitBalanceToLastExist( contractId, yy, mm );
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Устанавливает значение Баланса договора за указанный период
	 * @param superContractId - id родительского договора
	 */
	public BigDecimal setBalanceAccount( int contractId, int superContractId, int yy, int mm ) throws BGException
	{
		try
		{
			BigDecimal account = getBalanceAccount( contractId, yy, mm );

			PreparedStatement ps = updateBalanceAccountPS;
			if( ps == null )
			{
				updateBalanceAccountPS = ps = con
					.prepareStatement( "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?" );
			}

			ps.setBigDecimal( 1, account );
			ps.setInt( 2, yy );
			ps.setInt( 3, mm );
			ps.setInt( 4, contractId );

			if( ps.executeUpdate() == 0 )
			{
				// A new child row starts with incoming saldo zero; a top-level row starts with the
				// closing balance of the latest earlier stored month.
				BigDecimal incomingSaldo = superContractId > 0 ? BigDecimal.ZERO : getIncomingSaldo( contractId, yy, mm );

				ps = insertBalanceAccountPS;
				if( ps == null )
				{
					insertBalanceAccountPS = ps = con
						.prepareStatement( "INSERT INTO contract_balance (yy,mm,cid,summa1,summa3) VALUES (?, ?, ?, ?, ?)" );
				}

				ps.setInt( 1, yy );
				ps.setInt( 2, mm );
				ps.setInt( 3, contractId );
				ps.setBigDecimal( 4, incomingSaldo );
				ps.setBigDecimal( 5, account );

				ps.executeUpdate();
			}

			// Passing -1 as the parent stops the recursion after one level and sends the parent
			// through the else branch below.
			if( superContractId > 0 )
			{
				setBalanceAccount( superContractId, -1, yy, mm );
			}
			else
			{
				transitBalanceToLastExist( contractId, yy, mm );
			}

			return account;
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Подсчитывает Баланс договора с учетом Баланса дочерних договоров
	 */
	private BigDecimal getBalanceAccount( int contractId, int yy, int mm ) throws BGException, SQLException
	{
		PreparedStatement ps = getBalanceAccountPS;

		if( ps == null )
		{
			// ищет значение по конкретному договору или по его подчиненным
			getBalanceAccountPS = ps = con
				.prepareStatement( "SELECT SUM(ROUND(contract_account.summa, 2)) " +
					"FROM contract " +
					"LEFT JOIN contract_account ON contract_account.cid=contract.id " +
					"AND contract_account.yy=? AND contract_account.mm=? " +
					"WHERE contract.id=? OR (contract.scid=? AND contract.sub_mode=0)" );
		}
		
		ps.setInt( 1, yy );
		ps.setInt( 2, mm );
		ps.setInt( 3, contractId );
		ps.setInt( 4, contractId );
		
		ResultSet rs = ps.executeQuery();

		BigDecimal result;

		if( rs.next() )
		{
			result = rs.getBigDecimal( 1 );
			if( result == null )
			{
				result = BigDecimal.ZERO;
			}
		}
		else
		{
			result = BigDecimal.ZERO;
		}
		rs.close();

		return result;
	}

	/**
	 * Steps back one month, wrapping month 1 to month 12 of the previous year, then encodes year
	 * and month as yy*12+mm and takes the latest stored row at or before that key. For month 1 of
	 * year Y the key is (Y-1)*12+12 = Y*12. The closing balance summa1+summa2-summa3-summa4 of
	 * that row is returned, or zero when no earlier row exists.
	 */
	private BigDecimal getIncomingSaldo( int contractId, int yy, int mm ) throws BGException, SQLException
	{
		if( yy <= 0 && mm <= 0 )
			throw new IllegalArgumentException();
		
		mm--;
		if( mm <= 0 )
		{
			yy--;
			mm = 12;
		}

		PreparedStatement ps = getIncomingSaldoPS;

		if( ps == null )
		{
			getIncomingSaldoPS = ps = con
				.prepareStatement( "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND (yy*12 + mm)<=? ORDER BY (yy*12 + mm) DESC LIMIT 1" );
		}

		ps.setInt( 1, contractId );
		ps.setInt( 2, yy * 12 + mm );

		// выполнение запроса
		ResultSet rs = ps.executeQuery();

		BigDecimal result;

		if( rs.next() )
		{
			result = rs.getBigDecimal( 1 );
		}
		else
		{
			result = BigDecimal.ZERO;
		}
		rs.close();

		return result;
	}

	/**
	 * Reads all stored rows of the contract from the given month on, in chronological order; the
	 * first row's closing balance seeds a running total, and each later row gets summa1 set to
	 * that total before its own movement summa2-summa3-summa4 is added. Example: first row summa1
	 * 100 with movement -30 gives 70; the next row gets summa1 70 and movement +20 gives 90; the
	 * third gets 90. Months without a row are skipped, and the first row's summa1 is left as is.
	 */
	private void transitBalanceToLastExist( int contractId, int yy, int mm ) throws SQLException
	{
		PreparedStatement ps = selectTransitBalanceToLastExistPS;

		if( ps == null )
		{
			selectTransitBalanceToLastExistPS = ps = con
				.prepareStatement( "SELECT yy, mm, summa1, (summa2 - summa3 - summa4) FROM contract_balance WHERE cid=? AND ( (yy=? AND mm>=?) OR yy>? ) ORDER BY yy, mm" );
		}

		ps.setInt( 1, contractId );
		ps.setInt( 2, yy );
		ps.setInt( 3, mm );
		ps.setInt( 4, yy );

		ResultSet rs = ps.executeQuery();

		BigDecimal incomingSaldo = null;

		PreparedStatement updatePS = updateTransitBalanceToLastExistPS;
		if( updatePS == null )
		{
			updateTransitBalanceToLastExistPS = updatePS = con
				.prepareStatement( "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?" );
		}
		// The contract id is the same for every update, so it is bound once outside the loop.
		updatePS.setInt( 2, contractId );

		while( rs.next() )
		{
			if( incomingSaldo != null )
			{
				updatePS.setBigDecimal( 1, incomingSaldo );
				updatePS.setInt( 3, rs.getInt( 1 ) );
				updatePS.setInt( 4, rs.getInt( 2 ) );
				updatePS.executeUpdate();

				incomingSaldo = incomingSaldo.add( rs.getBigDecimal( 4 ) );
			}
			else
			{
				incomingSaldo = rs.getBigDecimal( 3 ).add( rs.getBigDecimal( 4 ) );
			}
		}
		rs.close();
	}

	private PreparedStatement getContractBalancePS1 = null;
	private PreparedStatement getContractBalancePS2 = null;

	/**
	 * Returns the exact month row, else the latest earlier stored row together with that row's own
	 * year and month, else all zeros with the requested month. Unlike getBalance, the reserve is
	 * only reported in the result, not subtracted.
	 */
	public ContractBalance getContractBalance( int contractId, int yy, int mm ) throws BGException
	{
		try
		{
			ContractBalance result = new ContractBalance();

			PreparedStatement ps = getContractBalancePS1;

			if( ps == null )
			{
				getContractBalancePS1 = ps = con.prepareStatement(
						"SELECT summa1, summa2, summa3, summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?" );
			}

			ps.setInt( 1, contractId );
			ps.setInt( 2, yy );
			ps.setInt( 3, mm );

			ResultSet rs = ps.executeQuery();

			if( rs.next() )
			{
				result.setIncomingSaldo( rs.getBigDecimal( 1 ) );
				result.setPayments( rs.getBigDecimal( 2 ) );
				result.setAccounts( rs.getBigDecimal( 3 ) );
				result.setCharges( rs.getBigDecimal( 4 ) );
				result.setYear( yy );
				result.setMonth( mm );

				rs.close();
			}
			else
			{
				rs.close();

				ps = getContractBalancePS2;

				if( ps == null )
				{
					getContractBalancePS2 = ps = con.prepareStatement(
							"SELECT summa1, summa2, summa3, summa4, yy, mm FROM contract_balance WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1" );
				}

				ps.setInt( 1, contractId );
				ps.setInt( 2, yy );
				ps.setInt( 3, mm );

				rs = ps.executeQuery();

				if( rs.next() )
				{
					result.setIncomingSaldo( rs.getBigDecimal( 1 ) );
					result.setPayments( rs.getBigDecimal( 2 ) );
					result.setAccounts( rs.getBigDecimal( 3 ) );
					result.setCharges( rs.getBigDecimal( 4 ) );
					result.setYear( rs.getInt( 5 ) );
					result.setMonth( rs.getInt( 6 ) );
				}
				else
				{
					result.setIncomingSaldo( BigDecimal.ZERO );
					result.setPayments( BigDecimal.ZERO );
					result.setAccounts( BigDecimal.ZERO );
					result.setCharges( BigDecimal.ZERO );
					result.setYear( yy );
					result.setMonth( mm );
				}
				rs.close();
			}
			
			if( ReserveDao.flagReserve )
			{
				Calendar cal = Calendar.getInstance();

				// Calendar.MONTH is zero-based, hence the +1 before comparing with mm; the reserve
				// is fetched only for the current month.
				if( cal.get( Calendar.YEAR ) == yy && (cal.get( Calendar.MONTH ) + 1) == mm )
				{
					result.setReserve( getReservDao().getReserveSum( contractId ) );
				}
			}
			return result;
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Lists the stored month rows within the period in order; a missing period or missing end
	 * defaults to the current month, and a cid below 1 returns an empty list. On SQLException the
	 * stack trace is printed and the list as filled so far is returned.
	 */
	public List<ContractBalance> getContractBalanceList( int cid, Period period )
	{
		List<ContractBalance> list = new ArrayList<>();

		if( cid < 1 )
			return list;

		try
		{
			Calendar dateFrom = null;
			Calendar dateTo = null;

			Calendar now = new GregorianCalendar();

			if( period != null )
			{
				dateFrom = period.getDateFromCalendar();
				dateTo = period.getDateToCalendar();
			}

			if( dateFrom == null )
			{
				dateFrom = (Calendar) now.clone();
			}
			if( dateTo == null )
			{
				dateTo = (Calendar) now.clone();
			}

			int index = 1;

			int y1 = dateFrom.get( Calendar.YEAR );
			int y2 = dateTo.get( Calendar.YEAR );
			int m1 = dateFrom.get( Calendar.MONTH ) + 1;
			int m2 = dateTo.get( Calendar.MONTH ) + 1;

			// The four alternatives cover years strictly between the ends, the first year when the
			// years differ (mm from m1), the last year when they differ (mm up to m2), and a
			// single year (m1 to m2). Example: month 11 of Y to month 2 of Y+1 selects months 11
			// and 12 of Y and months 1 and 2 of Y+1.
			String query = "SELECT mm, yy, summa1, summa2, summa3, summa4 " +
				" FROM contract_balance WHERE cid=? " +
				" AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) " +
				" ORDER BY yy, mm";

			// Prepared per call rather than cached, and closed below after the rows are read.
			PreparedStatement ps = con.prepareStatement( query );

			ps.setInt( index++, cid );

			ps.setInt( index++, y1 );
			ps.setInt( index++, y2 );
			ps.setInt( index++, y1 );
			ps.setInt( index++, y2 );
			ps.setInt( index++, m1 );
			ps.setInt( index++, y1 );
			ps.setInt( index++, y2 );
			ps.setInt( index++, m2 );
			ps.setInt( index++, y1 );
			ps.setInt( index++, y2 );
			ps.setInt( index++, m1 );
			ps.setInt( index++, m2 );

			ResultSet rs = ps.executeQuery();
			ContractBalance balance = null;

			while( rs.next() )
			{
				balance = new ContractBalance();
				balance.setIncomingSaldo( rs.getBigDecimal( "summa1" ) );
				balance.setPayments( rs.getBigDecimal( "summa2" ) );
				balance.setAccounts( rs.getBigDecimal( "summa3" ) );
				balance.setCharges( rs.getBigDecimal( "summa4" ) );
				balance.setYear( rs.getInt( "yy" ) );
				balance.setMonth( rs.getInt( "mm" ) );

				list.add( balance );
			}

			rs.close();
			ps.close();

			return list;
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		return list;
	}

	private PreparedStatement getBalancePS1 = null;
	private PreparedStatement getBalancePS2 = null;

	/**
	 * Returns the closing balance summa1+summa2-summa3-summa4 of the month; a month without a row
	 * takes the value of the latest earlier stored month, and zero if there is none.
	 */
	public BigDecimal getBalance( int contractId, int yy, int mm ) throws BGException
	{
		try
		{
			BigDecimal result = null;

			PreparedStatement ps = getBalancePS1;

			if( ps == null )
			{
				getBalancePS1 = ps = con.prepareStatement(
						"SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?" );
			}

			ps.setInt( 1, contractId );
			ps.setInt( 2, yy );
			ps.setInt( 3, mm );

			ResultSet rs = ps.executeQuery();

			if( rs.next() )
			{
				result = rs.getBigDecimal( 1 );
				rs.close();
			}
			else
			{
				rs.close();

				ps = getBalancePS2;

				if( ps == null )
				{
					getBalancePS2 = ps = con.prepareStatement(
							"SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1" );
				}

				ps.setInt( 1, contractId );
				ps.setInt( 2, yy );
				ps.setInt( 3, mm );

				rs = ps.executeQuery();

				if( rs.next() )
				{
					result = rs.getBigDecimal( 1 );
				}
				else
				{
					result = BigDecimal.ZERO;
				}
				rs.close();
			}
			
			// The reserve is subtracted only when the flag is set and the requested month is the
			// current one; for example a closing balance of 500 with a reserve of 120 gives 380.
			if( !ReserveDao.flagReserve )
				return result;
			
			Calendar cal = Calendar.getInstance();

			if( cal.get( Calendar.YEAR ) != yy )
				return result;
			
			if( (cal.get( Calendar.MONTH ) + 1) != mm )
				return result;
			
			return result.subtract( getReservDao().getReserveSum( contractId ) );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Установка суммы счета
	 */
	public void setContractAccount( int cid, int yy, int mm, int serviceId, BigDecimal summa ) throws SQLException
	{
		if( summa.scale() > 5 )
		{
			throw new IllegalArgumentException( "Only 5 scaled values!" );
		}
		
		try
		{
			PreparedStatement ps = setAccountPS;
			if( ps == null )
			{
				setAccountPS = ps = con.prepareStatement( "UPDATE contract_account SET summa=? WHERE cid=? AND sid=? AND yy=? AND mm=?" );
			}

			ps.setBigDecimal( 1, summa );
			ps.setInt( 2, cid );
			ps.setInt( 3, serviceId );
			ps.setInt( 4, yy );
			ps.setInt( 5, mm );

			if( ps.executeUpdate() == 0 )
			{
				insertContractAccount( cid, yy, mm, serviceId, summa );
			}
		}
		catch( BGException e )
		{
			throw new SQLException( e );
		}
	}

	/**
	 * Удаляет счета указанных услуг у указанного договора за указанный период
	 * @param sids - список id услуг через запятую
	 */
	public void removeContractAccount( int cid, int yy, int mm, String sids ) throws SQLException
	{
		// список подставляется в запрос как есть, поэтому допускаются только числа и запятые
		if( sids != null && !sids.matches( "[0-9,\\s-]*" ) )
			throw new IllegalArgumentException( "Invalid service id list: " + sids );

		// The list is placed into the SQL text itself, which is why the pattern check above must
		// come first.
		PreparedStatement delAccountPS = con.prepareStatement(
			"DELETE FROM contract_account WHERE cid=? AND yy=? AND mm=? AND sid IN (" + sids + ") " );
		delAccountPS.setInt( 1, cid );
		delAccountPS.setInt( 2, yy );
		delAccountPS.setInt( 3, mm );

		delAccountPS.executeUpdate();

		delAccountPS.close();
	}

	@Override
	public void recycle()
	{
		try
		{
			if( addAccountPS != null )
			{
				addAccountPS.close();
				addAccountPS = null;
			}

			if( setAccountPS != null )
			{
				setAccountPS.close();
				setAccountPS = null;
			}

			if( insertAccountPS != null )
			{
				insertAccountPS.close();
				insertAccountPS = null;
			}

			if( addBalanceAccountPS != null )
			{
				addBalanceAccountPS.close();
				addBalanceAccountPS = null;
			}

			if( getBalanceAccountPS != null )
			{
				getBalanceAccountPS.close();
				getBalanceAccountPS = null;
			}

			if( getBalancePS1 != null )
			{
				getBalancePS1.close();
				getBalancePS1 = null;
			}
			if( getBalancePS2 != null )
			{
				getBalancePS2.close();
				getBalancePS2 = null;
			}

			if( getContractBalancePS1 != null )
			{
				getContractBalancePS1.close();
				getContractBalancePS1 = null;
			}
			if( getContractBalancePS2 != null )
			{
				getContractBalancePS2.close();
				getContractBalancePS2 = null;
			}

			if( getIncomingSaldoPS != null )
			{
				getIncomingSaldoPS.close();
				getIncomingSaldoPS = null;
			}

			if( insertBalanceAccountPS != null )
			{
				insertBalanceAccountPS.close();
				insertBalanceAccountPS = null;
			}

			if( selectTransitBalanceToLastExistPS != null )
			{
				selectTransitBalanceToLastExistPS.close();
				selectTransitBalanceToLastExistPS = null;
			}

			if( updateBalanceAccountPS != null )
			{
				updateBalanceAccountPS.close();
				updateBalanceAccountPS = null;
			}

			if( updateTransitBalanceToLastExistPS != null )
			{
				updateTransitBalanceToLastExistPS.close();
				updateTransitBalanceToLastExistPS = null;
			}
		}
		catch( SQLException ex )
		{
			logger.error( ex.getMessage(), ex );
		}
	}
	
	/**
	 * Возвращает список начислений.
	 * 
	 * @param contractId
	 * @param period
	 * @param members
	 * @param totalSum - сюда записывается общая сумма начислений
	 * @return
	 * @throws BGException 
	 */
	@SneakyThrows
	public List<ContractAccount> getContractAccountList( int contractId, Period period, int members, Holder<BigDecimal> totalSum ) throws BGException
	{
		List<ContractAccount> list = new ArrayList<ContractAccount>();

		String cids = ContractUtils.getCidsStringForQuery( contractId, members, con );
		
		String whereBalanceAccount = "";
		
		Calendar baseDate = Calendar.getInstance();

		// Each entry's date is built from this base, which is the first day of the current month
		// with the time cleared, so every entry falls on the first day of its month.
		baseDate.set( Calendar.DAY_OF_MONTH, 1 );
		TimeUtils.clear_HOUR_MIN_MIL_SEC( baseDate );
		
		if( cids == null )
		{
			if( totalSum != null )
			{
				totalSum.value = BigDecimal.ZERO;
			}
			return list;
		}
		
		if( period != null )
		{
			Calendar date1 = period.getDateFromCalendar() != null ? period.getDateFromCalendar() : Calendar.getInstance();
			Calendar date2 = period.getDateToCalendar() != null ? period.getDateToCalendar() : Calendar.getInstance();
			String mmyy = "";

			// Equal or reversed ends give one condition for the month of date1 only; a null period
			// adds no month filter, so every month is returned.
			if( date1.equals( date2 ) || date1.after( date2 ) )
			{	
				mmyy += " ( yy=" + date1.get( Calendar.YEAR )  + " AND mm=" + ( date1.get( Calendar.MONTH ) + 1 ) + " ) ";
			}
			else
			{
				// по одному условию на каждый месяц периода
				while( date1.get( Calendar.YEAR ) * 12 + date1.get( Calendar.MONTH ) <= date2.get( Calendar.YEAR ) * 12 + date2.get( Calendar.MONTH ) )
				{
					mmyy += ( mmyy.equals( "" ) ? "" : " OR " );
					mmyy += " ( yy=" + date1.get( Calendar.YEAR )  + " AND mm=" + ( date1.get( Calendar.MONTH ) + 1 ) + " ) ";
					
					// One month is added per step until the month of date1 passes the month of
					// date2, so the month of date2 is always included.
					date1.add( Calendar.MONTH, 1 );
				}
			}

			if( Utils.notEmptyString( mmyy ) )
			{
				whereBalanceAccount = " AND ( " + mmyy  + " )";
			}
		}

		// cids and the month conditions are joined into the SQL text, so the statement is prepared
		// per call.
		String query = "SELECT * FROM contract_account AS ac WHERE cid IN(" + cids + ")" + whereBalanceAccount + " ORDER BY yy, mm";	

		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery(); )
		{	
			BigDecimal sum = BigDecimal.ZERO;
			
			while( rs.next() )
			{
				Calendar date = (Calendar)baseDate.clone();
				
				// Day 1 exists in every month, so setting month and then year on the cloned base
				// cannot roll over into another month.
				date.set( Calendar.MONTH, rs.getInt( "mm" ) - 1 );
				date.set( Calendar.YEAR, rs.getInt( "yy" ) );
				
				list.add( new ContractAccount( rs.getInt( "cid" ), date.getTime(), rs.getBigDecimal( "summa" ), rs.getInt( "sid" ) ) );
				
				// The total is summed as BigDecimal, so it is the exact sum of the charges.
				sum = sum.add( rs.getBigDecimal( "summa" ) );
			}

			if( totalSum != null )
			{
				// Strips trailing zeros and rebuilds the value from its plain string, so 12.50000
				// becomes 12.5 and 100.00 becomes 100 rather than 1E+2; with no rows the total
				// stays zero.
				totalSum.value = new BigDecimal( sum.stripTrailingZeros().toPlainString() );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}

		return list;
	}
}
