/*
 * Base for the process-wide plugin manager, reached through the static ourInstance that subclasses
 * assign. getPlugins locates plugin.xml descriptors on the context class loader in three ways;
 * subclasses parse and hold the plugins and supply getPluginsMap and
 * getPluginsForInvokeablePoints. getExtensions and getInvokeables gather extension elements or
 * event handlers across plugins, optionally storing the result in the two caches keyed by point.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

public abstract class BGPluginManagerBase
{
    private static Logger log = Logger.getLogger( BGPluginManagerBase.class );

    /**
     * Only subclasses assign this; getManager returns null until one does.
     */
    protected static BGPluginManagerBase ourInstance = null;

    /**
     * Filled only when callers pass a true cache flag and never cleared here, so later cached
     * calls keep returning the first result.
     */
    protected Map<Class<?>, Collection<?>> cacheInvokeablePoints = new HashMap<Class<?>, Collection<?>>();
    protected Map<String, List<BGPlugInElement>> cacheExtensionPoints = new HashMap<String, List<BGPlugInElement>>();

    public static BGPluginManagerBase getManager()
    {
        return ourInstance;
    }

    /**
     * @return список URL файлов описания плагинов.
     * @throws BGException Если в ходе работы произошла ошибка.
     */
    protected final static List<URL> getPlugins()
        throws BGException
    {
        // Results are ordered: plugin folders on the file system, then plugin.xml at jar roots,
        // then entries from list.txt, with duplicates kept.
        final LinkedList<URL> result = new LinkedList<URL>();
        try
        {
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();

            //в файловой системе каждый плагин лежит в своей папке внутри
            //ru/seltevo/bgbilling/plugins/, описание плагина - файл plugin.xml в этой папке
            Enumeration<URL> urls = cl.getResources( "ru/seltevo/bgbilling/plugins/" );
            while( urls.hasMoreElements() )
            {
                final URL url = urls.nextElement();
                final String protocol = url.getProtocol();

                //для плагинов лежащих в обычной файловой системе
                if( "file".equals( protocol ) )
                {
                    // Only immediate subfolders of each directory are checked, each for a
                    // plugin.xml file directly inside it.
                    for( File pluginFolder : new File( url.toURI() ).listFiles() )
                    {
                        if( pluginFolder.exists() && pluginFolder.isDirectory() )
                        {
                            final File pluginFile = new File( pluginFolder, "plugin.xml" );
                            if( pluginFile.exists() && pluginFile.isFile() )
                            {
                                result.add( pluginFile.toURI().toURL() );
                                if( log.isDebugEnabled() )
                                {
                                    log.debug( "found plugin xml: " + pluginFile.toURI().toURL() );
                                }
                            }
                        }
                    }
                }
            }

            // plugin.xml в корне jar-архивов
            urls = cl.getResources( "plugin.xml" );
            while( urls.hasMoreElements() )
            {
                final URL url = urls.nextElement();
                final String protocol = url.getProtocol();
                // Only jar URLs are taken here; a plugin.xml at a file-system classpath root is
                // not added by this loop.
                if( "jar".equals( protocol ) )
                {
                    result.add( url );
                }
            }

            //для плагинов которые находятся внутри jar
            //для этого нужен файл со списком плагинов
            //его путь "plugins/list.txt"
            final URL listUrl = cl.getResource( "plugins/list.txt" );
            // Only the first list.txt the loader finds is read, and only when it sits inside a
            // jar. Each line is a path under plugins/, so the line "foo/plugin.xml" resolves the
            // resource "plugins/foo/plugin.xml".
            if( listUrl != null && "jar".equals( listUrl.getProtocol() ) )
            {
                final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( listUrl.openStream() ) );
                String line = null;
                while( ( line = bufferedReader.readLine() ) != null )
                {
                    final String fileName = "plugins/" + line;
                    result.add( cl.getResource( fileName ) );
                }
                bufferedReader.close();
            }
        }
        catch( IOException e )
        {
            throw new BGException( "error find and load plugins", e );
        }
        catch( URISyntaxException e )
        {
            throw new BGException( e );
        }

        return result;
    }

    /**
     * Возвращает все элемент расширения одной точки расширения.
     * @return список зарегистрированных элементов расширения
     */
    public List<BGPlugInElement> getExtensions( String point, boolean cached )
    {
        List<BGPlugInElement> result = null;

        // With cached true the same list object is returned on later calls, so a caller that
        // changes it also changes the cache.
        if( cached )
        {
            result = this.cacheExtensionPoints.get( point );
        }
        if( result == null )
        {
            result = new ArrayList<BGPlugInElement>();
            // Order follows the iteration order of the subclass's plugin map, with at most one
            // element per plugin.
            for( BGPluginBase plugin : getPluginsMap().values() )
            {
                BGPlugInElement extension = plugin.getExtensionMap().get( point );

                if( extension != null )
                {
                    result.add( extension );
                }
            }
            if( cached )
            {
                this.cacheExtensionPoints.put( point, result );
            }
        }

        return result;
    }

    /**
     * Возвращает элемент расширения по точке расширения с привзякой к плагину
     * @param pluginId - идентификатор плагина
     * @return зарегистрированный элемент расширения по его точке расширения
     */
    public BGPlugInElement getExtension( String pluginId, String point )
    {
        BGPlugInElement result = null;
        // Returns null when the plugin id is unknown or the plugin has no extension at that point.
        BGPluginBase plugin = getPluginsMap().get( pluginId );

        if( plugin != null )
        {
            result = plugin.getExtensionMap().get( point );
        }

        return result;
    }

    public abstract Map<String, ? extends BGPluginBase> getPluginsMap();

    public abstract BGPluginBase getPlugin( String id );

    public abstract <T> Collection<? extends BGPluginBase> getPluginsForInvokeablePoints( Class<T> invokeablePoint );

    /**
     * @param invokeablePoint - вызываемая точка события
     * @param useCache использовать кэш
     * @return список handler-ов для вызываемой точки события
     */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getInvokeables( Class<T> invokeablePoint, boolean useCache )
    {
        Collection<T> result = null;

        if( useCache )
        {
            result = (Collection<T>) this.cacheInvokeablePoints.get( invokeablePoint );
        }
        if( result == null )
        {
            result = new ArrayList<T>();
            // The subclass pre-selects plugins, and each is checked again here so one lacking the
            // point is skipped.
            for( BGPluginBase plugin : getPluginsForInvokeablePoints( invokeablePoint ) )
            {
                if( plugin.getEventPointSet().contains( invokeablePoint ) )
                {
                    try
                    {
                        // Each plugin has one event object, so the collection holds at most one
                        // handler per plugin.
                        result.add( invokeablePoint.cast( plugin.getEventObject() ) );
                    }
                    catch( Exception e )
                    {
                        throw new RuntimeException( e );
                    }
                }
            }
            if( useCache )
            {
                this.cacheInvokeablePoints.put( invokeablePoint, result );
            }
        }

        return result;
    }
}
