/*
 * Stores named range maps and their dated number ranges in SQL tables picked by module id, and
 * converts a map's ranges to and from tab-separated text. Map rows go through the inherited
 * id-based DAO via getFromRS and updateImpl. Item rows use direct SQL against a table whose name
 * ends in the module id. Import parses every line into item beans first, optionally deletes the
 * map's current items, then saves each bean through the same insert-or-update routine used for
 * single edits. Each save or delete here then calls changeLastModificationTime with the key
 * "zone_map_" plus the module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;

public class RangeMapDao extends AbstractIdDao<RangeMap> implements Directory<RangeMap>
{
    /**
     * Built as prefix + "range_map_item_" + mid, so each module has its own item table; for mid 5
     * the name ends in "range_map_item_5".
     */
    private final String itemTableName;

    public RangeMapDao( Connection con, int mid )
    {
        // The map table name has no module suffix, unlike the item table. The prefix is looked up
        // again below because the super call must come first in the constructor.
        super( con, mid, TableManager.getPrefix( con, mid ) + "range_map" );

        String prefix = TableManager.getPrefix( con, mid );

        itemTableName = prefix + "range_map_item_" + mid;
    }

    /**
     * Fills only id and title, so maps read through the inherited list and get carry nothing else.
     */
    @Override
    protected RangeMap getFromRS( ResultSet rs ) throws SQLException
    {
        RangeMap result = new RangeMap();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );

        return result;
    }

    @Override
    protected void updateImpl( RangeMap b ) throws BGException, SQLException
    {
        PreparedStatement ps;
        // An id of zero or less means a new row, inserted with generated keys requested; otherwise
        // the id is bound as the UPDATE's second parameter.
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName + " SET title=? WHERE id=?" );
            ps.setInt( 2, b.getId() );
        }

        // Title is parameter 1 in both statements, so it is bound once after the branch.
        ps.setString( 1, b.getTitle() );
        ps.executeUpdate();
        if( b.getId() <= 0 )
        {
            // Writes the generated key back into the caller's bean, so the caller sees the new id.
            b.setId( ServerUtils.lastInsertId( ps ) );
        }
        ps.close();

        ServerUtils.changeLastModificationTime( con, "zone_map_" + mid );
    }

    public List<RangeMap> list( String orderBy ) throws BGException
    {
        // A null sort column falls back to sorting by title.
        if( orderBy == null )
            orderBy = "title";
        return list( null, orderBy );
    }

    @Override
    public List<RangeMap> list() throws BGException
    {
        // Goes through list(String) with null, so the result is sorted by title.
        return list( null );
    }

    @Override
    public RangeMap get( String title ) throws BGException
    {
        // Matches the title exactly through a parameterised clause passed to the inherited get.
        return get( "title=?", title );
    }

    /**
     * Returns one map's items sorted by rangeFrom. With a date, only items whose period covers it
     * are kept, and a null bound counts as open: an item with dateFrom set before the date and
     * dateTo null is included.
     */
    public List<RangeMapItem> listItems( int costMapId, Date date ) throws BGException
    {
        try
        {
            ArrayList<RangeMapItem> result = new ArrayList<RangeMapItem>();

            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT item.id, item.rangeFrom, item.rangeTo, item.dateFrom, item.dateTo, item.title, item.comment FROM " ).append( itemTableName ).append( " as item WHERE item.mapId=?" );
            // The two date clauses are added only with a date, so placeholders 2 and 3 exist only
            // then.
            if( date != null )
            {
                sb.append( " AND (item.dateFrom IS NULL OR item.dateFrom<=?)" );
                sb.append( " AND (item.dateTo IS NULL OR item.dateTo>=?)" );
            }
            sb.append( " ORDER BY item.rangeFrom" );

            PreparedStatement ps = con.prepareStatement( sb.toString() );
            ps.setInt( 1, costMapId );

            if( date != null )
            {
                // The same date fills both placeholders, for the lower and upper bound checks.
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            }

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                RangeMapItem item = new RangeMapItem();
                item.setId( rs.getInt( 1 ) );
                item.setRangeFrom( rs.getString( 2 ) );
                item.setRangeTo( rs.getString( 3 ) );
                item.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( 4 ) ) );
                item.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( 5 ) ) );
                item.setTitle( rs.getString( 6 ) );
                item.setComment( rs.getString( 7 ) );
                result.add( item );
            }
            rs.close();

            ps.close();

            result.trimToSize();
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void updateItem( int costMapId, RangeMapItem item ) throws BGException
    {
        try
        {
            // Marks the change itself; the call below marks it a second time for the same key.
            updateItemImpl( costMapId, item );

            // Closing and clearing the cached statements after one item means the next call
            // prepares fresh ones.
            if( updateItemPS != null )
            {
                updateItemPS.close();
                updateItemPS = null;
            }

            if( insertItemPS != null )
            {
                insertItemPS.close();
                insertItemPS = null;
            }
            ServerUtils.changeLastModificationTime( con, "zone_map_" + mid );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

    }

    /**
     * Created lazily by updateItemImpl and shared by every call to it, including each line of an
     * import; only updateItem closes them.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;

    /**
     * An item with an id above zero updates the row matching both mapId and id, so an id from
     * another map changes nothing. Any other item is inserted, and its new id is read back into
     * the bean.
     */
    private void updateItemImpl( int rangeMapId, RangeMapItem item ) throws SQLException
    {
        if( item.getId() > 0 )
        {
            if( updateItemPS == null )
            {
                updateItemPS = con.prepareStatement( "UPDATE " + itemTableName + " SET rangeFrom=?, rangeTo=?, dateFrom=?, dateTo=?, title=?, comment=? WHERE mapId=? AND id=?" );
            }

            updateItemPS.setString( 1, item.getRangeFrom() );
            updateItemPS.setString( 2, item.getRangeTo() );
            updateItemPS.setDate( 3, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            updateItemPS.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            updateItemPS.setString( 5, item.getTitle() );
            updateItemPS.setString( 6, item.getComment() );
            updateItemPS.setInt( 7, rangeMapId );
            updateItemPS.setInt( 8, item.getId() );

            updateItemPS.executeUpdate();
        }
        else
        {
            if( insertItemPS == null )
            {
                // mapId is bound first here, whereas in the UPDATE above it is parameter 7, used
                // as a filter.
                insertItemPS = con.prepareStatement( "INSERT INTO " + itemTableName + " (mapId, rangeFrom, rangeTo, dateFrom, dateTo, title, comment) VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
            }

            insertItemPS.setInt( 1, rangeMapId );
            insertItemPS.setString( 2, item.getRangeFrom() );
            insertItemPS.setString( 3, item.getRangeTo() );
            insertItemPS.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            insertItemPS.setDate( 5, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            insertItemPS.setString( 6, item.getTitle() );
            insertItemPS.setString( 7, item.getComment() );

            insertItemPS.executeUpdate();
            // The generated key is copied into the bean, which is how callers learn the new id.
            item.setId( ServerUtils.lastInsertId( insertItemPS ) );
        }

        // Runs once per item, so an import of N lines marks the change N times plus once at the
        // end.
        ServerUtils.changeLastModificationTime( con, "zone_map_" + mid );
    }

    public void deleteItem( int rangeMapId, int id ) throws BGException
    {
        try
        {
            // Matching on both mapId and id means an id from another map deletes nothing.
            PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE mapId=? AND id=?" );
            ps.setInt( 1, rangeMapId );
            ps.setInt( 2, id );
            ps.executeUpdate();
            ps.close();

            ServerUtils.changeLastModificationTime( con, "zone_map_" + mid );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

    }

    /**
     * Expects one item per line; for this format see the comment inside the loop. update false
     * replaces all of the map's items, and update true keeps them and saves the parsed ones as
     * well.
     */
    public void importMap( int costMapId, String data, String prfx, boolean update ) throws BGException
    {
        try
        {
            // A blank prefix is treated as no prefix.
            if( Utils.isBlankString( prfx ) )
            {
                prfx = null;
            }

            List<RangeMapItem> result = new ArrayList<RangeMapItem>();

            for( String line : data.split( "\n" ) )
            { // tab-separated: range[-range], title, dateFrom, dateTo, comment (or range, dateFrom, dateTo)
                // A limit of -1 keeps trailing empty fields, so the field count follows the number
                // of tabs even when the last fields are empty.
                String[] params = line.split( "[\\t]", -1 );
                if( params.length > 0 )
                {
                    String comment = null;
                    // The comment comes from the fifth field. If it is missing or blank, the raw
                    // first field is used: "100-199\tCity\tx\ty\t" gets comment "100-199".
                    if( params.length > 4 )
                    {
                        comment = params[4];
                    }

                    if( Utils.isBlankString( comment ) )
                    {
                        comment = params[0];
                    }

                    Date dateFrom, dateTo;
                    String title;
                    // With four or more fields the layout is range, title, dateFrom, dateTo. With
                    // fewer it is range, dateFrom, dateTo and there is no title. For "100\tx",
                    // dateFrom is parsed from "x" and dateTo is null because there are only two
                    // fields.
                    if( params.length > 3 )
                    {
                        // Dates are parsed with the dd.MM.yyyy pattern after trimming.
                        dateFrom = TimeUtils.parseDate( params[2].trim(), "dd.MM.yyyy" );
                        dateTo = TimeUtils.parseDate( params[3].trim(), "dd.MM.yyyy" );
                        title = params[1];
                        if( Utils.isBlankString( title ) )
                        {
                            title = null;
                        }
                    }
                    else
                    {
                        dateFrom = params.length > 1 ? TimeUtils.parseDate( params[1].trim(), "dd.MM.yyyy" ) : null;
                        dateTo = params.length >= 3 ? TimeUtils.parseDate( params[2].trim(), "dd.MM.yyyy" ) : null;

                        title = null;
                    }

                    String rangeFrom;
                    String rangeTo;

                    // Splits at the first dash: "100-199" gives 100 and 199, "1-2-3" gives 1 and
                    // "2-3", and "100" with no dash gives 100 for both ends.
                    int index = params[0].indexOf( '-' );
                    if( index >= 0 )
                    {
                        rangeFrom = params[0].substring( 0, index );
                        rangeTo = params[0].substring( index + 1, params[0].length() );
                    }
                    else
                    {
                        rangeFrom = params[0];
                        rangeTo = params[0];
                    }

                    RangeMapItem item = new RangeMapItem();
                    if( prfx == null )
                    {
                        item.setRangeFrom( rangeFrom );
                        item.setRangeTo( rangeTo );
                    }
                    else
                    {
                        // The prefix goes on both ends: prefix "7495" and range "100-199" give
                        // "7495100" and "7495199".
                        item.setRangeFrom( prfx + rangeFrom );
                        item.setRangeTo( prfx + rangeTo );
                    }

                    item.setDateFrom( dateFrom );
                    item.setDateTo( dateTo );
                    item.setTitle( title );
                    item.setComment( comment );

                    result.add( item );
                }
            }

            // Parsing of all lines is done before this delete runs, so the old items are removed
            // only after the whole text has been turned into beans.
            if( !update )
            {
                PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE mapId=?" );
                ps.setInt( 1, costMapId );
                ps.executeUpdate();
                ps.close();
            }

            // Every parsed item goes through updateItemImpl, reusing its cached statements for
            // each line.
            for( RangeMapItem item : result )
            {
                updateItemImpl( costMapId, item );
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + mid );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public String exportMap( int costMapId ) throws BGException
    {
        // A null date turns off the date filter, so every item of the map is exported, sorted by
        // rangeFrom.
        List<RangeMapItem> list = listItems( costMapId, null );

        StringBuilder result = new StringBuilder( 100 );

        exportMap( list, result );

        return result.toString();
    }

    private void exportMap( List<RangeMapItem> children, StringBuilder sb )
    {
        if( children != null )
        {
            for( RangeMapItem child : children )
            {
                // Always writes "from-to", even when both ends are equal, so an imported "100"
                // comes back as "100-100". The column order matches the four-field import layout:
                // range, title, dateFrom, dateTo, comment. Null title and comment are passed
                // through maskNull.
                sb.append( child.getRangeFrom() ).append( '-' ).append( child.getRangeTo() ).append( "\t" ).append( Utils.maskNull( child.getTitle() ) );
                sb.append( "\t" ).append( TimeUtils.formatDate( child.getDateFrom() ) );
                sb.append( "\t" ).append( TimeUtils.formatDate( child.getDateTo() ) );
                sb.append( "\t" ).append( Utils.maskNull( child.getComment() ) ).append( "\n" );
            }
        }
    }
}
