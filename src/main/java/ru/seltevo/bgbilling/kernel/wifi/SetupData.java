/*
 * Loads a properties file once, in the constructor. It reads from the filesystem when the path
 * names an existing file and from the classpath otherwise, reads the file as UTF-8, and trims
 * every value. The result goes into an unmodifiable map that entrySet and get(key, def) serve for
 * ParameterMap, so the settings cannot change after construction. A missing or unreadable file
 * aborts construction with IllegalArgumentException.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;

/**
 * Настройки WiFi агента из файла свойств (ключ=значение, UTF-8). Файл ищется по заданному пути,
 * затем в classpath.
 */
public class SetupData
    extends ParameterMap
{
    private static final Logger log = Logger.getLogger( SetupData.class );

    private final Map<String, String> data;

    public SetupData( String fileName )
    {
        Map<String, String> map = new HashMap<String, String>();
        Properties properties = new Properties();
        InputStream is = null;
        try
        {
            File file = new File( fileName );
            // isFile is false for a directory or a missing path, so either case falls back to the
            // classpath lookup with the same name.
            if( file.isFile() )
            {
                is = new FileInputStream( file );
            }
            else
            {
                is = SetupData.class.getClassLoader().getResourceAsStream( fileName );
            }

            // getResourceAsStream gives null when no such resource exists, and that becomes the
            // not-found error.
            if( is == null )
            {
                throw new IllegalArgumentException( "Config file not found: " + fileName );
            }

            // Uses a UTF-8 reader because Properties.load on a plain stream would decode the bytes
            // as ISO-8859-1.
            properties.load( new InputStreamReader( is, "UTF-8" ) );
        }
        catch( IOException e )
        {
            throw new IllegalArgumentException( "Can't read config file " + fileName + ": " + e.getMessage(), e );
        }
        finally
        {
            if( is != null )
            {
                try
                {
                    // A failure on close is only logged at debug level; the properties already
                    // loaded are kept.
                    is.close();
                }
                catch( IOException e )
                {
                    log.debug( e.getMessage() );
                }
            }
        }

        // Values are trimmed, so "key = on " yields "on"; keys are used as Properties parsed them.
        for( String key : properties.stringPropertyNames() )
        {
            map.put( key, properties.getProperty( key ).trim() );
        }
        this.data = Collections.unmodifiableMap( map );
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet()
    {
        return data.entrySet();
    }

    @Override
    public String get( String key, String def )
    {
        String value = data.get( key );
        // Only an absent key returns def; a key written with an empty value, as in "key=", returns
        // "".
        return value != null ? value : def;
    }
}
