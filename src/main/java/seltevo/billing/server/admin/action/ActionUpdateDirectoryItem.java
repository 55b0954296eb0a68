/*
 * Saves one directory entry from admin request parameters, with the table and the columns chosen
 * by the mode parameter and the table name resolved by getTable from the base class. Modes 0 and 1
 * keep entries in a tree through the up column, along with a flag and a type. In those modes, move
 * can also re-parent a list of entries. The comment pattern mode stores a pattern and queues a
 * CommentUpdater task after an edit, mode 4 writes through ContractParameterGroupNameDao, and
 * other modes store only a title. An id of "new" inserts, and any other id updates that row.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.common.Utils;

public class ActionUpdateDirectoryItem extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        String title = getParameter("title");
        // In modes 0 and 1 edit is written to the flag column, and it is 0 when the request does
        // not carry it.
        int edit = getIntParameter("edit", 0);

        if( id == null || title == null )
            throw new BGIllegalArgumentException();

        // Mode 4 may have no table because its branch writes through its own DAO and never uses
        // table. Any other mode without a table is rejected before any SQL runs.
        int mode = getIntParameter("mode", -1);
        String table = getTable(mode);
        if( table == null && mode != 4 )
            throw new BGMessageException("Table not found, mode=" + mode );

        if( mode == 0 || mode == 1 )
        {
            // With update=move, id is the new parent and ids is the list of entries to move.
            // Title, edit and type are read but not written on this path.
            if( "move".equals(getParameter("update") ) )
            {
                move(getParameter("ids"), Utils.parseInt(id, -1), table);
                return;
            }

            int type = getIntParameter("type", 0);

            // "new" is tested before any number parse, so that literal selects an insert. The
            // parent comes from uid, and a missing or negative uid ends the action without
            // writing.
            if( "new".equals(id) )
            {
                int up = getIntParameter("uid", -1);
                if( up < 0 )
                    return;

                String query = "INSERT "+table+" ( title, flag, type, up ) VALUES ( ?, ?, ?, ? )";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.setInt(2, edit);
                ps.setInt(3, type);
                ps.setInt(4, up);

                ps.executeUpdate();
                ps.close();
            }
            else
            {
                // A non-numeric id parses to -1 and ends the action silently instead of throwing.
                int ID = Utils.parseInt(id, -1);
                if( ID < 0)
                    return;

                String query = "UPDATE "+table+" SET title=?, flag=?, type=? WHERE id=?";
                PreparedStatement ps = con.prepareStatement(query);

                ps.setString(1, title);
                ps.setInt(2, edit);
                ps.setInt(3, type);
                ps.setInt(4, ID);

                ps.executeUpdate();
                ps.close();
            }
        }
        else if( mode == KernelConst.DIRECTORY_CONTRACT_COMMENT_PATTERN_MODE )
        {
            String pattern = getParameter("pattern", "");

            if( "new".equals(id) )
            {

                // Inserting a pattern queues no comment update; only an edit of an existing
                // pattern does.
                String query = "INSERT "+table+" (title,pat) VALUES (?, ?)";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.setString(2, pattern);

                ps.executeUpdate();
                ps.close();
            }
            else
            {
                String query = "UPDATE "+table+" SET title=?, pat=? WHERE id=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.setString(2, pattern);
                ps.setString(3, id);

                ps.executeUpdate();
                ps.close();

                // Queues a CommentUpdater for the edited pattern id through RunTaskDataManager on
                // the same connection. Here parseInt is called without a default value, unlike the
                // other branches.
                new RunTaskDataManager( con ).addTask( new CommentUpdater( Utils.parseInt( id ) ) );
            }
        }
	    else if( mode == 4 )
	    {
		    // Mode 4 only updates: there is no "new" check, so the parsed id is passed as given to
		    // ContractParameterGroupNameDao.update, and recycle is called only after the update
		    // returns.
		    ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName();
		    contractParameterGroupName.setId(Utils.parseInt(id));
		    contractParameterGroupName.setTitle(title);

		    ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao(con);

		    contractParameterGroupNameDao.update(contractParameterGroupName);
		    contractParameterGroupNameDao.recycle();
	    }
        else
        {
            if( "new".equals(id) )
            {
                // Other modes insert only a title, and columns such as gid are not set on insert.
                String query = "INSERT "+table+" ( title) VALUES ( ?)";
                PreparedStatement ps = con.prepareStatement(query);
	            ps.setString(1, title);
	            ps.executeUpdate();
                ps.close();
            }
            else
            {
                int ID = Utils.parseInt(id, -1);
                if( ID < 0)
                    return;

                // The quarter mode table also carries gid, taken from the request with default 0,
                // and it is written only on update.
                if( mode == KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE )
                {
                    int gid = getIntParameter("gid", 0);

                    String query = "UPDATE "+table+" SET title=?, gid=? WHERE id=?";
                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, gid);
                    ps.setInt(3, ID);

                    ps.executeUpdate();
                    ps.close();
                }
                else //для остальных справочников
                {
                    String query = "UPDATE "+table+" SET title=? WHERE id=?";

                    PreparedStatement ps = con.prepareStatement(query);
	                ps.setString(1, title);
	                ps.setInt(2, ID);
                    ps.executeUpdate();
                    ps.close();
                }
            }
        }
    }

    /**
     * Re-parents every id listed in ids under id in table, skipping entries that would form a
     * cycle. It first requires the target row to have type 1. It then walks the up links from the
     * target's parent, collecting each ancestor in parentIds. A listed id found among the
     * ancestors is not moved. If the target row does not exist, id becomes 0 and the entries get
     * up=0. SQL errors are printed and swallowed, so the caller returns normally.
     */
    public void move( String ids, int id,  String table ){
        List<Integer> idList = Utils.toIntegerList( ids );

        try
        {
            PreparedStatement ps = con.prepareStatement( "SELECT up, type FROM "+table+" WHERE id=?" );
            ps.setInt( 1, id );

            Set<Integer> parentIds = new HashSet<>();

            ResultSet rs = ps.executeQuery();
            if( rs.next() ){

                // A target whose type is not 1 cannot take children, so the move ends without
                // changes.
                if( rs.getInt( 2 ) != 1 ){
                    rs.close();
                    ps.close();

                    return;
                }

                int parentId = rs.getInt( 1 );

                // The walk stops at the first parent id that has no row. Example: target 5 with
                // up=3, row 3 with up=0 and no row 0 gives parentIds {3, 0}.
                while( true ){
                    parentIds.add( parentId );

                    ps.setInt( 1, parentId );

                    rs = ps.executeQuery();
                    if( rs.next() )
                        parentId = rs.getInt( 1 );
                    else
                        break;
                }

                rs.close();
            }
            else{
                id = 0;
            }

            rs.close();
            ps.close();

            // id!=? keeps an entry from becoming its own parent when the target itself appears in
            // ids.
            ps = con.prepareStatement( "UPDATE " + table +" SET up=? WHERE id!=? AND id=?" );
            ps.setInt( 1, id );
            ps.setInt( 2, id );

            // With the example above, moving "3,7" under 5 skips 3, since 3 is an ancestor of 5,
            // and moves only 7.
            for( Integer i : idList ){
                if( parentIds.contains( i ) )
                    continue;

                ps.setInt( 3, i );
                ps.executeUpdate();
            }

            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
}
