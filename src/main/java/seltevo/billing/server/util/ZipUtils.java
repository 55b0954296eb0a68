package seltevo.billing.server.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Чтение записей zip-архива из потока.
 */
public class ZipUtils
{
	private final InputStream in;

	public ZipUtils( InputStream in )
	{
		this.in = in;
	}

	/**
	 * Содержимое записи name (null - первой записи архива) или null, если её нет. Поток
	 * архива закрывается.
	 */
	public byte[] getEntry( String name )
		throws IOException
	{
		// The archive stream is closed on every path, so a second getEntry on the same instance
		// can not read it again.
		try( ZipInputStream zis = new ZipInputStream( in ) )
		{
			ZipEntry entry;
			while( (entry = zis.getNextEntry()) != null )
			{
				if( name == null || name.equals( entry.getName() ) )
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Copies only up to the end of the current entry; the whole entry is held in
					// memory.
					zis.transferTo( out );
					return out.toByteArray();
				}
			}
		}
		return null;
	}
}
