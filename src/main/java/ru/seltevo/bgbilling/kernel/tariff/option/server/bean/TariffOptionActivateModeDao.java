/*
 * Loads and saves the activation modes of tariff options through the Connection given to the
 * constructor. get and getOptionActivateModeList read rows into TariffOptionActivateMode beans;
 * the list method joins contract_charge_types for the charge type title and can limit results to
 * modes valid on a date. updateTariffOptionActivateModeList makes one option's stored modes match
 * a given list: it updates or inserts each mode, writes generated ids back into the beans, then
 * deletes that option's rows whose ids are not in the list.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class TariffOptionActivateModeDao
{
	private Connection con;

	public TariffOptionActivateModeDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Returns null when no mode has the id. The charge type title is not loaded because this query
	 * has no join.
	 */
	public TariffOptionActivateMode get( int modeId )
		throws BGException
	{
		TariffOptionActivateMode result = null;

		try {
			String query = "SELECT * FROM " + Tables.TARIFF_OPTION_ACTIVATE_MODE_TABLE_NAME + " AS mode " +
				"WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, modeId );
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				result = getFromRS( rs, false );

			rs.close();
			ps.close();

			return result;
		} catch (SQLException ex) {
			throw new BGException( ex );
		}
	}

	public List<TariffOptionActivateMode> getOptionActivateModeList( int optionId, Date date )
		throws BGException
	{
		try {
			List<TariffOptionActivateMode> result = new ArrayList<>();

			String query = "SELECT mode.*, type.title FROM " +
				Tables.TARIFF_OPTION_ACTIVATE_MODE_TABLE_NAME +
				" AS mode LEFT JOIN contract_charge_types AS type ON mode.charge_type_id=type.id " +
				"WHERE mode.option_id=? ";
			// date1 and date2 are inclusive bounds, and a null on either side means unbounded. The
			// same date fills both placeholders.
			if (date != null) {
				query += "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)";
			}
			query += "ORDER BY id";
				
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, optionId );
			if  (date != null) {
				java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );
				ps.setDate( 2, sqlDate );
				ps.setDate( 3, sqlDate );
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add( getFromRS( rs, true ) );

			rs.close();
			ps.close();

			return result;
		} catch (SQLException ex) {
			throw new BGException( ex );
		}
	}

	public void updateTariffOptionActivateModeList( int optionId, List<TariffOptionActivateMode> modeList )
		throws BGException
	{
		try {
			PreparedStatement insertPS = con.prepareStatement(
				"INSERT INTO " + Tables.TARIFF_OPTION_ACTIVATE_MODE_TABLE_NAME +
				" (option_id, title, charge_type_id, charge_summa, period_mode, period_col, " +
					"deactivation_mode, reactivation_mode, date1, date2) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS );
			PreparedStatement updatePS = con.prepareStatement(
				"UPDATE " + Tables.TARIFF_OPTION_ACTIVATE_MODE_TABLE_NAME +
				" SET title=?, charge_type_id=?, charge_summa=?, period_mode=?, period_col=?, " +
					"deactivation_mode=?, reactivation_mode=?, date1=?, date2=? " +
					"WHERE id=?" );

			// Updates and inserts run before the delete so that the ids of newly inserted modes
			// are already in the keep set. Otherwise a fresh row would be deleted at once.
			Set<Integer> ids = new HashSet<>();
			for (TariffOptionActivateMode mode : modeList) {
				update( optionId, mode, insertPS, updatePS );
				ids.add( mode.getId() );
			}

			// -1 keeps the NOT IN list from being empty; with an empty modeList, every mode of the
			// option is deleted.
			ids.add( -1 );
			PreparedStatement deletePS = con.prepareStatement(
				"DELETE FROM " + Tables.TARIFF_OPTION_ACTIVATE_MODE_TABLE_NAME + " WHERE option_id=? AND id NOT IN (" +
					Utils.toString(ids) + ")" );
			deletePS.setInt( 1, optionId );
			deletePS.executeUpdate();

			insertPS.close();
			updatePS.close();
			deletePS.close();
		} catch (SQLException e) {
			throw new BGException( e );
		}
	}

	/**
	 * A mode with a positive id is updated in place, and option_id is not rewritten. If no row has
	 * that id, the id is reset to -1 so the insert branch below recreates the row, and the bean
	 * then carries the new generated id.
	 */
	private void update( int optionId, TariffOptionActivateMode mode, PreparedStatement insertPS,
		PreparedStatement updatePS )
		throws SQLException
	{
		if (mode.getId() > 0) {
			updatePS.setString( 1, mode.getTitle() );
			updatePS.setInt( 2, mode.getChargeTypeId() );
			updatePS.setBigDecimal( 3, mode.getChargeSumma() );
			updatePS.setInt( 4, mode.getPeriodMode() );
			updatePS.setInt( 5, mode.getPeriodCol() );
			updatePS.setInt( 6, mode.getDeactivationMode() );
			updatePS.setInt( 7, mode.getReactivationMode() );
			updatePS.setDate( 8, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
			updatePS.setDate( 9, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
			updatePS.setInt( 10, mode.getId() );

			if (updatePS.executeUpdate() == 0)
				mode.setId( -1 );
		}

		if (mode.getId() <= 0) {
			insertPS.setInt( 1, optionId );
			insertPS.setString( 2, mode.getTitle() );
			insertPS.setInt( 3, mode.getChargeTypeId() );
			insertPS.setBigDecimal( 4, mode.getChargeSumma() );
			insertPS.setInt( 5, mode.getPeriodMode() );
			insertPS.setInt( 6, mode.getPeriodCol() );
			insertPS.setInt( 7, mode.getDeactivationMode() );
			insertPS.setInt( 8, mode.getReactivationMode() );
			insertPS.setDate( 9, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
			insertPS.setDate( 10, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );

			insertPS.executeUpdate();
			mode.setId( ServerUtils.lastInsertId( insertPS ) );
		}
	}

	/**
	 * Columns are read by labels qualified with mode, except date1 and date2. type.title exists
	 * only in the joined list query, hence the flag.
	 */
	protected TariffOptionActivateMode getFromRS( ResultSet rs, boolean typeTitleLoad )
		throws SQLException
	{
		TariffOptionActivateMode result = new TariffOptionActivateMode();

		result.setId( rs.getInt( "mode.id" ) );
		result.setOptionId( rs.getInt( "mode.option_id" ) );
		result.setTitle( rs.getString( "mode.title" ) );
		result.setChargeTypeId( rs.getInt( "mode.charge_type_id" ) );
		result.setChargeSumma( rs.getBigDecimal( "mode.charge_summa" ) );
		result.setPeriodMode( rs.getInt( "mode.period_mode" ) );
		result.setDeactivationMode( rs.getInt( "mode.deactivation_mode" ) );
		result.setReactivationMode( rs.getInt( "mode.reactivation_mode" ) );
		result.setPeriodCol( rs.getInt( "mode.period_col" ) );
		result.setDateFrom( rs.getDate( "date1" ) );
		result.setDateTo( rs.getDate( "date2" ) );
		if (typeTitleLoad)
			result.setChargeTypeTitle( rs.getString( "type.title" ) );

		return result;
	}
}
