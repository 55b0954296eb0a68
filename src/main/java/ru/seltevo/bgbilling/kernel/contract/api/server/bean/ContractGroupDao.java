/*
 * Reads and writes contract groups in the contract_group table, where each group id also acts as a
 * bit position in the gr mask of the contract table. Writes are insert-or-update keyed by the
 * caller's id, so a group is saved under the id it already has. With all set, list returns a fixed
 * run of 63 slots for ids 0 to 62, filling gaps with disabled placeholders; otherwise it returns
 * only enabled rows. Delete leaves the group row alone and clears the group's bit from every
 * contract that carries it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.AbstractIdDao;

public class ContractGroupDao extends AbstractIdDao<ContractGroup> implements Directory<ContractGroup> {

	/**
	 * Accepts only a comma-separated list of identifiers (letters, digits, underscores, dots),
	 * each optionally followed by asc or desc in any case. For example "title DESC, id" matches,
	 * while "id)" or "id; x" does not.
	 */
	private static final Pattern ORDER_PATTERN = Pattern.compile(
		"\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*)*" );

	/**
	 * A null or blank order is returned unchanged and skips the pattern check; any other value
	 * must match ORDER_PATTERN in full or an argument exception is thrown.
	 */
	private static String checkOrder( String order ) throws BGException
	{
		if( order != null && order.trim().length() > 0 && !ORDER_PATTERN.matcher( order ).matches() )
		{
			throw new BGIllegalArgumentException();
		}
		return order;
	}

	public ContractGroupDao( Connection con )
	{
		super( con, 0, "contract_group" );
	}

	@Override
	protected ContractGroup getFromRS( ResultSet rs ) throws SQLException, BGException
	{
		// Columns are read by name, so the select behind the base class must expose id, title,
		// enable and editable.
		ContractGroup result = new ContractGroup();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setEnabled( rs.getBoolean( "enable" ) );
		// Column "editable" (as ContractGroupManager uses it): notEditable is its inverse.
		result.setNotEditable( !rs.getBoolean( "editable" ) );
		return result;
	}

	@Override
	protected void updateImpl( ContractGroup b ) throws BGException, SQLException
	{
        // Ids below zero are refused.
        if( b.getTitle() == null || b.getId() < 0 ) throw new BGIllegalArgumentException();

        // A placeholder group (no row yet) is inserted with its own id, as ContractGroupManager does.
        String query = "INSERT INTO contract_group (title, enable, editable, id) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE title=VALUES(title), enable=VALUES(enable), editable=VALUES(editable)";

        // ON DUPLICATE KEY UPDATE is MySQL syntax: a new id inserts a row, and an existing id
        // overwrites title, enable and editable while the id stays. Saving group 7 with no row
        // creates row 7.
        PreparedStatement ps = con.prepareStatement( query );
        ps.setString( 1, b.getTitle() );
        ps.setBoolean( 2, b.isEnabled() );
        ps.setBoolean( 3, !b.getNotEditable() );
        ps.setInt( 4, b.getId() );
        ps.executeUpdate();
        ps.close();
	}

	@Override
	public List<ContractGroup> list() throws BGException
	{
		return list( true );
	}

	public List<ContractGroup> list( boolean all ) throws BGException
	{
		return list( all, "id" );
	}

	/**
	 * The order is checked before either branch, so an invalid order fails even when all is false.
	 */
	public List<ContractGroup> list( boolean all, String order ) throws BGException
	{
		order = checkOrder( order );

		if( all )
		{
			// Every row is loaded, whatever its enable flag, so that real rows take their slots
			// ahead of placeholders.
			List<ContractGroup> list = super.list( null, order );

			Map<Integer, ContractGroup> map = new HashMap<Integer, ContractGroup>();

			for( ContractGroup g : list )
			{
				map.put( g.getId(), g );
			}

			// The same list object is reused for the result; it is rebuilt strictly in id order,
			// so the order argument has no effect on what this branch returns.
			list.clear();

			// fill every group slot, creating disabled placeholders for missing ones
			for( int i = 0; i < 63; i++ )
			{
				// Rows whose id falls outside 0 to 62 are never looked up here, so they do not
				// appear in the result.
				ContractGroup g = map.get( i );

				if( g == null )
				{
					g = new ContractGroup();
					g.setId( i );
					// The placeholder title is a fixed prefix plus the id padded to two digits,
					// e.g. id 5 gives "05" and id 42 gives "42".
					g.setTitle( "Группа " + String.format( "%1$02d", i ) );
					g.setEnabled( false );
					g.setNotEditable( false );
				}

				list.add( g );
			}

			return list;
		}

		// Without all, only rows with enable equal to 1 come back, and no placeholders are added.
		return super.list( "enable=?", order, 1 );
	}

	@Override
	public int delete( int id ) throws BGException
	{
        int result = 0;
		try
		{
			// The id is used as a bit index: XOR with 1<<id runs only on rows where that bit is
			// set, so it always clears the bit. For id 3 a gr of 13 (bits 0, 2, 3) becomes 5. The
			// result is the number of contracts changed, not rows removed from contract_group.
			PreparedStatement ps = con.prepareStatement( "UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0" );
			ps.setInt( 1, id );
			ps.setInt( 2, id );
			result = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	@Override
	public ContractGroup get( String title ) throws BGException
	{
		// Looks up a group by its title column through the base class.
		return super.get( "title=?", title );
	}
}
