package ru.seltevo.bgbilling.kernel.script.server.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.xml.JAXBUtils;

/**

      Получение описания скрипта.

      @bgbilling.proto 

      @package script 
      @action libraryGet 
      @description Получение описания скрипта 

      @parameter id int no 'ИД описания скрипта.' 

      @parameter revision int no 'Только версия/ревизия скрипта.' 

      @result ScriptLibrary object no 'Описание скрипта' { 
           @rfield id 'ИД описания скрипта.' 
           @rfield name 'Имя.' 
           @rfield script 'Скрипт.' 
           @rfield title 'Краткое описание.' 
           @rfield timeRevision 'Ревизия.' 
           @rfield userId 'ИД пользователя.' 
      }

 */
public class ActionScriptLibraryGet
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
	    int id = getIntParameter( "id", -1 );
	    // Any positive "revision" value asks only for revision properties; a missing value or one
	    // of 0 or less returns the full library.
	    boolean onlyRevision = getIntParameter( "revision", -1 ) > 0;
	    
	    // Zero, negative or missing ids are rejected before any lookup.
	    if (id <= 0)
	    {
	        throw new BGIllegalArgumentException();
	    }
	
	    // The placeholder object is always replaced by one of the two branches below.
	    Object result = new Object();
	    if ( onlyRevision )
	        result = new ScriptLibraryManager( con ).getRevisionProperties( id );
	    else
	        result = new ScriptLibraryManager( con ).get( id );
	    
	    JAXBUtils.marshal( result, rootNode );
	}
}
