package ru.seltevo.bgbilling.kernel.script.server.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;

/**

      Удаление описания скрипта.
    
      @bgbilling.proto 
    
      @package script
      @action libraryDelete
      @description Удаление описания скрипта
      @parameter id int no 'ИД описания скрипта.' 

 */
public class ActionScriptLibraryDelete
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
	    // A missing id defaults to -1, so the check below rejects it along with zero and negative
	    // ids.
	    int id = getIntParameter( "id", -1 );
        if (id <= 0)
        {
            throw new BGIllegalArgumentException();
        }
        
        new ScriptLibraryManager( con ).delete( id );
	}
}
