/*
 * Sends a Request to the executer URL as a UTF-8 form POST and parses the reply body into a DOM
 * document, whatever the HTTP status. Callers call setUser and setTimeout before postData, then
 * read getDocument.
 */
package seltevo.billing.module.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Передача запроса серверу биллинга по HTTP(S): POST параметров запроса и учетной записи
 * (user, pswd) на адрес executer, ответ - XML документ.
 */
public class TransferData
{
	private final URL url;
	private String user;
	private String pswd;

	/**
	 * In milliseconds, used for both the connect and the read timeout; 60000 is one minute.
	 */
	private int timeout = 60000;

	private Document document;

	public TransferData( URL url )
	{
		this.url = url;
	}

	public void setUser( String user, String pswd )
	{
		this.user = user;
		this.pswd = pswd;
	}

	public void setTimeout( int timeout )
	{
		this.timeout = timeout;
	}

	public void postData( Request request )
		throws Exception
	{
		// Cleared first, so a post that throws leaves getDocument returning null rather than the
		// previous reply.
		document = null;

		// The credentials go into the caller's Request map, so that Request still holds user and
		// pswd after the call.
		if( user != null )
		{
			request.setAttribute( "user", user );
			request.setAttribute( "pswd", pswd );
		}
		byte[] body = request.getUrlEncoded().getBytes( "UTF-8" );

		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		try
		{
			con.setConnectTimeout( timeout );
			con.setReadTimeout( timeout );
			con.setDoOutput( true );
			con.setRequestMethod( "POST" );
			con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
			con.setFixedLengthStreamingMode( body.length );
			OutputStream os = con.getOutputStream();
			os.write( body );
			os.close();

			// Status 400 and above reads the error stream, so an error reply is still parsed as
			// XML. A body that is not XML makes parse throw.
			InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if( is != null )
			{
				byte[] buf = new byte[8192];
				int n;
				while( (n = is.read( buf )) > 0 )
				{
					bos.write( buf, 0, n );
				}
				is.close();
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( false );
			document = factory.newDocumentBuilder().parse( new ByteArrayInputStream( bos.toByteArray() ) );
		}
		finally
		{
			con.disconnect();
		}
	}

	public Document getDocument()
	{
		return document;
	}
}
