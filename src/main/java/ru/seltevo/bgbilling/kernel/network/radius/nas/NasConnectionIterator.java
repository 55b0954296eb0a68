/*
 * Walks the connections of every NAS in a NasList as one flat sequence, moving to the next NAS's
 * connection map once the current one is used up. Each element is fetched one step ahead, so
 * hasNext() only tests whether one is pending.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.util.Iterator;

class NasConnectionIterator
	implements Iterator
{
	private final Iterator nasIterator;

	private Iterator nasConnections;
	private NasConnection next;

	final NasList nasList;

	@SuppressWarnings( { "rawtypes", "unchecked" } )
	NasConnectionIterator( NasList list )
	{
		this.nasList = list;

		nasIterator = list.nasID.values().iterator();
		nasConnections = nasIterator.hasNext() ? ( (Nas)nasIterator.next() ).connections.values().iterator() : null;

		advance();
	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private void advance()
	{
		while( nasConnections != null )
		{
			if( nasConnections.hasNext() )
			{
				next = (NasConnection)nasConnections.next();
				break;
			}
			else
			{
				// Clearing next here means that if no later NAS has a connection, the loop ends
				// with nothing pending.
				next = null;
				nasConnections = nasIterator.hasNext() ? ( (Nas)nasIterator.next() ).connections.values().iterator() : null;
			}
		}
	}

	public boolean hasNext()
	{
		if( next != null )
			return true;
		else
			return false;
	}

	public NasConnection next()
	{
		NasConnection next = this.next;
		advance();
		return next;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
