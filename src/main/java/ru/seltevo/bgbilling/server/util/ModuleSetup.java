/*
 * Holds one module's configuration as Preferences: the constructor loads that module's settings
 * through the given connection into a map and installs them, and the creation time is kept.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Preferences;

/**
 * Хранилище параметров конфигурации для модулей
 *
 */
public class ModuleSetup
    extends Preferences
{
	//дата прочтения конфигурации 
    private Date initDate = new Date();

    public ModuleSetup( Connection con, int mid )
    {
        Map<String, String> data = new HashMap<String, String>();
        loadModuleSetup( con, mid, data );
        updateData( data );
    }

    public Date getInitDate()
    {
        // Field initializers run before the constructor body, so this is the moment the object was
        // created, just before its settings were loaded.
        return initDate;
    }

}
