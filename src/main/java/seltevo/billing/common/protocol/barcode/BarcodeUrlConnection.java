package seltevo.billing.common.protocol.barcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeImageHandler;
import net.sourceforge.barbecue.linear.code128.Code128Barcode;

/**
 *
 * Класс, обслуживающий соединения с адресами "barcode:".
 * Последняя часть пути адреса имеет вид:
 *	<codeType>|<code>
 *	-----------
 *		<codeType> - тип кода:
 *			"128a" - Code128 (набор A);
 *
 *		<code> - код
 *			при указании в коде <SOH> - вставляет символ (\001)
 *
 * Результат отдаётся как изображение GIF.
 *
 */
public class BarcodeUrlConnection extends URLConnection
{
	private InputStream inputStream;

	/**
	 * The image is built once here, and connect does nothing. For a path ending in "/128a|12345",
	 * the type is "128a" and the code is "12345".
	 */
	public BarcodeUrlConnection( URL url )
	{
		super( url );

		String path = url.getPath();
		int pos = path.lastIndexOf( '/' );

		String code = path.substring( pos+1 );

		try
		{
			// Without '|' the index is -1 and substring throws. The exception is printed and
			// inputStream stays null.
			pos = code.indexOf( '|' );
			String codeType = code.substring( 0, pos );
			code = code.substring( pos + 1 );

			// вставка спец-параметра
			code = code.replace( "<SOH>", String.valueOf('\001') );

			Barcode barcode = null;

			// Only "128a" is handled; any other type leaves barcode null.
			if( codeType.equals("128a") )
			{
				barcode = new Code128Barcode( code, 0 );
				// Draw bars only, with no text below them.
				barcode.setDrawingText( false );
				barcode.updateUI();
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
			BufferedImage image = BarcodeImageHandler.getImage(barcode);
			ImageIO.write(image, "gif", bos);

			inputStream = new ByteArrayInputStream(bos.toByteArray());
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void connect( ) throws IOException
	{
	}

	public InputStream getInputStream( )
		throws IOException
	{
		return inputStream;
	}

	public String getContentType( )
	{
		return "image/gif";
	}
}
