/*
 * Settings holder whose constructors only pass a bundle name, file text with a separator, a map,
 * or nothing to Preferences.
 */
package seltevo.billing.server.util;

import java.util.Map;

import ru.seltevo.common.Preferences;

/**
 * Класс хранения настроек
 */
@Deprecated
public class DefaultServerSetup
    extends Preferences
{
    /**
     * Конструктор.
     * 
     * @param bundleName Имя файла настроек формата properties.
     */
    public DefaultServerSetup( String bundleName )
    {
        super( bundleName );
    }

    public DefaultServerSetup()
    {
        super();
    }

    public DefaultServerSetup( String fileData, String separator )
    {
        super( fileData, separator );
    }

    public DefaultServerSetup( Map<String, String> data )
    {
        super( data );
    }

}
