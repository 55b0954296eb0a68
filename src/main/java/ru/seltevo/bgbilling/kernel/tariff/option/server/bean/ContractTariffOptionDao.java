/*
 * Reads and writes rows of the contract tariff option table, where each row ties a tariff option
 * to a contract for a period from time_from to time_to, and a null time_to means the period is
 * still open. list returns full beans, optionally with the option title from a join on
 * tariff_option. The two realtime methods return lightweight periods as a
 * ContractTariffOptionList, and the rounded variant turns each period into an hour-aligned,
 * half-open range. updateImpl inserts a row when the id is not positive, and otherwise closes
 * (deactivates) or reopens (reactivates) an existing row, raising BGMessageException when no row
 * qualifies.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.AbstractIdDao;

public class ContractTariffOptionDao
	extends AbstractIdDao<ContractTariffOption>
{

	public ContractTariffOptionDao( Connection con )
	{
		super( con, 0, Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME );
	}

	/**
	 * Current view with option titles: rows not closed before the date, including rows whose
	 * period is empty.
	 */
	public List<ContractTariffOption> list( int contractId, Date date )
		throws BGException
	{
		return list( contractId, date, false, true );
	}

	public List<ContractTariffOption> list( int contractId, Date date, boolean history, boolean needNonActive )
		throws BGException
	{
		try {
			List<ContractTariffOption> result = new ArrayList<>();
			StringBuilder query = new StringBuilder();
			query.append( "SELECT cto.*, `to`.title FROM " ).append( Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME ).append( " AS cto " )
				.append("\n LEFT JOIN ").append(Tables.TARIFF_OPTION_TABLE_NAME).append(" AS `to` ON cto.option_id=`to`.id ")
				.append( "\n WHERE cto.cid=? " );
			// With history=false this keeps rows that are still open or that end at or after the
			// date. With history=true it keeps only rows closed before the date. Without a date
			// neither filter applies.
			if (date != null) {
				if (history)
					query.append("\n AND (cto.time_to IS NOT NULL AND ?>cto.time_to)");
				else
					query.append("\n AND (cto.time_to IS NULL OR ?<=cto.time_to)");
			}
			// Drops rows whose time_to is not after time_from, i.e. empty periods, while still
			// keeping open rows.
			if(!needNonActive)
				query.append("\n AND (cto.time_to IS NULL OR cto.time_from<cto.time_to)");
			query.append( "\n ORDER BY time_from" );
			PreparedStatement ps = con.prepareStatement( query.toString() );
			ps.setInt( 1, contractId );
			// The date is bound as parameter 2 only when the date clause above was added, so the
			// two null checks must stay in step.
			if (date != null) {
				Timestamp sqlTime = TimeUtils.convertDateToTimestamp( date );
				ps.setTimestamp( 2, sqlTime );
			}

			ResultSet rs = ps.executeQuery();
			// titleLoad is true here because this query joins tariff_option, so the to.title
			// column exists.
			while (rs.next())
				result.add( getFromRS( rs, true ) );

			rs.close();
			ps.close();

			return result;
		} catch (SQLException e) {
			throw new BGException( e );
		}
	}

	public ContractTariffOptionList getContractRealtimeTariffOptionList( int contractId, Date fromTime )
		throws SQLException
	{
		return getContractRealtimeTariffOptionList( con, contractId, fromTime );
	}

	/**
	 * Returns the periods that matter from fromTime on: open rows, or rows ending at or after
	 * fromTime with a non-empty period, ordered by start. Columns are read by position, so the
	 * SELECT order time_from, time_to, option_id, id must match the index reads below.
	 */
	public static ContractTariffOptionList getContractRealtimeTariffOptionList( Connection con, int contractId, Date fromTime )
		throws SQLException
	{
		List<ContractTariffOptionList.OptionItem> result = new ArrayList<>();
		StringBuilder query = new StringBuilder();
		// FROM and WHERE have no spaces of their own; the spaces padded into the table constant
		// are what separate them from the name.
		query.append( "SELECT time_from, time_to, option_id, id FROM" );
		query.append( Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME );
		query.append( "WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from" );
		PreparedStatement ps = con.prepareStatement( query.toString() );
		ps.setInt( 1, contractId );
		ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( fromTime ) );
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			result.add( new ContractTariffOptionList.OptionItem( rs.getInt( 3 ), rs.getInt( 4 ),
				rs.getTimestamp( 1 ), rs.getTimestamp( 2 ) ) );

		rs.close();
		ps.close();
		return new ContractTariffOptionList( result );
	}

	/** Время подключения округляется вниз до часа, время отключения не включается, т.е. [., .) */
	public ContractTariffOptionList getRoundContractRealtimeTariffOptionList( int contractId, Date fromTime )
		throws SQLException
	{
		return getRoundContractRealtimeTariffOptionList( con, contractId, fromTime );
	}

	/** Время подключения округляется вниз до часа, время отключения не включается, т.е. [., .) */
	public static ContractTariffOptionList getRoundContractRealtimeTariffOptionList( Connection con, int contractId, Date fromTime )
		throws SQLException
	{
		List<ContractTariffOptionList.OptionItem> result = new ArrayList<>();
		StringBuilder query = new StringBuilder();
		query.append( "SELECT time_from, time_to, option_id, id FROM" );
		query.append( Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME );
		query.append( "WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from" );
		PreparedStatement ps = con.prepareStatement( query.toString() );
		ps.setInt( 1, contractId );
		ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( fromTime ) );
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			Timestamp from = rs.getTimestamp(1);
			Timestamp to = rs.getTimestamp(2);
			// The start is floored to an hour of epoch milliseconds. For example, 38850000 ms
			// minus (38850000 % 3600000 = 2850000) gives 36000000 ms, exactly 10 hours. A null
			// start becomes 0.
			long timeFrom = (from != null) ? from.getTime() - (from.getTime() % 3600000L) : 0;
			// Subtracting 1 ms makes the end exclusive, because
			// ContractTariffOptionList.containsMillis tests millis <= timeTo. An end at a whole
			// hour thus covers up to 999 ms past the previous second. A null end becomes 0, which
			// containsMillis treats as open-ended.
			long timeTo = (to != null) ?  to.getTime() - 1 : 0;
			result.add( new ContractTariffOptionList.OptionItem( rs.getInt( 3 ), rs.getInt( 4 ), timeFrom, timeTo) );
		}

		rs.close();
		ps.close();
		return new ContractTariffOptionList( result );
	}

	/**
	 * The base-class hook reads rows without the option title column.
	 */
	@Override
	protected ContractTariffOption getFromRS( ResultSet rs )
		throws SQLException
	{
		return getFromRS( rs, false );
	}

	/**
	 * Maps one row to a bean by column label. The user title comes from UserMap by uid, not from
	 * the row. The option title is read only when titleLoad is set, since only list's joined query
	 * has that column.
	 */
	private ContractTariffOption getFromRS( ResultSet rs, boolean titleLoad )
		throws SQLException
	{
		ContractTariffOption contractOption = new ContractTariffOption();

		contractOption.setId( rs.getInt( "id" ) );
		contractOption.setContractId( rs.getInt( "cid" ) );
		contractOption.setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "time_from" ) ) );
		contractOption.setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "time_to" ) ) );
		contractOption.setOptionId( rs.getInt( "option_id" ) );
		contractOption.setActivatedMode( rs.getInt( "activated_mode" ) );
		contractOption.setActivatedTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "activated_time" ) ) );
		contractOption.setDeactivatedTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "deactivated_time" ) ) );
		contractOption.setChargeId( rs.getInt( "charge_id" ) );
		contractOption.setSumma( rs.getBigDecimal( "summa" ) );
		contractOption.setUserId( rs.getInt( "uid" ) );
		contractOption.setUserTitle( UserMap.getUser( contractOption.getUserId() ).getTitle() );
		if (titleLoad)
			contractOption.setOptionTitle( rs.getString( "to.title" ) );

		return contractOption;
	}

	@Override
	public void update( ContractTariffOption contractOption )
		throws BGException
	{
		super.update( contractOption );
	}

	/**
	 * Lets the caller choose whether closing an option requires it to be still open. SQL errors
	 * are passed to processException.
	 */
	public void update( ContractTariffOption contractOption, boolean checkDeactivated )
		throws BGException
	{
		try {
			updateImpl( contractOption, checkDeactivated );
		} catch (SQLException e) {
			processException( e );
		}
	}

	/**
	 * The one-argument form always uses the strict check.
	 */
	@Override
	protected void updateImpl( ContractTariffOption contractOption )
		throws BGException, SQLException
	{
		updateImpl( contractOption, true );
	}

	protected void updateImpl( ContractTariffOption contractOption, boolean checkDeactivated )
		throws BGException, SQLException
	{
		// A non-positive id means a new row: every field is inserted and the generated key is
		// written back into the bean's id.
		if (contractOption.getId() <= 0) {
			String query = "INSERT INTO " +
					Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME +
					" (cid, time_from, time_to, option_id, activated_mode, activated_time" +
					", deactivated_time, charge_id, summa, uid) VALUES" +
					" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );

			ps.setInt( 1, contractOption.getContractId() );
			ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( contractOption.getTimeFrom() ) );
			ps.setTimestamp( 3, TimeUtils.convertDateToTimestamp( contractOption.getTimeTo() ) );
			ps.setInt( 4, contractOption.getOptionId() );
			ps.setInt( 5, contractOption.getActivatedMode() );
			ps.setTimestamp( 6, TimeUtils.convertDateToTimestamp( contractOption.getActivatedTime() ) );
			ps.setTimestamp( 7, TimeUtils.convertDateToTimestamp( contractOption.getDeactivatedTime() ) );
			ps.setInt( 8, contractOption.getChargeId() );
			ps.setBigDecimal( 9, contractOption.getSumma() );
			ps.setInt( 10, contractOption.getUserId() );

			ps.executeUpdate();

			contractOption.setId( ServerUtils.lastInsertId( ps ) );

			ps.close();
		} else {
			// A set timeTo means deactivation, and both time_to and deactivated_time receive
			// timeTo. With checkDeactivated, only a row whose time_to is still null changes, so a
			// second close raises the message exception. Without it, an existing end can be moved.
			if (contractOption.getTimeTo() != null) {
				String query;
				if(checkDeactivated) {
					query = "UPDATE " +
							Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME +
							" SET time_to=?, deactivated_time=? WHERE id=? AND time_to IS NULL";
				}
				else {
					query = "UPDATE " +
							Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME +
							" SET time_to=?, deactivated_time=? WHERE id=?";
				}
				PreparedStatement ps = con.prepareStatement( query );
				ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp( contractOption.getTimeTo() ) );
				ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( contractOption.getTimeTo() ) );
				ps.setInt( 3, contractOption.getId() );

				try {
					// Zero affected rows also results when no row has this id.
					if (ps.executeUpdate() == 0)
						throw new BGMessageException( "Опция уже деактивирована!" );
				} finally {
					ps.close();
				}
			} else {
				// A null timeTo means reactivation: only a row that is both closed and marked
				// deactivated can be reopened. time_to becomes null and deactivated_time takes the
				// bean's value.
				String query = "UPDATE " +
						Tables.CONTRACT_TARIFF_OPTION_TABLE_NAME +
						" SET time_to=?, deactivated_time=? WHERE id=? AND (time_to IS NOT NULL AND deactivated_time IS NOT NULL)";
				PreparedStatement ps = con.prepareStatement( query );
				ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp( contractOption.getTimeTo() ) );
				ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( contractOption.getDeactivatedTime() ) );
				ps.setInt( 3, contractOption.getId() );

				try {
					if (ps.executeUpdate() == 0)
						throw new BGMessageException( "Эту опцию нельзя реактивировать!" );
				} finally {
					ps.close();
				}
			}
		}
	}
}
