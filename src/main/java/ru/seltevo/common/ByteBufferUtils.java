/*
 * Reads and writes unsigned values on ByteBuffers by masking each value to the field width before
 * the signed get or put.
 */
package ru.seltevo.common;

import java.nio.ByteBuffer;

/**
 * Unsigned get/put on ByteBuffers.
 */
public final class ByteBufferUtils
{
	private ByteBufferUtils()
	{}

	public static void putUnsignedByte( ByteBuffer bb, int value )
	{
		bb.put( (byte)( value & 0xFF ) );
	}

	public static void putUnsignedByte( ByteBuffer bb, int position, int value )
	{
		bb.put( position, (byte)( value & 0xFF ) );
	}

	public static int getUnsignedShort( ByteBuffer bb )
	{
		// Masking undoes sign extension: the stored bytes FF FF read as -1 and come back as 65535.
		return bb.getShort() & 0xFFFF;
	}

	public static void putUnsignedShort( ByteBuffer bb, int value )
	{
		bb.putShort( (short)( value & 0xFFFF ) );
	}

	public static void putUnsignedShort( ByteBuffer bb, int position, int value )
	{
		bb.putShort( position, (short)( value & 0xFFFF ) );
	}

	public static void putUnsignedInt( ByteBuffer bb, long value )
	{
		// Only the low 32 bits are kept, so 4294967296 is written as zero.
		bb.putInt( (int)( value & 0xFFFFFFFFL ) );
	}
}
