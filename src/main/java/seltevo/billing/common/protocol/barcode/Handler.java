/*
 * Opens connections for barcode URLs; each call returns a new BarcodeUrlConnection, which renders
 * the GIF image while it is being constructed.
 */
package seltevo.billing.common.protocol.barcode;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
	public Handler( )
	{
	}

	public URLConnection openConnection( URL u )
		throws IOException
	{
		return new BarcodeUrlConnection( u );
	}
    
}
