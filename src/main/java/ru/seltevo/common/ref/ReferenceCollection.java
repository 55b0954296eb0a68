package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Read view of the referents of a collection of references; cleared references are skipped.
 */
public class ReferenceCollection<V>
	extends AbstractCollection<V>
{
	private final Collection<Reference<V>> references;

	public ReferenceCollection( Collection<Reference<V>> references )
	{
		// Used as given, not copied; changes to the collection show in this view.
		this.references = references;
	}

	@Override
	public Iterator<V> iterator()
	{
		return new ReferenceIterator<V>( references.iterator() );
	}

	/**
	 * Number of referents still alive.
	 */
	@Override
	public int size()
	{
		int result = 0;
		// Counts by iterating, so each call walks every reference, and the result can drop between
		// calls as references are cleared.
		for( Iterator<V> it = iterator(); it.hasNext(); it.next() )
		{
			result++;
		}
		return result;
	}
}
