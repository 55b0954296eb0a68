/*
 * Exposes script libraries and their backups as a web service. Each call builds a new
 * ScriptLibraryManager or ScriptBackupManager on the connection from getConnection() and delegates
 * to it. Only update and backup add logic of their own. Update checks the name and title before
 * saving and announces the change through publishAfterCommit. Backup forces an insert stamped with
 * the calling user.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.ScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptBackupManager;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.ScriptService")
public class ScriptServiceImpl
    extends AbstractService
    implements ScriptService
{
    @Override
    public List<ScriptLibrary> list()
        throws BGException
    {
        // A new manager is built for every call and bound to the connection returned for that
        // call, so no manager outlives a request.
        return new ScriptLibraryManager( getConnection() ).list();
    }

    @Override
    public List<ScriptLibrary> pureList()
        throws BGException
    {
        return new ScriptLibraryManager( getConnection() ).pureList();
    }

    @Override
    public ScriptLibrary getLibrary( int scriptId )
        throws BGException
    {
        return new ScriptLibraryManager( getConnection() ).get( scriptId );
    }

    @Override
    public Revision getRevision( int scriptId )
        throws BGException
    {
        return new ScriptLibraryManager( getConnection() ).getRevisionProperties( scriptId );
    }

    @Override
    public void deleteLibrary( int scriptId )
        throws BGException
    {
        new ScriptLibraryManager( getConnection() ).deleteFull( scriptId );
    }

    @Override
    public int test( int value )
    {
        // Echoes its input plus one with no database access: 41 gives 42.
        return value + 1;
    }

    @Override
    public Revision update( ScriptLibrary lib )
        throws BGException
    {
        // Both checks run before any write, so a blank name or title such as '   ' rejects the
        // call with a user-facing message and nothing is stored.
        if( Utils.isBlankString( lib.getName() ) )
        {
            throw new BGMessageException( "Поле 'Имя' не может быть пустым." );
        }
        if( Utils.isBlankString( lib.getTitle() ) )
        {
            throw new BGMessageException( "Поле 'Описание' не может быть пустым." );
        }
        
        new ScriptLibraryManager( getConnection() ).update( lib );
        
        // The event goes to publishAfterCommit instead of being published at once, tying it to
        // this call's transaction; the action variant gets the same order by committing explicitly
        // before publishing.
        context.publishAfterCommit( new ScriptFunctionModifiedEvent( 0 ) );
        // The revision is read from the bean after the manager's update, so the caller receives
        // whatever that update left in lib.
        return lib.getRevision();
    }

    @Override
    public void backup( ScriptBackup backup )
        throws BGException
    {
        // ScriptBackupManager inserts only when the id is exactly -1, so this forces a new backup
        // row even if the client sent an existing id. The author is the caller's userId, never a
        // value supplied by the client.
        backup.setId( -1 );
        backup.setUserId( userId );
        new ScriptBackupManager( getConnection() ).update( backup );
    }

    @Override
    public List<ScriptBackup> listBackup( int scriptId, int type )
        throws BGException
    {
        // Backups of one script and type, sorted by change_time as ScriptBackupManager.list orders
        // them.
        return new ScriptBackupManager( getConnection() ).list( scriptId, type );
    }

    @Override
    public void deleteBackup( int backupId )
        throws BGException
    {
        new ScriptBackupManager( getConnection() ).delete( backupId );
    }

    @Override
    public ScriptBackup getBackup( int backupId )
        throws BGException
    {
        return new ScriptBackupManager( getConnection() ).get( backupId );
    }
}
