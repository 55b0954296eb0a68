/*
 * Checks the barcode: URL scheme. The static block names the handler package before any URL in the
 * class is built, so the scheme can be resolved. A 128a code yields a GIF that ImageIO can read,
 * while an ean13 code or a path without a "|" type separator yields a null input stream.
 */
package seltevo.billing.common.protocol.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * With java.protocol.handler.pkgs=seltevo.billing.common.protocol (as the server sets it) a URL
 * "barcode:..../128a|&lt;code&gt;" gives a Code128A GIF; another code type gives no image.
 */
public class BarcodeTest
{
	static
	{
		// The JVM consults this property when it looks for a handler for an unfamiliar scheme.
		// Without it, new URL with "barcode:" would throw MalformedURLException.
		System.setProperty( "java.protocol.handler.pkgs", "seltevo.billing.common.protocol" );
	}

	@Test
	public void code128aGif()
		throws Exception
	{
		URLConnection c = new URL( "barcode://localhost/bill/128a|ABC123" ).openConnection();
		assertEquals( "image/gif", c.getContentType() );
		InputStream in = c.getInputStream();
		assertNotNull( in );
		BufferedImage image = ImageIO.read( in );
		// A width above 50 pixels shows that a real barcode image came back, not an empty one.
		assertTrue( image.getWidth() > 50 && image.getHeight() > 0 );
	}

	@Test
	public void unknownTypeGivesNoImage()
		throws Exception
	{
		// Both an unsupported code type and a path with no "|" give null rather than throwing.
		assertNull( new URL( "barcode://localhost/bill/ean13|4600000000000" ).openConnection().getInputStream() );
		assertNull( new URL( "barcode://localhost/bill/ABC123" ).openConnection().getInputStream() );
	}
}
