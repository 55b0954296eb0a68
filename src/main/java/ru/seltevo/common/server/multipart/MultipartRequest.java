package ru.seltevo.common.server.multipart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Parsed multipart/form-data request (RFC 7578): the fields as parameters (in the request's
 * character encoding, UTF-8 by default) and the files saved into a directory under their own names
 * (a number is added when a file of that name exists). Parameters of the query string are kept
 * too.
 */
public class MultipartRequest
{
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

	private final Map<String, UploadedFile> files = new LinkedHashMap<String, UploadedFile>();

	private final File saveDirectory;

	private static class UploadedFile
	{
		final String fileSystemName;
		final String contentType;
		final File file;

		UploadedFile( String fileSystemName, String contentType, File file )
		{
			this.fileSystemName = fileSystemName;
			this.contentType = contentType;
			this.file = file;
		}
	}

	public MultipartRequest( HttpServletRequest request, String saveDirectory )
		throws IOException
	{
		if( saveDirectory == null )
		{
			throw new IllegalArgumentException( "saveDirectory is null" );
		}
		this.saveDirectory = new File( saveDirectory );
		if( !this.saveDirectory.isDirectory() && !this.saveDirectory.mkdirs() )
		{
			throw new IOException( "Not a directory: " + saveDirectory );
		}

		String type = request.getContentType();
		if( type == null || !type.toLowerCase().startsWith( "multipart/form-data" ) )
		{
			throw new IOException( "Content type is not multipart/form-data: " + type );
		}
		String boundary = getHeaderParameter( type, "boundary" );
		if( boundary == null || boundary.length() == 0 )
		{
			throw new IOException( "No boundary in " + type );
		}

		String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";

		// parameters of the query string
		if( request.getQueryString() != null )
		{
			for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() )
			{
				for( String value : e.getValue() )
				{
					addParameter( e.getKey(), value );
				}
			}
		}

