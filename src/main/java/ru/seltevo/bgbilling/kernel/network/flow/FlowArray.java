/*
 * Holds flow records in an array whose element type is the records' runtime class, built from a
 * list or taken from an existing array.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.lang.reflect.Array;
import java.util.List;

public class FlowArray<D extends Data>
{
    public D[] array;
    public int size;

    /**
     * Создание массива из списка.
     */
    @SuppressWarnings( "unchecked" )
    public FlowArray(List<? extends D> list)
    {
        // The list must be non-empty, and every element must be of the first element's class or a
        // subtype of it, or this fails.
        D[] array = (D[])Array.newInstance( list.get( 0 ).getClass(), list.size() );
        this.array = list.toArray( array );
    }

    /**
     * Создание из готового массива.
     */
    public FlowArray( D[] array )
    {
        this.array = array;
    }
}
