/*
 * Stores and reads script libraries in the script_lib table through the inherited id-based DAO,
 * using the connection and table name it holds. updateImpl inserts a row when the id is -1 and
 * updates it otherwise, then rereads the row for its change time. Readers map rows with getFromRS,
 * or with getPureFromRS, which leaves the script text empty. Backups, and deleting them, go
 * through ScriptBackupManager on the same connection.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.AbstractIdDao;

/**
 * Управление библиотеками.
 */
public class ScriptLibraryManager
    extends AbstractIdDao<ScriptLibrary>
{
    public ScriptLibraryManager( Connection con )
    {
        super( con, 0, "script_lib" );
    }

    @Override
    protected void updateImpl( ScriptLibrary lib )
        throws BGException, SQLException
    {
        try
        {
            PreparedStatement ps;
            // An id of -1 marks a new library, and the insert requests generated keys so the new
            // id can be read back. Otherwise the id fills the fifth parameter, in the update's
            // WHERE clause.
            if( lib.getId() == -1 )
            {
                ps =
                    con.prepareStatement(
                        "INSERT INTO " + tableName + " (name, title, script, user_id) VALUES (?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS );
            }
            else
            {
                ps = con.prepareStatement( "UPDATE " + tableName + " SET name=?, title=?, script=?, user_id=? WHERE id=?" );
                ps.setInt( 5, lib.getId() );
            }
            // Parameters 1 to 4 serve both statements, because both list name, title, script and
            // user_id in the same order.
            ps.setString( 1, lib.getName() );
            ps.setString( 2, lib.getTitle() );
            ps.setString( 3, lib.getScript() );
            ps.setInt( 4, lib.getUserId() );

            ps.executeUpdate();

            if( lib.getId() == -1 )
            {
                lib.setId( ServerUtils.lastInsertId( ps ) );
            }

            // Rereads the stored row through get, so the object carries the change_time the
            // database holds after the write; this read happens for inserts and updates alike.
            lib.setTimeRevision( get( lib.getId() ).getTimeRevision() );

            ps.close();
        }
        catch( SQLException e )
        {
            // SQLSTATE class 23 is the standard integrity constraint violation class and is
            // reported as a duplicate-name message; other errors, and errors with a null state,
            // are rethrown unchanged.
            if( e.getSQLState() != null && e.getSQLState().startsWith( "23" ) )
                throw new BGMessageException( "Библиотека с таким именем уже существует." );

            throw e;
        }
    }

    /**
     * Получить сценарий по имени.
     * @param name - имя сценария.
     * @return
     * @throws BGException
     */
    public ScriptLibrary getByName( String name )
        throws BGException
    {
        try
        {
            PreparedStatement ps =
                con.prepareStatement( "SELECT * FROM " + tableName + " WHERE name=?" );
            ps.setString( 1, name );
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used; when no row matches, null is returned.
            if( rs.next() )
            {
                ScriptLibrary result = getFromRS( rs );
                rs.close();
                ps.close();
                return result;
            }
            rs.close();
            ps.close();
            return null;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public List<ScriptLibrary> list()
        throws BGException
    {
        return super.list( null, "title" );
    }

    /**
     * Same table ordered by title, but rows are mapped with getPureFromRS, so the script text is
     * empty. On an SQL error processException handles it, and if it returns, an empty list is
     * returned.
     */
    public List<ScriptLibrary> pureList()
        throws BGException
    {
        List<ScriptLibrary> result = new ArrayList<ScriptLibrary>();
        try
        {
            PreparedStatement ps =
                con.prepareStatement( "SELECT * FROM " + tableName + " ORDER BY title" );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( getPureFromRS( rs ) );
            rs.close();
            ps.close();
        }
        catch( SQLException e )
        {
            processException( e );
            return Collections.emptyList();
        }
        return result;
    }

    @Override
    protected ScriptLibrary getFromRS( ResultSet rs )
        throws SQLException
    {
        ScriptLibrary result = new ScriptLibrary();
        result.setId( rs.getInt( "id" ) );
        result.setName( rs.getString( "name" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setScript( rs.getString( "script" ) );
        result.setUserId( rs.getInt( "user_id" ) );
        result.setTimeRevision( rs.getTimestamp( "change_time" ) );
        return result;
    }

    /**
     * Copies every column that getFromRS copies except script, which is set to an empty string.
     */
    protected ScriptLibrary getPureFromRS( ResultSet rs )
        throws SQLException
    {
        ScriptLibrary result = new ScriptLibrary();
        result.setId( rs.getInt( "id" ) );
        result.setName( rs.getString( "name" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setScript( "" );
        result.setUserId( rs.getInt( "user_id" ) );
        result.setTimeRevision( rs.getTimestamp( "change_time" ) );
        return result;
    }

    /**
     * Reads only the id, user and change time, and takes the user name from UserMap for that user
     * id; returns null when no row has the id.
     */
    public Revision getRevisionProperties( int id )
        throws BGException
    {
        try
        {
            PreparedStatement ps =
                con.prepareStatement( "SELECT id, user_id, change_time FROM " + tableName + " WHERE id=?" );
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                Revision result = new Revision();
                result.setId( rs.getInt( "id" ) );
                result.setUserId( rs.getInt( "user_id" ) );
                result.setUserName( UserMap.getUser( result.getUserId() ).getName() );
                result.setTimeRevision( rs.getTimestamp( "change_time" ) );
                rs.close();
                ps.close();
                return result;
            }
            rs.close();
            ps.close();
            return null;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void backup( int scriptId, String comment )
        throws BGException
    {
        ScriptBackup backup = new ScriptBackup();
        // Loads the current library with get, wraps it with the comment into a new backup record,
        // and saves it through ScriptBackupManager.
        backup.setScriptBackup( get( scriptId ), 2 );
        backup.setComment( comment );
        backup.setId( -1 );
        new ScriptBackupManager( con ).update( backup );
    }

    /** Удаление сценария и бэкапов.
     *  @param scriptId - id сценария
     */
    public void deleteFull( int scriptId )
        throws BGException
    {
        // Deletes the library first and then its backups, passing the same value 2 that backup
        // uses.
        delete( scriptId );
        new ScriptBackupManager( con ).deleteBackups( scriptId, 2 );
    }
}
