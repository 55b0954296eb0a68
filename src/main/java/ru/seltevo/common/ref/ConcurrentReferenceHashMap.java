/*
 * Keeps each entry in a ConcurrentHashMap keyed by a Key holder (strong, weak or soft). The stored
 * value is either the value itself or a WeakValue or SoftValue that remembers its holder. Weak and
 * soft holders and values register with one ReferenceQueue, and the write paths call purge()
 * first, which drains it and removes the entries those references belong to. Lookups wrap the
 * caller's key in a StrongKey, which compares referents and so matches any holder kind. A
 * collected value unwraps to null, which reads treat as absent.
 */
package ru.seltevo.common.ref;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Concurrent map that holds its keys and/or values strongly, softly or weakly. An entry whose key
 * or value was collected reads as absent and is purged on the next write. Keys are compared with
 * equals; null keys and values are not allowed.
 */
public class ConcurrentReferenceHashMap<K, V>
	extends AbstractMap<K, V>
	implements ConcurrentMap<K, V>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How keys or values are held.
	 */
	public static enum ReferenceType
	{
		STRONG, WEAK, SOFT
	}

	/**
	 * Fixed at construction and serialized; newKey and newValue switch on them to choose the
	 * holder classes.
	 */
	private final ReferenceType keyType;
	private final ReferenceType valueType;

	/**
	 * Transient, like the queue: writeObject streams the live pairs instead, and readObject builds
	 * both anew.
	 */
	private transient ConcurrentHashMap<Key, Object> map;

	/**
	 * Shared by every weak or soft key and value of this map, so one poll loop in purge() finds
	 * both kinds.
	 */
	private transient ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	public ConcurrentReferenceHashMap( ReferenceType keyType, ReferenceType valueType )
	{
		this( 16, keyType, valueType );
	}

	public ConcurrentReferenceHashMap( int initialCapacity, ReferenceType keyType, ReferenceType valueType )
	{
		if( keyType == null || valueType == null )
		{
			throw new NullPointerException();
		}
		this.keyType = keyType;
		this.valueType = valueType;
		this.map = new ConcurrentHashMap<Key, Object>( initialCapacity );
	}

	private void writeObject( ObjectOutputStream out )
		throws IOException
	{
		out.defaultWriteObject();
		for( Map.Entry<K, V> e : entrySet() )
		{
			out.writeObject( e.getKey() );
			out.writeObject( e.getValue() );
		}
		// Null ends the pair list; it cannot be a real key because put rejects null keys.
		out.writeObject( null );
	}

	@SuppressWarnings( "unchecked" )
	private void readObject( ObjectInputStream in )
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Both fields are transient and are null after defaultReadObject, so they must exist
		// before put() runs below.
		map = new ConcurrentHashMap<Key, Object>( 16 );
		queue = new ReferenceQueue<Object>();
		Object k;
		while( ( k = in.readObject() ) != null )
		{
			// Goes through put, so each pair gets fresh holders of the restored key and value
			// types.
			put( (K)k, (V)in.readObject() );
		}
	}

	// ---- key and value holders

	/**
	 * Key holder: equal when the keys are equal; a collected key equals only its own holder.
	 */
	private interface Key
	{
		Object key();
	}

	/**
	 * Identity is tested first: a cleared holder returns a null key, so it can match only itself,
	 * which is how purge() removes it. Otherwise the keys are compared with equals from self's
	 * side, and a cleared self matches nothing else.
	 */
	private static boolean keyEquals( Key self, Object o )
	{
		if( self == o )
		{
			return true;
		}
		if( !( o instanceof Key ) )
		{
			return false;
		}
		Object k = self.key();
		return k != null && k.equals( ( (Key)o ).key() );
	}

	private static final class StrongKey
		implements Key
	{
		private final Object key;
		private final int hash;

		StrongKey( Object key )
		{
			this.key = key;
			// Same hash as the key itself, so a lookup StrongKey and a stored weak or soft holder
			// of equal keys land in one bucket.
			this.hash = key.hashCode();
		}

		@Override
		public Object key()
		{
			return key;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object o )
		{
			return keyEquals( this, o );
		}
	}

	private static final class WeakKey
		extends WeakReference<Object>
		implements Key
	{
		private final int hash;

		WeakKey( Object key, ReferenceQueue<Object> queue )
		{
			super( key, queue );
			// Cached now because the referent may be collected later; the holder then still hashes
			// to the bucket it is stored in.
			this.hash = key.hashCode();
		}

		@Override
		public Object key()
		{
			return get();
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object o )
		{
			return keyEquals( this, o );
		}
	}

	private static final class SoftKey
		extends SoftReference<Object>
		implements Key
	{
		private final int hash;

		SoftKey( Object key, ReferenceQueue<Object> queue )
		{
			super( key, queue );
			this.hash = key.hashCode();
		}

		@Override
		public Object key()
		{
			return get();
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object o )
		{
			return keyEquals( this, o );
		}
	}

	/**
	 * Value reference; knows its key holder so that it can be purged.
	 */
	private interface ValueRef
	{
		Key holder();

		Object value();
	}

	private static final class WeakValue
		extends WeakReference<Object>
		implements ValueRef
	{
		/**
		 * Lets purge() find the entry of a collected value: the value reference is what gets
		 * enqueued, but the map is keyed by the holder.
		 */
		private final Key holder;

		WeakValue( Key holder, Object value, ReferenceQueue<Object> queue )
		{
			super( value, queue );
			this.holder = holder;
		}

		@Override
		public Key holder()
		{
			return holder;
		}

		@Override
		public Object value()
		{
			return get();
		}
	}

	private static final class SoftValue
		extends SoftReference<Object>
		implements ValueRef
	{
		private final Key holder;

		SoftValue( Key holder, Object value, ReferenceQueue<Object> queue )
		{
			super( value, queue );
			this.holder = holder;
		}

		@Override
		public Key holder()
		{
			return holder;
		}

		@Override
		public Object value()
		{
			return get();
		}
	}

	private Key newKey( Object key )
	{
		switch( keyType )
		{
			case WEAK:
				return new WeakKey( key, queue );
			case SOFT:
				return new SoftKey( key, queue );
			default:
				// Strong holders get no queue, so they are never enqueued.
				return new StrongKey( key );
		}
	}

	private Object newValue( Key holder, Object value )
	{
		switch( valueType )
		{
			case WEAK:
				return new WeakValue( holder, value, queue );
			case SOFT:
				return new SoftValue( holder, value, queue );
			default:
				// Strong values are stored as they are; unwrap tells them apart because they are
				// not ValueRefs.
				return value;
		}
	}

	@SuppressWarnings( "unchecked" )
	private V unwrap( Object stored )
	{
		if( stored instanceof ValueRef )
		{
			// Null when the referent was collected; callers read that as absent.
			return (V)( (ValueRef)stored ).value();
		}
		return (V)stored;
	}

	/**
	 * Removes the entries whose key or value was collected.
	 */
	private void purge()
	{
		Reference<?> ref;
		while( ( ref = queue.poll() ) != null )
		{
			if( ref instanceof ValueRef )
			{
				// Conditional: it removes only while this reference is still the stored value, so
				// a value put later for the same key survives.
				map.remove( ( (ValueRef)ref ).holder(), ref );
			}
			else
			{
				// A key reference whose referent is gone equals only itself, so this removes
				// exactly its own entry.
				map.remove( ref );
			}
		}
	}

	private static void checkNotNull( Object o )
	{
		if( o == null )
		{
			throw new NullPointerException();
		}
	}

	// ---- map operations

	@Override
	public V get( Object key )
	{
		checkNotNull( key );
		// The StrongKey is used only for the lookup and is never stored. Reads do not purge, so
		// stale entries wait for the next write.
		Object stored = map.get( new StrongKey( key ) );
		return stored != null ? unwrap( stored ) : null;
	}

	@Override
	public boolean containsKey( Object key )
	{
		// A key whose value was collected reads as absent here too.
		return get( key ) != null;
	}

	@Override
	public V put( K key, V value )
	{
		checkNotNull( key );
		checkNotNull( value );
		purge();
		Key holder = newKey( key );
		Object old = map.put( holder, newValue( holder, value ) );
		// A collected old value unwraps to null, so put then answers as if the key were new.
		return old != null ? unwrap( old ) : null;
	}

	@Override
	public V putIfAbsent( K key, V value )
	{
		checkNotNull( key );
		checkNotNull( value );
		purge();
		Key holder = newKey( key );
		Object stored = newValue( holder, value );
		// A live entry returns its value. A dead one, whose value was collected, is swapped for
		// ours by replace. If another thread changed it first, the loop tries again.
		for( ;; )
		{
			Object existing = map.putIfAbsent( holder, stored );
			if( existing == null )
			{
				return null;
			}
			V v = unwrap( existing );
			if( v != null )
			{
				return v;
			}
			// the value was collected: take its place
			if( map.replace( new StrongKey( key ), existing, stored ) )
			{
				return null;
			}
		}
	}

	@Override
	public V remove( Object key )
	{
		checkNotNull( key );
		purge();
		Object old = map.remove( new StrongKey( key ) );
		return old != null ? unwrap( old ) : null;
	}

	@Override
	public boolean remove( Object key, Object value )
	{
		checkNotNull( key );
		if( value == null )
		{
			// A null value never matches a stored one, so there is nothing to remove.
			return false;
		}
		purge();
		Key lookup = new StrongKey( key );
		Object stored = map.get( lookup );
		if( stored == null || !value.equals( unwrap( stored ) ) )
		{
			return false;
		}
		// Compares against the exact stored object, so an entry replaced after the get is left
		// alone.
		return map.remove( lookup, stored );
	}

	@Override
	public V replace( K key, V value )
	{
		checkNotNull( key );
		checkNotNull( value );
		purge();
		Key lookup = new StrongKey( key );
		// Retries when another thread swaps the stored object between the get and the replace. A
		// missing or collected value gives null and changes nothing.
		for( ;; )
		{
			Object stored = map.get( lookup );
			if( stored == null )
			{
				return null;
			}
			V old = unwrap( stored );
			if( old == null )
			{
				return null;
			}
			Key holder = newKey( key );
			if( map.replace( lookup, stored, newValue( holder, value ) ) )
			{
				return old;
			}
		}
	}

	@Override
	public boolean replace( K key, V oldValue, V newValue )
	{
		checkNotNull( key );
		checkNotNull( oldValue );
		checkNotNull( newValue );
		purge();
		Key lookup = new StrongKey( key );
		Object stored = map.get( lookup );
		// A collected value fails this equals, so it cannot be replaced this way.
		if( stored == null || !oldValue.equals( unwrap( stored ) ) )
		{
			return false;
		}
		return map.replace( lookup, stored, newValue( newKey( key ), newValue ) );
	}

	@Override
	public void clear()
	{
		map.clear();
		// Drains the references of the entries just dropped, so purge() does not walk them later;
		// removing them would match nothing anyway.
		while( queue.poll() != null )
		{}
	}

	/**
	 * Number of entries, those not yet purged included.
	 */
	@Override
	public int size()
	{
		purge();
		return map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Snapshot of the live entries; Entry.setValue writes through.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				// Copies the live pairs when iterator() is called. Pairs whose key or value was
				// collected are left out, so iteration may yield fewer than size().
				List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>( map.size() );
				for( Map.Entry<Key, Object> e : map.entrySet() )
				{
					@SuppressWarnings( "unchecked" )
					final K k = (K)e.getKey().key();
					final V v = unwrap( e.getValue() );
					if( k != null && v != null )
					{
						list.add( new SimpleEntry<K, V>( k, v )
						{
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue( V value )
							{
								// Writes to the map first, then to this snapshot entry; the old
								// value returned is the snapshot's, not the map's.
								put( k, value );
								return super.setValue( value );
							}
						} );
					}
				}
				final Iterator<Map.Entry<K, V>> it = list.iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					private Map.Entry<K, V> last;

					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						return last = it.next();
					}

					@Override
					public void remove()
					{
						if( last == null )
						{
							throw new IllegalStateException();
						}
						// Two-argument remove: the entry goes only while it still holds the value
						// seen in the snapshot.
						ConcurrentReferenceHashMap.this.remove( last.getKey(), last.getValue() );
						last = null;
					}
				};
			}

			@Override
			public int size()
			{
				return ConcurrentReferenceHashMap.this.size();
			}
		};
	}
}