		int length = request.getContentLength();
		InputStream in = new BufferedInputStream( length >= 0 ? new LimitedServletInputStream( request.getInputStream(), length )
			: request.getInputStream(), 8192 );
		parse( in, boundary, encoding );
	}

	private void addParameter( String name, String value )
	{
		List<String> values = parameters.get( name );
		if( values == null )
		{
			parameters.put( name, values = new ArrayList<String>( 1 ) );
		}
		values.add( value );
	}

	private void parse( InputStream in, String boundary, String encoding )
		throws IOException
	{
		byte[] delimiter = ( "\r\n--" + boundary ).getBytes( StandardCharsets.ISO_8859_1 );
		int[] failure = failure( delimiter );

		// the first boundary has no CRLF before it
		byte[] first = ( "--" + boundary ).getBytes( StandardCharsets.ISO_8859_1 );
		if( !skipTo( in, first, failure( first ) ) )
		{
			return;
		}
		for( ;; )
		{
			// after a boundary: "--" ends the body, CRLF starts a part
			int c1 = in.read();
			int c2 = in.read();
			if( c1 == '-' && c2 == '-' || c1 < 0 || c2 < 0 )
			{
				return;
			}
			while( !( c1 == '\r' && c2 == '\n' ) )
			{
				// transport padding after the boundary
				c1 = c2;
				c2 = in.read();
				if( c2 < 0 )
				{
					return;
				}
			}

			String disposition = null;
			String contentType = null;
			String line;
			while( ( line = readLine( in, encoding ) ) != null && line.length() > 0 )
			{
				int colon = line.indexOf( ':' );
				if( colon <= 0 )
				{
					continue;
				}
				String header = line.substring( 0, colon ).trim();
				String value = line.substring( colon + 1 ).trim();
				if( "content-disposition".equalsIgnoreCase( header ) )
				{
					disposition = value;
				}
				else if( "content-type".equalsIgnoreCase( header ) )
				{
					contentType = value;
				}
			}
			if( line == null )
			{
				return;
			}

			String name = disposition != null ? getHeaderParameter( disposition, "name" ) : null;
			String fileName = disposition != null ? getHeaderParameter( disposition, "filename" ) : null;

			boolean complete;
			if( fileName == null )
			{
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				complete = copyTo( in, value, delimiter, failure );
				if( name != null )
				{
					addParameter( name, new String( value.toByteArray(), encoding ) );
				}
			}
			else
			{
				fileName = baseName( fileName );
				if( fileName.length() == 0 )
				{
					// no file chosen
					complete = copyTo( in, null, delimiter, failure );
					if( name != null && !files.containsKey( name ) )
					{
						files.put( name, new UploadedFile( null, contentType, null ) );
					}
				}
				else
				{
					File file = newFile( fileName );
					OutputStream out = new BufferedOutputStream( new FileOutputStream( file ), 8192 );
					try
					{
						complete = copyTo( in, out, delimiter, failure );
					}
					finally
					{
						out.close();
					}
					if( name != null )
					{
						files.put( name, new UploadedFile( file.getName(), contentType != null ? contentType
							: "application/octet-stream", file ) );
					}
				}
			}
			if( !complete )
			{
				return;
			}
		}
	}

	/**
	 * Last part of the path a browser may send as the file name.
	 */
	private static String baseName( String fileName )
	{
		int slash = Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) );
		String result = slash >= 0 ? fileName.substring( slash + 1 ) : fileName;
		return result.replace( "\u0000", "" ).trim();
	}

	/**
	 * New file of the name in the save directory; "name_1.ext", "name_2.ext"... when taken.
	 */
	private File newFile( String fileName )
		throws IOException
	{
		File file = new File( saveDirectory, fileName );
		if( file.createNewFile() )
		{
			return file;
		}
		int dot = fileName.lastIndexOf( '.' );
		String base = dot > 0 ? fileName.substring( 0, dot ) : fileName;
		String ext = dot > 0 ? fileName.substring( dot ) : "";
		for( int i = 1;; i++ )
		{
			file = new File( saveDirectory, base + "_" + i + ext );
			if( file.createNewFile() )
			{
				return file;
			}
		}
	}

	/**
	 * Line up to CRLF (or LF), decoded; null at the end of the stream.
	 */
	private static String readLine( InputStream in, String encoding )
		throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream( 128 );
		int c;
		while( ( c = in.read() ) >= 0 )
		{
			if( c == '\n' )
			{
				byte[] bytes = line.toByteArray();
				int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
				return new String( bytes, 0, n, encoding );
			}
			line.write( c );
		}
		return line.size() > 0 ? new String( line.toByteArray(), encoding ) : null;
	}

	/**
	 * KMP failure table of the pattern.
	 */
	private static int[] failure( byte[] pattern )
	{
		int[] result = new int[pattern.length];
		for( int i = 1, k = 0; i < pattern.length; i++ )
		{
			while( k > 0 && pattern[i] != pattern[k] )
			{
				k = result[k - 1];
			}
			if( pattern[i] == pattern[k] )
			{
				k++;
			}
			result[i] = k;
		}
		return result;
	}

	private static boolean skipTo( InputStream in, byte[] pattern, int[] failure )
		throws IOException
	{
		return copyTo( in, null, pattern, failure );
	}

	/**
	 * Copies the stream into out (null: skips) up to the pattern, which is read but not copied.
	 * False when the stream ends first.
	 */
	private static boolean copyTo( InputStream in, OutputStream out, byte[] pattern, int[] failure )
		throws IOException
	{
		int matched = 0;
		int c;
		while( ( c = in.read() ) >= 0 )
		{
			byte b = (byte)c;
			while( matched > 0 && pattern[matched] != b )
			{
				int next = failure[matched - 1];
				// the bytes that no longer can start the pattern are data
				if( out != null )
				{
					out.write( pattern, 0, matched - next );
				}
				matched = next;
			}
			if( pattern[matched] == b )
			{
				matched++;
				if( matched == pattern.length )
				{
					return true;
				}
			}
			else if( out != null )
			{
				out.write( b );
			}
		}
		if( out != null && matched > 0 )
		{
			out.write( pattern, 0, matched );
		}
		return false;
	}

	/**
	 * Value of a parameter of a header ("form-data; name=\"a\"; filename=\"b\""), unquoted; null
	 * if missing.
	 */
	private static String getHeaderParameter( String header, String parameter )
	{
		String lower = header.toLowerCase();
		int from = 0;
		for( ;; )
		{
			int i = lower.indexOf( parameter + "=", from );
			if( i < 0 )
			{
				return null;
			}
			// must be a whole parameter name
			if( i > 0 && Character.isLetterOrDigit( lower.charAt( i - 1 ) ) || i > 0 && lower.charAt( i - 1 ) == '*' )
			{
				from = i + 1;
				continue;
			}
			int start = i + parameter.length() + 1;
			if( start < header.length() && header.charAt( start ) == '"' )
			{
				StringBuilder sb = new StringBuilder();
				for( int j = start + 1; j < header.length(); j++ )
				{
					char c = header.charAt( j );
					if( c == '"' )
					{
						break;
					}
					// browsers do not escape backslashes of Windows paths; only \" is an escape
					if( c == '\\' && j + 1 < header.length() && header.charAt( j + 1 ) == '"' )
					{
						c = '"';
						j++;
					}
					sb.append( c );
				}
				return sb.toString();
			}
			int end = header.indexOf( ';', start );
			return ( end < 0 ? header.substring( start ) : header.substring( start, end ) ).trim();
		}
	}

	// ---- access

	/**
	 * First value of the parameter; null if none.
	 */
	public String getParameter( String name )
	{
		List<String> values = parameters.get( name );
		return values != null && values.size() > 0 ? values.get( 0 ) : null;
	}

	public String[] getParameterValues( String name )
	{
		List<String> values = parameters.get( name );
		return values != null ? values.toArray( new String[values.size()] ) : null;
	}

	public Set<String> getParameterNames()
	{
		return Collections.unmodifiableSet( parameters.keySet() );
	}

	/**
	 * Names of the file fields.
	 */
	public Set<String> getFileNames()
	{
		return Collections.unmodifiableSet( files.keySet() );
	}

	/**
	 * Name the file of the field was saved under; null if no file was sent.
	 */
	public String getFileSystemName( String name )
	{
		UploadedFile file = files.get( name );
		return file != null ? file.fileSystemName : null;
	}

	public String getFileContentType( String name )
	{
		UploadedFile file = files.get( name );
		return file != null ? file.contentType : null;
	}

	/**
	 * Saved file of the field; null if no file was sent.
	 */
	public File getFile( String name )
	{
		UploadedFile file = files.get( name );
		return file != null ? file.file : null;
	}
}
