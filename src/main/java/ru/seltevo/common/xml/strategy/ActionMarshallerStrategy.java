/*
 * Builds marshallers that write indented XML and give namespaces short prefixes, while keeping the
 * default strategy's pass-through object preparation and empty class set. The prefix mapper is
 * attached through a property that only some JAXB implementations know. The standalone property
 * name is tried first and the JDK-internal name second. A failure of both is swallowed, so a
 * missing mapper never stops a marshaller from being returned.
 */
package ru.seltevo.common.xml.strategy;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Стратегия сериализации с форматированным выводом и короткими префиксами пространств имён.
 */
public class ActionMarshallerStrategy
        extends DefaultMarshallerStrategy
{
    /**
     * Creates the marshaller straight from the context instead of calling the parent, so setup
     * later added to the parent's newMarshaller does not reach here.
     */
    @Override
    public Marshaller newMarshaller( JAXBContext context )
            throws JAXBException
    {
        Marshaller m;
        m = context.createMarshaller();

        // Set before the mapper, so indentation holds even when neither mapper property is
        // accepted.
        m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true );
        m.setProperty( Marshaller.JAXB_SCHEMA_LOCATION, "" );

        try
        {
            // Property name of the standalone JAXB implementation; an unknown name makes
            // setProperty throw, which sends control to the fallback below.
            m.setProperty( "com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapper()
            {
                @Override
                public String getPreferredPrefix( String namespaceUri, String suggestion, boolean requirePrefix )
                {
                    // Must stay ahead of the shorter suffix check, because every URI ending in
                    // this suffix also ends in the shorter one and would otherwise get that
                    // branch's prefix.
                    if( namespaceUri.endsWith( ".common.seltevo.ru" ) )
                    {
                        // The prefix is the URI with its first seven characters and a fixed count
                        // of trailing characters cut off; a URI shorter than that sum makes
                        // substring throw.
                        return namespaceUri.substring( 7, namespaceUri.length() - 16 );
                    }
                    if( namespaceUri.endsWith( ".seltevo.ru" ) )
                    {
                        return namespaceUri.substring( 7, namespaceUri.length() - 9 );
                    }
                    // The two XML Schema namespaces get fixed prefixes.
                    if( namespaceUri.equals( "http://www.w3.org/2001/XMLSchema-instance" ) )
                    {
                        return "xsi";
                    }
                    if( namespaceUri.equals( "http://www.w3.org/2001/XMLSchema" ) )
                    {
                        return "xsc";
                    }
                    // null means no preference, so the marshaller picks its own prefix.
                    return null;
                }
            } );
        }
        catch( Throwable t )
        {
            try
            {
                // Property name used by the JAXB copy bundled in the JDK; the mapper repeats the
                // rules above, and any change to one mapper has to be copied to the other.
                m.setProperty( "com.sun.xml.internal.bind.namespacePrefixMapper", new NamespacePrefixMapper()
                {
                    @Override
                    public String getPreferredPrefix( String namespaceUri, String suggestion, boolean requirePrefix )
                    {
                        if( namespaceUri.endsWith( ".common.seltevo.ru" ) )
                        {
                            return namespaceUri.substring( 7, namespaceUri.length() - 16 );
                        }
                        if( namespaceUri.endsWith( ".seltevo.ru" ) )
                        {
                            return namespaceUri.substring( 7, namespaceUri.length() - 9 );
                        }
                        if( namespaceUri.equals( "http://www.w3.org/2001/XMLSchema-instance" ) )
                        {
                            return "xsi";
                        }
                        if( namespaceUri.equals( "http://www.w3.org/2001/XMLSchema" ) )
                        {
                            return "xsc";
                        }
                        return null;
                    }
                } );
            }
            catch( Throwable t2 )
            {
                // ignore any error
            }

        }

        // Returned with or without a prefix mapper attached.
        return m;
    }

}
