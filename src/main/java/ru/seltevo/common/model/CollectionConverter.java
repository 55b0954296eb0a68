/*
 * Passes each source element through the subclass's convert. Results go either into a list that
 * keeps order and duplicates or into a HashSet that drops results equal under S's equals and
 * hashCode.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionConverter<F, S>
{
    protected abstract S convert( F entity );

    public List<S> getList( Collection<F> source )
    {
        List<S> result = new ArrayList<S>();
        
        for( F item : source )
        {
            result.add( convert( item ) );
        }
        
        return result;
    }

    public Set<S> getSet( Collection<F> source )
    {
        Set<S> result = new HashSet<S>();
        
        for( F item : source )
        {
            result.add( convert( item ) );
        }
        
        return result;
    }
}
