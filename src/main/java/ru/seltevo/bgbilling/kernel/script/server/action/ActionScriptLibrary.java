package ru.seltevo.bgbilling.kernel.script.server.action;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.xml.JAXBUtils;

/**
    
    Получение списка описаний скриптов.

    @bgbilling.proto

    @package script
    @action list
    @description Получение списка описаний скриптов.

    @parameter none yes 'Не используются'

    @result ScriptLibrary array yes 'Список описаний скриптов' {
            @rfield id 'Идентификатор'
            @rfield title 'Описание'
            @rfield name 'Имя'
            @rfield revision 'Номер (время) редакции'
            @rfield userId 'Идентификатор пользователя, ответственного за последнюю редакцию'
    }
 */
public class ActionScriptLibrary
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
	    // Returns the same list as the service's list() call, marshalled as an array of
	    // ScriptLibrary into the root node.
	    List<ScriptLibrary> result = new ScriptLibraryManager( con ).list();
	    JAXBUtils.marshal( new Result( result ), ScriptLibrary.class, rootNode );
	}

}
