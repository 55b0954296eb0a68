/*
 * Answers XPath namespace queries from the DOM namespace declarations in scope at one node. A
 * Document is swapped for its root element when the resolver is built, so every lookup runs on an
 * element. getPrefixes is built on getPrefix and so yields at most one prefix.
 */
package ru.seltevo.common.xml;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Namespace context of XPath expressions: prefixes are resolved as declared in scope of the node
 * (for a document, of its root element).
 */
public class NodeNamespaceResolver
	implements NamespaceContext
{
	private final Node node;

	public NodeNamespaceResolver( Node node )
	{
		this.node = node instanceof Document ? ( (Document)node ).getDocumentElement() : node;
	}

	@Override
	public String getNamespaceURI( String prefix )
	{
		if( prefix == null )
		{
			throw new IllegalArgumentException( "prefix is null" );
		}
		if( XMLConstants.XML_NS_PREFIX.equals( prefix ) )
		{
			return XMLConstants.XML_NS_URI;
		}
		if( XMLConstants.XMLNS_ATTRIBUTE.equals( prefix ) )
		{
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		// DOM lookups take null for the default namespace, so the default prefix is turned into
		// null first.
		String result = node.lookupNamespaceURI( XMLConstants.DEFAULT_NS_PREFIX.equals( prefix ) ? null : prefix );
		// An unbound prefix gives NULL_NS_URI rather than null, as NamespaceContext requires.
		return result != null ? result : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix( String namespaceURI )
	{
		if( namespaceURI == null )
		{
			throw new IllegalArgumentException( "namespaceURI is null" );
		}
		// This check comes first because DOM lookupPrefix does not report the default namespace.
		if( node.isDefaultNamespace( namespaceURI ) )
		{
			return XMLConstants.DEFAULT_NS_PREFIX;
		}
		return node.lookupPrefix( namespaceURI );
	}

	@Override
	public Iterator<String> getPrefixes( String namespaceURI )
	{
		String prefix = getPrefix( namespaceURI );
		return prefix != null ? Collections.singletonList( prefix ).iterator() : Collections.<String>emptyIterator();
	}
}
