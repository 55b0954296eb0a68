/*
 * Keeps script backups in the script_backup table through AbstractIdDao. updateImpl inserts or
 * updates a backup, then rereads the row to get its change time. list selects the backups of one
 * script and type, and deleteBackups removes them one at a time.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ScriptBackupManager
    extends AbstractIdDao<ScriptBackup>
{
	public ScriptBackupManager( Connection con )
	{
		super( con, 0, "script_backup" );
	}

	@Override
	protected void updateImpl( ScriptBackup b )
		throws BGException, SQLException
	{
	    try
	    {
    	    PreparedStatement ps;
    	    // Only an id of exactly -1 inserts; 0 or any other value takes the UPDATE branch. New
    	    // backups must therefore arrive with id -1, which ScriptServiceImpl.backup sets.
    	    if ( b.getId() == -1 )
    	    {
    	        ps = con.prepareStatement( 
    	                new StringBuilder( "INSERT INTO " ).append( tableName ).append( " (script_id, title, script, user_id, comment, type) VALUES (?, ?, ?, ?, ?, ?)" ).toString(), 
    	                Statement.RETURN_GENERATED_KEYS );
    	    }
    	    else
    	    {
    	        ps = con.prepareStatement( 
    	                new StringBuilder( "UPDATE " ).append( tableName ).append( " SET script_id=?, title=?, script=?, user_id=?, comment=?, type=? WHERE id=?" ).toString() );
    	        ps.setInt( 7, b.getId() );
    	        
    	    }
    	    
    	    ps.setInt( 1, b.getScriptId() );
    	    ps.setString( 2, b.getTitle() );
    	    ps.setString( 3, b.getScript() );
    	    ps.setInt( 4, b.getUserId() );
    	    ps.setString( 5, b.getComment() );
    	    ps.setInt( 6, b.getType() );

    	    ps.executeUpdate();
    	    
    	    if ( b.getId() == -1 )
    	        b.setId( ServerUtils.lastInsertId( ps ) );
    	    
    	    // change_time is not among the written columns, so the stored row is fetched again
    	    // with get and its change time is copied into the bean.
    	    b.setTimeRevision( get( b.getId() ).getTimeRevision() );
    	    
    	    ps.close();
	    }
	    catch( SQLException e )
	    {
	    	// SQLSTATE class 23 marks an integrity constraint violation, which is reported as a
	    	// backup with that name already existing. Any other SQL error is rethrown unchanged.
	    	if(e.getSQLState()!=null && e.getSQLState().startsWith( "23" ))
	    		throw new BGMessageException( "Резервная копия с таким именем уже существует." );
	    	
	    	throw e;
	    }
	        
	}

	public List<ScriptBackup> list( int scriptId, int type )
        throws BGException
    {
        // Backups of one script and one type, sorted by change_time.
        return list( "script_id=? AND type=?", "change_time", scriptId, type );
    }
	
	public void deleteBackups( int scriptId, int type )
	    throws BGException
	{
	    // Each backup is removed with its own delete call, so n matching backups cost one list
	    // query and n deletes.
	    for ( ScriptBackup backup : list( scriptId, type ) )
	        delete( backup.getId() );
	}
	
    @Override
    protected ScriptBackup getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ScriptBackup result = new ScriptBackup();
        result.setId( rs.getInt( "id" ) );
        result.setScriptId( rs.getInt( "script_id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setScript( rs.getString( "script" ) );
        result.setUserId( rs.getInt( "user_id" ) );
        result.setTimeRevision( rs.getTimestamp( "change_time" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setType( rs.getInt( "type" ) );
        
        return result;
    }
}
