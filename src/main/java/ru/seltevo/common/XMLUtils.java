package ru.seltevo.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM, XPath and StAX helpers. Parse errors are logged and give null.
 */
public final class XMLUtils
{
	private static final Logger log = Logger.getLogger( XMLUtils.class );

	/**
	 * Splits paths at '/'.
	 */
	public static final Pattern slashPattern = Pattern.compile( "/" );

	/**
	 * Builders are taken from these factories per thread, because a DocumentBuilder must not be
	 * used by two threads at once.
	 */
	private static final DocumentBuilderFactory factory = newFactory( false );
	private static final DocumentBuilderFactory validatingFactory = newFactory( true );

	/**
	 * One builder per thread, reused across parses and reset before each reuse.
	 */
	private static final ThreadLocal<DocumentBuilder> builders = new ThreadLocal<DocumentBuilder>();
	private static final ThreadLocal<XPath> xpaths = new ThreadLocal<XPath>();

	/**
	 * Parse errors end the parse with their exception instead of being printed; warnings are
	 * ignored.
	 */
	private static final ErrorHandler ERROR_HANDLER = new ErrorHandler()
	{
		@Override
		public void warning( SAXParseException exception )
		{}

		@Override
		public void error( SAXParseException exception )
			throws SAXException
		{
			// Recoverable errors, such as DTD validity violations, are made fatal here, so a
			// validating parse of an invalid document ends in parseDocument returning null.
			throw exception;
		}

		@Override
		public void fatalError( SAXParseException exception )
			throws SAXException
		{
			throw exception;
		}
	};

	private XMLUtils()
	{}

	private static DocumentBuilderFactory newFactory( boolean validating )
	{
		DocumentBuilderFactory result = DocumentBuilderFactory.newInstance();
		result.setValidating( validating );
		// Without namespaces, tag names are compared as written, prefix included, e.g. "ns:item".
		result.setNamespaceAware( false );
		if( !validating )
		{
			try
			{
				// Parser-specific feature; a parser that does not know it throws, and the catch
				// leaves the factory at its default DTD handling.
				result.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			}
			catch( ParserConfigurationException e )
			{}
		}
		return result;
	}

	private static DocumentBuilder getBuilder()
		throws ParserConfigurationException
	{
		DocumentBuilder result = builders.get();
		if( result == null )
		{
			builders.set( result = factory.newDocumentBuilder() );
		}
		else
		{
			result.reset();
		}
		// Set on every call, since reset() returns the builder to its newly created state without
		// this handler.
		result.setErrorHandler( ERROR_HANDLER );
		return result;
	}

	private static XPath getXPath()
	{
		XPath result = xpaths.get();
		if( result == null )
		{
			// Kept per thread like the builders, since an XPath object must not be shared between
			// threads.
			xpaths.set( result = XPathFactory.newInstance().newXPath() );
		}
		return result;
	}

	/*
	 * ================= Documents =================
	 */

