package seltevo.billing.server.installer.library;

import java.io.Serializable;

/**
 * A jar of lib/app: file name, size in bytes and MD5 digest (hex). Two infos are equal when all
 * three match, which tells a client whether its copy of the jar is current.
 */
public class LibraryInfo
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private long size;
	private String digest;

	public LibraryInfo()
	{
	}

	public LibraryInfo( String name, long size, String digest )
	{
		this.name = name;
		this.size = size;
		this.digest = digest;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize( long size )
	{
		this.size = size;
	}

	public String getDigest()
	{
		return digest;
	}

	public void setDigest( String digest )
	{
		this.digest = digest;
	}

	@Override
	public int hashCode()
	{
		int result = name == null ? 0 : name.hashCode();
		// Folds the 64-bit size into an int, the same way Long.hashCode does.
		result = 31 * result + (int)( size ^ ( size >>> 32 ) );
		// Lowercased because equals compares digests ignoring case: "ABC" and "abc" must give
		// equal hash codes. The name is compared with case.
		result = 31 * result + ( digest == null ? 0 : digest.toLowerCase().hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !( obj instanceof LibraryInfo ) )
		{
			return false;
		}
		LibraryInfo other = (LibraryInfo)obj;
		return size == other.size
			&& ( name == null ? other.name == null : name.equals( other.name ) )
			&& ( digest == null ? other.digest == null : digest.equalsIgnoreCase( other.digest ) );
	}

	@Override
	public String toString()
	{
		return name + " (" + size + " bytes, md5 " + digest + ")";
	}
}
