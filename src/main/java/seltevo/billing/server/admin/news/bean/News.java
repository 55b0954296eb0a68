/*
 * Holds one news record and renders it lazily into a standalone XML document. The document has an
 * item element with id, date and title. Its body is either the parsed text, when the text is
 * well-formed XML, or one div per text line. NewsManager fills the fields from the news table, and
 * compareTo orders items by date.
 */
package seltevo.billing.server.admin.news.bean;

import seltevo.billing.common.TimeUtils;

import java.io.StringReader;
import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.common.XMLUtils;

public class News implements Comparable<News>
{

	private int id = -1;
	private long group = 0;
	private Date date = null;
	private String title = null;
	private String text = null;
	/**
	 * Built on the first getDocument call and never rebuilt, so setters called afterwards do not
	 * change the returned document.
	 */
	private Document doc = null;

	public News( )
	{
	}

	//getters& setters
	
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}

	public long getGroup()
	{
		return group;
	}
	public void setGroup(long group)
	{
		this.group = group;
	}

	public Date getDate()
	{
		return date;
	}
	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getText()
	{
		return text;
	}
	public void setText(String text)
	{
		this.text = text;
	}

	public Document getDocument( )
	{

		if (doc == null)
		{

			doc = XMLUtils.newDocument( );
			Element item = doc.createElement("item");
			item.setAttribute( "id", String.valueOf(id) );
			item.setAttribute( "date", TimeUtils.format( date, "dd.MM.yyyy" ) );
			item.setAttribute( "title", title );

			// The text is first tried as XML with CR and LF replaced by spaces; a null result
			// sends it down the plain-text path.
			Document newsDoc = XMLUtils.parseDocument(new InputSource( new StringReader(text.replaceAll("[\r\n]", " ")) ), false);
			if( newsDoc == null )
			{
				// plain text: one div per line
				StringTokenizer st = new StringTokenizer( text, "\r\n" );
				while( st.hasMoreTokens() )
				{
					Element div = doc.createElement("div");
					div.appendChild( doc.createTextNode( st.nextToken() ) );
					item.appendChild(div);
				}
			}
			else
			{
				// valid doc
				Node node = doc.importNode( newsDoc.getDocumentElement(), true );
				item.appendChild( node );
			}

			doc.appendChild(item);

		}

		return doc;
		
	}//public Document getDocument( )

	public int compareTo( News news )
	{
		// Orders by date ascending; equal dates compare as 0.
		return this.date.compareTo( news.getDate( ) );
	}

}//public class News
