package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

/**
 * Registers of payments and charges: table payment_register(id, type, date, title, pt, load_time,
 * pattern_title, strings_count, error_count, summa, load_log, processed); their items are kept by
 * {@link RegisterItemManager}.
 */
public class RegisterManager
{
	private static final Logger log = Logger.getLogger( RegisterManager.class );

	/** Register type: charges; any other value - payments. */
	public static final int TYPE_CHARGE = 1;

	private final Connection con;

	public RegisterManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The register or null if there is no such register.
	 */
	public Register getRegisterById( int id )
		throws BGException
	{
		Register result = null;
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM payment_register WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = getFromRS( rs );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Registers of the type dated from date1 to date2 (a null bound is open), at most limit of them,
	 * ordered by date and id.
	 */
	public List<Register> getRegisterList( Calendar date1, Calendar date2, int limit, int type )
		throws BGException
	{
		List<Register> result = new ArrayList<Register>();
		try
		{
			// The type is always the first placeholder and each present date bound adds one, so
			// the binding below must follow the same order.
			StringBuilder query = new StringBuilder( "SELECT * FROM payment_register WHERE type=?" );
			if( date1 != null )
			{
				query.append( " AND date>=?" );
			}
			if( date2 != null )
			{
				query.append( " AND date<=?" );
			}
			query.append( " ORDER BY date, id LIMIT ?" );

			PreparedStatement ps = con.prepareStatement( query.toString() );
			int index = 1;
			ps.setInt( index++, type );
			if( date1 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
			}
			if( date2 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
			}
			// LIMIT is always the last placeholder, after however many date bounds were bound.
			ps.setInt( index++, limit );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Saves the register; a register with id 0 is added and gets its new id. A failed write is
	 * thrown as an unchecked exception, so the request's transaction is rolled back.
	 */
	public void updateRegister( Register register )
	{
		try
		{
			PreparedStatement ps;
			// An id above zero updates the row. The id is bound as the 11th parameter, after the
			// ten columns shared with the insert.
			if( register.getId() > 0 )
			{
				ps = con.prepareStatement( "UPDATE payment_register SET type=?, date=?, title=?, load_time=?, pattern_title=?,"
					+ " strings_count=?, error_count=?, summa=?, load_log=?, processed=? WHERE id=?" );
				ps.setInt( 11, register.getId() );
			}
			else
			{
				ps = con.prepareStatement( "INSERT INTO payment_register (type, date, title, load_time, pattern_title,"
					+ " strings_count, error_count, summa, load_log, processed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS );
			}
			ps.setInt( 1, register.getRegisterType() );
			ps.setDate( 2, TimeUtils.convertDateToSqlDate( register.getDate() ) );
			// Null text columns are stored as empty strings and a null sum as zero. A null load
			// time alone stays NULL.
			ps.setString( 3, register.getTitle() == null ? "" : register.getTitle() );
			ps.setTimestamp( 4, register.getLoadTime() == null ? null : new Timestamp( register.getLoadTime().getTimeInMillis() ) );
			ps.setString( 5, register.getPatternTitle() == null ? "" : register.getPatternTitle() );
			ps.setInt( 6, register.getStringsCount() );
			ps.setInt( 7, register.getErrorCount() );
			ps.setBigDecimal( 8, register.getSumm() == null ? BigDecimal.ZERO : register.getSumm() );
			ps.setString( 9, register.getLoadLog() == null ? "" : register.getLoadLog() );
			ps.setInt( 10, register.isProcessed() ? 1 : 0 );
			ps.executeUpdate();

			// Only an insert reads back the generated key. If no key is returned, the id keeps its
			// old value.
			if( register.getId() <= 0 )
			{
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					register.setId( rs.getInt( 1 ) );
				}
				rs.close();
			}
			ps.close();
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			throw new IllegalStateException( "Ошибка сохранения реестра: " + e.getMessage(), e );
		}
	}

	/**
	 * Deletes the register row (its items are deleted by {@link RegisterItemManager}).
	 */
	public void deleteRegister( int id )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM payment_register WHERE id=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Posts the register: every item not posted yet becomes a payment (register type 0) or a charge
	 * (type 1) of its contract with its type, sum, comment and date (the register's date when the
	 * item has none), made by the given user; the item keeps the id of that payment / charge. Then
	 * the register is marked processed, the balances of the contracts are recalculated from the
	 * earliest date posted, and the payment / charge and balance events are published.
	 */
	public void processRegister( int userId, Register register )
		throws BGException
	{
		RegisterItemManager itemManager = new RegisterItemManager( con );
		boolean charges = register.getRegisterType() == TYPE_CHARGE;
		PaymentDao paymentDao = charges ? null : new PaymentDao( con );
		ChargeDao chargeDao = charges ? new ChargeDao( con ) : null;

		// contract - earliest date of an item posted to it
		Map<Integer, Date> recalc = new LinkedHashMap<Integer, Date>();
		List<Event> events = new ArrayList<Event>();

		for( RegisterItem item : itemManager.getRegisterItems( register ) )
		{
			// Items with a balance item id are already posted, so running this again on the same
			// register posts only the remaining items.
			if( item.getBalanceItemId() > 0 || item.getContractId() <= 0 )
			{
				continue;
			}

			Date date = item.getDate() != null ? item.getDate() : register.getDate();
			String comment = item.getBalanceItemComment() == null ? "" : item.getBalanceItemComment();
			BigDecimal sum = item.getSumma() == null ? BigDecimal.ZERO : item.getSumma();

			if( charges )
			{
				Charge charge = new Charge();
				charge.setContractId( item.getContractId() );
				charge.setTypeId( item.getBalanceItemTypeId() );
				charge.setDate( date );
				charge.setSum( sum );
				charge.setComment( comment );
				charge.setUserId( userId );
				chargeDao.update( charge );

				item.setBalanceItemId( charge.getId() );
				events.add( new ChargeEvent( userId, charge ) );
				// A charge lowers the balance, so the event carries the negated sum; a charge of
				// 150.00 is published as -150.00.
				events.add( new ContractBalanceChangedEvent( item.getContractId(), sum.negate() ) );
			}
			else
			{
				Payment payment = new Payment();
				payment.setContractId( item.getContractId() );
				payment.setTypeId( item.getBalanceItemTypeId() );
				payment.setDate( date );
				payment.setSum( sum );
				payment.setComment( comment );
				payment.setUserId( userId );
				paymentDao.update( payment );

				item.setBalanceItemId( payment.getId() );
				events.add( new PaymentEvent( userId, payment ) );
				events.add( new ContractBalanceChangedEvent( item.getContractId(), sum ) );
			}

			// The DAO is expected to set the new id. A non-positive id stops the run before the
			// register is marked processed and before any commit below.
			if( item.getBalanceItemId() <= 0 )
			{
				throw new BGException( "Не удалось провести запись реестра " + item.getId() + " (договор " + item.getContractId() + ")" );
			}

			// Saving the item with its balance item id is what keeps it from being posted twice.
			itemManager.updateRegisterItem( register, item );

			// Only the earliest date per contract is kept, so each contract's balance is
			// recalculated once. Items on the 5th and the 2nd give one recalculation from the 2nd.
			Date earliest = recalc.get( item.getContractId() );
			if( earliest == null || date.before( earliest ) )
			{
				recalc.put( item.getContractId(), date );
			}
		}

		register.setProcessed( true );
		updateRegister( register );

		try
		{
			// Postings and the processed flag are committed before the recalculation, so a failure
			// in updateBalance leaves the register posted.
			commit();

			BalanceUtils balanceUtils = new BalanceUtils( con );
			for( Map.Entry<Integer, Date> e : recalc.entrySet() )
			{
				balanceUtils.updateBalance( e.getValue(), e.getKey() );
			}

			commit();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}

		// Events are published only after both commits, so listeners see committed data.
		for( Event event : events )
		{
			EventProcessor.getInstance().publish( event );
		}
	}

	private void commit()
		throws SQLException
	{
		// In auto-commit mode every statement is already committed, and JDBC commit() would throw
		// there.
		if( !con.getAutoCommit() )
		{
			con.commit();
		}
	}

	private Register getFromRS( ResultSet rs )
		throws SQLException
	{
		Register register = new Register();
		register.setId( rs.getInt( "id" ) );
		register.setRegisterType( rs.getInt( "type" ) );
		register.setDate( rs.getDate( "date" ) );
		register.setTitle( rs.getString( "title" ) );
		Timestamp loadTime = rs.getTimestamp( "load_time" );
		// A NULL load time leaves the register's load time null.
		if( loadTime != null )
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis( loadTime.getTime() );
			register.setLoadTime( calendar );
		}
		register.setPatternTitle( rs.getString( "pattern_title" ) );
		register.setStringsCount( rs.getInt( "strings_count" ) );
		register.setErrorCount( rs.getInt( "error_count" ) );
		register.setSumm( rs.getBigDecimal( "summa" ) );
		register.setLoadLog( rs.getString( "load_log" ) );
		// Any positive value counts as processed.
		register.setProcessed( rs.getInt( "processed" ) > 0 );
		return register;
	}
}
