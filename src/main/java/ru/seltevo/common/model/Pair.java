/*
 * Mutable, serializable pair of two values of any types, equal when both parts are equal.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

/**
 * Two values.
 */
public class Pair<K, V>
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private K first;
	private V second;

	public Pair()
	{}

	public Pair( K first, V second )
	{
		this.first = first;
		this.second = second;
	}

	public K getFirst()
	{
		return first;
	}

	public void setFirst( K first )
	{
		this.first = first;
	}

	public V getSecond()
	{
		return second;
	}

	public void setSecond( V second )
	{
		this.second = second;
	}

	@Override
	public int hashCode()
	{
		// Weights the first hash by 31, so with Integer parts (1, 2) hashes to 33 and (2, 1) to
		// 63.
		return 31 * ( first == null ? 0 : first.hashCode() ) + ( second == null ? 0 : second.hashCode() );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		// Any Pair matches whatever its type arguments are; only the parts decide.
		if( !( obj instanceof Pair ) )
		{
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>)obj;
		return ( first == null ? other.first == null : first.equals( other.first ) )
			&& ( second == null ? other.second == null : second.equals( other.second ) );
	}

	@Override
	public String toString()
	{
		// Null parts print as null, as in "(1, null)".
		return "(" + first + ", " + second + ")";
	}
}