	/**
	 * New empty document.
	 */
	public static Document newDocument()
	{
		try
		{
			return getBuilder().newDocument();
		}
		catch( ParserConfigurationException e )
		{
			// Thrown unchecked so callers need not handle it.
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Parses the text; null on error.
	 */
	public static Document parseDoc( String text )
	{
		if( text == null )
		{
			return null;
		}
		return parseDocument( new InputSource( new StringReader( text ) ) );
	}

	public static Document parseDocument( InputSource source )
	{
		return parseDocument( source, false );
	}

	/**
	 * Parses the source, validating it against its DTD when asked; null on error.
	 */
	public static Document parseDocument( InputSource source, boolean validating )
	{
		if( source == null )
		{
			return null;
		}
		try
		{
			DocumentBuilder builder = getBuilder();
			if( validating )
			{
				// A validating builder is made anew for each call rather than kept per thread.
				builder = validatingFactory.newDocumentBuilder();
				builder.setErrorHandler( ERROR_HANDLER );
			}
			return builder.parse( source );
		}
		catch( Exception e )
		{
			// IO errors and the parse errors raised by ERROR_HANDLER all end here as null.
			log.error( "Error parsing XML: " + e.getMessage(), e );
			return null;
		}
	}

	public static Document parseDocument( InputStream is )
	{
		if( is == null )
		{
			return null;
		}
		return parseDocument( new InputSource( is ) );
	}

	/**
	 * Parses the source with SAX into the handler; errors are logged.
	 */
	public static void parseDocument( InputSource source, DefaultHandler handler )
	{
		try
		{
			// A new default parser each time. After a failure the handler may already hold events
			// for the part read, and the caller learns of the failure only through the log.
			SAXParserFactory.newInstance().newSAXParser().parse( source, handler );
		}
		catch( Exception e )
		{
			log.error( "Error parsing XML: " + e.getMessage(), e );
		}
	}

	/*
	 * ================= Building =================
	 */

	/**
	 * New element appended to the parent (a document or an element).
	 */
	public static Element createElement( Node parent, String name )
	{
		// The instanceof test is needed because a Document's own getOwnerDocument() returns null.
		Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
		Element result = doc.createElement( name );
		parent.appendChild( result );
		return result;
	}

	/**
	 * Text node appended to the element; null text adds nothing.
	 */
	public static void createTextNode( Element element, String text )
	{
		if( text != null )
		{
			element.appendChild( element.getOwnerDocument().createTextNode( text ) );
		}
	}

	/**
	 * Element "name" under parent with one "item" child per bean; each listed bean property
	 * becomes an attribute.
	 */
	public static <T> void createListElement( Element parent, String name, Collection<? extends T> list, Class<T> clazz,
		String[] properties )
	{
		createListElement( parent, name, "item", list, clazz, properties );
	}

	/**
	 * Element "name" under parent with one itemName child per bean; each listed bean property (read
	 * through getX/isX) becomes an attribute, null values are left out.
	 */
	public static <T> void createListElement( Element parent, String name, String itemName, Collection<? extends T> list,
		Class<T> clazz, String[] properties )
	{
		Element listElement = createElement( parent, name );
		// The list element is still added, empty, when the list is null.
		if( list == null )
		{
			return;
		}
		// Getters are looked up once per call, not per item. properties must be non-null when the
		// list is.
		Method[] getters = new Method[properties.length];
		for( int i = 0; i < properties.length; i++ )
		{
			getters[i] = findGetter( clazz, properties[i] );
		}
		for( T item : list )
		{
			Element itemElement = createElement( listElement, itemName );
			for( int i = 0; i < properties.length; i++ )
			{
				// A null item or a property without a getter still gets its item element, so the
				// item count always equals the list size.
				if( getters[i] == null || item == null )
				{
					continue;
				}
				try
				{
					Object value = getters[i].invoke( item );
					if( value != null )
					{
						itemElement.setAttribute( properties[i], String.valueOf( value ) );
					}
				}
				catch( Exception e )
				{
					// A failing getter loses only that one attribute.
					log.error( "Error reading " + properties[i] + " of " + clazz.getName() + ": " + e.getMessage(), e );
				}
			}
		}
	}

	private static Method findGetter( Class<?> clazz, String property )
	{
		// An empty property name throws here. For "active", getActive is tried before isActive.
		String suffix = Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
		for( String prefix : new String[] { "get", "is" } )
		{
			try
			{
				Method m = clazz.getMethod( prefix + suffix );
				// Lets a public getter declared on a non-public class still be invoked.
				m.setAccessible( true );
				return m;
			}
			catch( Exception e )
			{}
		}
		log.error( "No getter for " + property + " in " + clazz.getName() );
		return null;
	}

	/*
	 * ================= Reading =================
	 */

	/**
	 * The attribute's value; null when it is missing.
	 */
	public static String getAttribute( Element element, String name )
	{
		return getAttribute( element, name, null );
	}

	public static String getAttribute( Element element, String name, String def )
	{
		// The check is needed because DOM getAttribute returns "" for a missing attribute, which
		// would hide def.
		if( element == null || !element.hasAttribute( name ) )
		{
			return def;
		}
		return element.getAttribute( name );
	}

	/**
	 * First element of the document with the tag name; null if none.
	 */
	public static Element getElement( Document doc, String tagName )
	{
		NodeList list = doc.getElementsByTagName( tagName );
		// First in document order.
		return list.getLength() > 0 ? (Element)list.item( 0 ) : null;
	}

	/**
	 * As getElement.
	 */
	public static Element getNode( Document doc, String tagName )
	{
		return getElement( doc, tagName );
	}

	/**
	 * The element nodes of the list.
	 */
	public static List<Element> elements( final NodeList nodes )
	{
		// Text, comment and other non-element nodes are dropped, so the result can be shorter than
		// the capacity.
		List<Element> result = new ArrayList<Element>( nodes.getLength() );
		for( int i = 0, n = nodes.getLength(); i < n; i++ )
		{
			Node node = nodes.item( i );
			if( node.getNodeType() == Node.ELEMENT_NODE )
			{
				result.add( (Element)node );
			}
		}
		return result;
	}

	/*
	 * ================= XPath =================
	 */

	/**
	 * Node of the XPath expression; null when none or on a bad expression.
	 */
	public static Node selectNode( Node node, String expression )
	{
		try
		{
			return (Node)getXPath().evaluate( expression, node, XPathConstants.NODE );
		}
		catch( XPathExpressionException e )
		{
			log.error( "XPath " + expression + ": " + e.getMessage(), e );
			return null;
		}
	}

	/**
	 * First element of the XPath expression; null when none.
	 */
	public static Element selectElement( Node node, String expression )
	{
		for( Element e : selectElements( node, expression ) )
		{
			return e;
		}
		return null;
	}

	/**
	 * Elements of the XPath expression in document order.
	 */
	public static List<Element> selectElements( Node node, String expression )
	{
		try
		{
			// The whole node set is evaluated, even when selectElement wants only the first.
			// Expressions selecting attributes or text yield no elements.
			return elements( (NodeList)getXPath().evaluate( expression, node, XPathConstants.NODESET ) );
		}
		catch( XPathExpressionException e )
		{
			log.error( "XPath " + expression + ": " + e.getMessage(), e );
			// Unlike the ArrayList returned on success, this list is read-only, so add() throws
			// UnsupportedOperationException.
			return new AbstractList<Element>()
			{
				@Override
				public Element get( int index )
				{
					throw new IndexOutOfBoundsException();
				}

				@Override
				public int size()
				{
					return 0;
				}
			};
		}
	}

	/**
	 * String value of the XPath expression ("" when it selects nothing); null on a bad expression.
	 */
	public static String selectText( Node node, String expression )
	{
		try
		{
			return getXPath().evaluate( expression, node );
		}
		catch( XPathExpressionException e )
		{
			log.error( "XPath " + expression + ": " + e.getMessage(), e );
			return null;
		}
	}

	/*
	 * ================= Output =================
	 */

	/**
	 * The node as UTF-8 XML text into the writer.
	 */
	public static void serialize( Node node, Writer writer )
	{
		// The writer does the character encoding; "UTF-8" only goes into the XML declaration.
		serialize( node, new StreamResult( writer ), "UTF-8", false );
	}

	/**
	 * The node as XML in the encoding into the stream (which is not closed).
	 */
	public static void serialize( Node node, OutputStream out, String encoding )
	{
		serialize( node, new StreamResult( out ), encoding, false );
	}

	/**
	 * The node as XML in the encoding into the result, indented if asked.
	 */
	public static void serialize( Node node, Result result, String encoding, boolean indent )
	{
		try
		{
			// A new transformer per call, since a Transformer must not be shared between threads.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.METHOD, "xml" );
			transformer.setOutputProperty( OutputKeys.ENCODING, encoding != null ? encoding : "UTF-8" );
			transformer.setOutputProperty( OutputKeys.INDENT, indent ? "yes" : "no" );
			if( indent )
			{
				// Two spaces per level. A property in a foreign namespace is ignored by
				// transformers that do not know it.
				transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
			}
			transformer.transform( new DOMSource( node ), result );
		}
		catch( TransformerException e )
		{
			// The result may already hold part of the output.
			log.error( "Error serializing XML: " + e.getMessage(), e );
		}
	}

	/**
	 * XMLEventReader that counts the depth of the element it stands in: a start element read with
	 * next() goes one level down, an end element one level up.
	 */
	public static class BGXMLEventReader
		implements XMLEventReader
	{
		private final XMLEventReader reader;
		private int depth = 0;

		public BGXMLEventReader( XMLEventReader reader )
		{
			this.reader = reader;
		}

		/**
		 * Number of elements open after the events read so far.
		 */
		public int getCurrentDepth()
		{
			return depth;
		}

		private XMLEvent count( XMLEvent event )
		{
			if( event != null )
			{
				if( event.isStartElement() )
				{
					depth++;
				}
				else if( event.isEndElement() )
				{
					depth--;
				}
			}
			return event;
		}

		@Override
		public XMLEvent nextEvent()
			throws XMLStreamException
		{
			return count( reader.nextEvent() );
		}

		@Override
		public XMLEvent next()
		{
			try
			{
				return nextEvent();
			}
			catch( XMLStreamException e )
			{
				// Iterator.next() cannot throw checked exceptions.
				throw new IllegalStateException( e );
			}
		}

		@Override
		public boolean hasNext()
		{
			return reader.hasNext();
		}

		@Override
		public XMLEvent peek()
			throws XMLStreamException
		{
			// A peeked event is counted only when it is later read with nextEvent(), next() or
			// nextTag().
			return reader.peek();
		}

		@Override
		public String getElementText()
			throws XMLStreamException
		{
			// reads up to and including the end element
			String result = reader.getElementText();
			// getElementText() is only valid just after a start element, so the level that start
			// opened is closed here by hand.
			depth--;
			return result;
		}

		@Override
		public XMLEvent nextTag()
			throws XMLStreamException
		{
			return count( reader.nextTag() );
		}

		@Override
		public Object getProperty( String name )
		{
			return reader.getProperty( name );
		}

		@Override
		public void close()
			throws XMLStreamException
		{
			reader.close();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
