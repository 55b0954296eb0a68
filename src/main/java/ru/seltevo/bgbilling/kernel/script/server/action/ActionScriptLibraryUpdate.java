package ru.seltevo.bgbilling.kernel.script.server.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

/**
 
     Создание/изменение скрипта или только валидация.
   
     @bgbilling.proto 
 
     @package script 
     @action libraryUpdate 
     @description Создание/изменение скрипта или только валидация. 
 
     @parameter id int no 'ИД описания скрипта.' 
     @parameter name string no 'Имя скрипта.' 
     @parameter title string no 'Краткое описание.' 
     @parameter script string no 'Скрипт.' 
     @parameter validate int no 'Валидация скрипта.' 

     @result ScriptLibrary object yes 'Описание скрипта' { 
          @rfield id 'ИД описания скрипта.' 
          @rfield name 'Имя.' 
          @rfield script 'Скрипт.' 
          @rfield title 'Краткое описание.' 
          @rfield timeRevision 'Ревизия.' 
          @rfield userId 'ИД пользователя.' 
     }
 */
public class ActionScriptLibraryUpdate
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
	    // A missing id stays -1, which the manager is given as is and which means a new library.
	    int id = getIntParameter( "id", -1 );
	    String name = getParameter( "name", "" );
	    String title = getParameter( "title", "" );
	    String script = getParameter( "script", "" );
	    // A positive "validate" only checks the script and writes nothing.
	    boolean onlyValidate = getIntParameter( "validate", -1 ) > 0;
	    
	    
	    if (Utils.isBlankString( name ))
	        throw new BGMessageException( "Поле 'Имя' не может быть пустым." );
	    
	    if (Utils.isBlankString( title ))
            throw new BGMessageException( "Поле 'Описание' не может быть пустым." );
	    
	    ScriptLibrary library = new ScriptLibrary();
	    library.setId( id );
	    library.setName( name );
	    library.setTitle( title );
	    library.setScript( script );
	    // The last editor is recorded as the current user.
	    library.setUserId( userID );
	    
	    if ( onlyValidate )
	        validateScript( library );
	    else
	    {
	    	new ScriptLibraryManager( con ).update( library );
	    	// The revision is marshalled before the commit, so a failed commit still leaves output
	    	// in the root node.
	    	JAXBUtils.marshal( library.getRevision(), rootNode );
	    	// Commits explicitly before publishing, so listeners only react to stored changes.
	    	con.commit();
	    	EventProcessor.getInstance().publish( new ScriptFunctionModifiedEvent( 0 ) );
	    }
	}
}
