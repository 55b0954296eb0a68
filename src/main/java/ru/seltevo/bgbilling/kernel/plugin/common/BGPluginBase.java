/*
 * Represents one plugin loaded from an XML descriptor. setDocument must be called first: it reads
 * id, name and version from the root element, indexes extension elements by their point attribute,
 * and instantiates the class named by getEventClassName, recording the interfaces it declares as
 * the event points it serves. The single event object is then handed out cast to a requested
 * interface by getInvokeablePoint here and by the manager's getInvokeables. Names go through an
 * optional resource bundle.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

public abstract class BGPluginBase
{
    private static Logger log = Logger.getLogger( BGPluginBase.class );

    protected String id = null;
    protected String name = null;
    protected String version = null;
    protected Document document = null;

    private ResourceBundle resourceBundle = null;

    /**
     * Holds one element per point, so a later extension with the same point replaces an earlier
     * one.
     */
    private Map<String, BGPlugInElement> extensionMap = new HashMap<String, BGPlugInElement>();
    /**
     * getInterfaces lists only interfaces declared directly by the event class, not those of its
     * superclasses or superinterfaces.
     */
    private Set<Class<?>> eventPointSet = new HashSet<Class<?>>();

    /**
     * One instance serves every point; it stays null when the event class is not found.
     */
    private Object eventObject = null;

    public void setDocument( Document document )
        throws BGException
    {
        this.document = document;

        Element e = this.document.getDocumentElement();
        this.id = e.getAttribute( "id" );
        this.name = e.getAttribute( "name" );
        this.version = e.getAttribute( "version" );

        // раскладываем весь список точек расширения на отдельные карты, в разрезе точек расширения
        for( Element element : XMLUtils.selectElements( this.document.getDocumentElement(), "/plugin/extension" ) )
        {
            BGPlugInElement extension = new BGPlugInElement();
            String point = element.getAttribute( "point" );

            extension.setElement( element );
            extension.setPlugin( this );

            // Extensions with a missing or blank point attribute are not indexed.
            if( point != null && point.trim().length() > 0 )
            {
                this.extensionMap.put( point, extension );
            }
        }

        try
        {
            Class<?> eventClas = Class.forName( getEventClassName() );
            Class<?>[] interfaces = eventClas.getInterfaces();

            // Needs an accessible no-argument constructor; other failures become a BGException,
            // while a missing class only leaves the plugin without an event object and with an
            // empty point set.
            this.eventObject = eventClas.newInstance();
            for( Class<?> intoerface : interfaces )
            {
                this.eventPointSet.add( intoerface );
                if( log.isDebugEnabled() )
                {
                    log.debug( "plugin event class " + getEventClassName() + " listen point " + intoerface.getCanonicalName() );
                }
            }
        }
        catch( ClassNotFoundException e1 )
        {
            log.debug( "not found plugin event class " + getEventClassName() );
        }
        catch( Exception e1 )
        {
            throw new BGException( "error plugin event class create instance", e1 );
        }
    }

    protected abstract String getEventClassName();

    /**
     * @return идентификатор плагина
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * @return имя плагина
     */
    public String getName()
    {
        // The raw name is resolved through the bundle, so a name such as "%title" can be
        // localized.
        return getResourceString( name );
    }

    /**
     * @return версия плагина
     */
    public String getVersion()
    {
        return this.version;
    }

    /**
     * Ищет ключ в бандле ресурсов; начальный символ % отбрасывается.
     * Если бандла нет или ключ не найден, возвращается сам ключ.
     */
    public String getResourceString( String key )
    {
        String result = null;

        // если бандл определен
        if( this.resourceBundle != null )
        {
            try
            {
                // The leading % marks a bundle key and is dropped before lookup; a missing key's
                // exception is swallowed below.
                if( key.startsWith( "%" ) )
                {
                    result = this.resourceBundle.getString( key.substring( 1 ) );
                }
                else
                {
                    result = this.resourceBundle.getString( key );
                }
            }
            catch( Exception e )
            {
                // ничего не делаем
            }
        }
        if( result == null )
        {
            // Example: "%title" with no bundle or no such key returns "%title" unchanged, percent
            // sign included.
            result = key;
        }

        return result;
    }

    /**
     * @return карта элементов расширения в плагине
     */
    Map<String, BGPlugInElement> getExtensionMap()
    {
        return this.extensionMap;
    }

    public ResourceBundle getResourceBundle()
    {
        return resourceBundle;
    }

    public void setResourceBundle( ResourceBundle resourceBundle )
    {
        this.resourceBundle = resourceBundle;
    }

    /**
     * @return набор поддерживемых событий класса плагина
     */
    public Set<Class<?>> getEventPointSet()
    {
        return this.eventPointSet;
    }

    /**
     * @return класс обработки событий в плагине
     */
    public Object getEventObject()
    {
        return this.eventObject;
    }

    /**
     * @return вызываемую точке события
     */
    public <T> T getInvokeablePoint( Class<T> invokeablePoint )
    {
        T result = null;

        // Returns null for a null point or one the event class does not declare directly.
        if( invokeablePoint != null && this.eventPointSet.contains( invokeablePoint ) )
        {
            try
            {
                result = invokeablePoint.cast( this.eventObject );
            }
            catch( Exception e )
            {
                throw new RuntimeException( e );
            }
        }

        return result;
    }
}
