/*
 * Mutable key-value pair that JAXB binds by its fields. It equals and hashes like any Map.Entry,
 * so it can be compared with the entries of standard maps.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Key and value; a Map.Entry that JAXB can bind.
 */
@XmlType( name = "keyValue" )
@XmlAccessorType( XmlAccessType.FIELD )
public class KeyValue<K, V>
	implements Map.Entry<K, V>, Serializable
{
	private static final long serialVersionUID = 1L;

	private K key;
	private V value;

	public KeyValue()
	{}

	public KeyValue( K key, V value )
	{
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey()
	{
		return key;
	}

	public void setKey( K key )
	{
		this.key = key;
	}

	@Override
	public V getValue()
	{
		return value;
	}

	@Override
	public V setValue( V value )
	{
		V old = this.value;
		this.value = value;
		// Returns the value it replaced, as Map.Entry requires.
		return old;
	}

	/**
	 * Same contract as Map.Entry.
	 */
	@Override
	public int hashCode()
	{
		return ( key == null ? 0 : key.hashCode() ) ^ ( value == null ? 0 : value.hashCode() );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		// Accepts any Map.Entry, not only KeyValue, so a KeyValue equals a HashMap entry that has
		// the same key and value.
		if( !( obj instanceof Map.Entry ) )
		{
			return false;
		}
		Map.Entry<?, ?> e = (Map.Entry<?, ?>)obj;
		return ( key == null ? e.getKey() == null : key.equals( e.getKey() ) )
			&& ( value == null ? e.getValue() == null : value.equals( e.getValue() ) );
	}

	@Override
	public String toString()
	{
		// Null parts print as "null": key a with a null value gives "a=null".
		return key + "=" + value;
	}
}
