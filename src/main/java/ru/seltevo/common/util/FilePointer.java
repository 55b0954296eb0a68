package ru.seltevo.common.util;

/**
 * Offset in a file.
 */
public class FilePointer
{
	/**
	 * Mutable end offset; FileBackedLIFOQueue keeps one per record.
	 */
	public long value;

	public FilePointer( long value )
	{
		this.value = value;
	}
}
