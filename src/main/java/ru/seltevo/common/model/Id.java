/*
 * Provides a base for objects identified by an int, with equality and hashing on that id alone,
 * plus static helpers that index lists by id or gather ids into sets and lists. JAXB skips the
 * field and publishes the id through the getter as an attribute.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "id" )
public class Id
implements Serializable, Idable
{
    @XmlTransient
    protected int id;
    
    public Id()
    {}
    
    protected Id( int id )
    {
        this.id = id;
    }

    @Override
    @XmlAttribute
    public int getId()
    {
        return id;
    }
    
    public void setId( int value )
    {
        id = value;
    }
    
    @Override
    public int hashCode()
    {
        // The id itself is the hash, so equal objects always hash alike.
        return id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Requires the exact same class, so an Id and a subclass instance with the same id are not
        // equal.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        if( this.id != ( (Id)obj ).id )
        {
            return false;
        }
        return true;
    }
    
    /**
     * Keys each element by getId; when two elements share an id, the later one replaces the
     * earlier. Capacity is size + 10.
     */
    public static<K extends Id> Map<Integer,  K> newMap( List<K> list )
    {
        Map<Integer, K> result = new HashMap<Integer, K>( list.size() + 10 );
        
        // The indexed loop for RandomAccess lists avoids creating an iterator, and both branches
        // fill the same map.
        if( list instanceof RandomAccess )
        {
            // use indexed access
            for( int i = 0, size = list.size(); i < size; i++ )
            {
                K k = list.get( i );
                result.put( k.getId(), k );
            }
        }
        else
        {
            // use iterator
            for( K k : list )
            {
                result.put( k.getId(), k );
            }
        }
        
        return result;
    }
    
    public static <K extends Id> Set<Integer> newIdSet( K[] list )
    {
        Set<Integer> result = new HashSet<Integer>( list.length );
        
        for( int i = 0, size = list.length; i < size; i++ )
        {
            result.add( list[i].getId() );
        }
        
        return result;
    }

    public static Set<Integer> newIdSet( Collection<? extends Id> list )
    {
        Set<Integer> result = new HashSet<Integer>( list.size() );
        
        for( Id k : list )
        {
            result.add( k.getId() );
        }
        
        return result;
    }
    
    public static <K extends Id> Set<Integer> newIdSet( K entity )
    {
        Set<Integer> result = new HashSet<Integer>( 1 );

        result.add( entity.getId() );

        return result;
    }
    
    /**
     * For a List argument, Java picks this overload over the Collection one as the more specific
     * type.
     */
    public static Set<Integer> newIdSet( List<? extends Id> list )
    {
        Set<Integer> result = new HashSet<Integer>( list.size() );
        
        if( list instanceof RandomAccess )
        {
            // use indexed access
            for( int i = 0, size = list.size(); i < size; i++ )
            {
                result.add( list.get( i ).getId() );
            }
        }
        else
        {
            // use iterator
            for( Id k : list )
            {
                result.add( k.getId() );
            }
        }
        
        return result;
    }

    /**
     * Keeps source order and duplicate ids, unlike the newIdSet variants.
     */
    public static List<Integer> newIdList( Collection<? extends Id> list )
    {
        List<Integer> result = new ArrayList<Integer>( list.size() );

        for( Id k : list )
        {
            result.add( k.getId() );
        }

        return result;
    }
}
