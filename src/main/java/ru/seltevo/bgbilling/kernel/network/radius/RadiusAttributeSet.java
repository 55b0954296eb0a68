/*
 * Stores RADIUS attributes as lists keyed by type, with a second per-vendor level for vendor
 * attributes; any negative vendor number selects the standard map. The static factories build a
 * set from an attribute string parsed by RadiusDictionary, or merge the sets chosen by id from a
 * map. The get variants then intern the result through a weak cache, so equal sets come back as
 * one shared instance. Mutators either append to or replace the list held under a (vendor, type)
 * key, and merges clone every attribute they copy. equals and hashCode both ignore empty lists,
 * and the cache relies on them agreeing.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;

public class RadiusAttributeSet
        implements Cloneable
{
    /**
     * Maps each attribute type to its attributes in insertion order; a stored list may be the very
     * list a caller passed in, not a copy.
     */
    protected final Map< Integer, List< RadiusAttribute< ? >>> standartAttributes;

    /**
     * Maps vendor to type to attribute list; inner maps are created on first use and are left in
     * place, possibly empty, after removals.
     */
    protected final Map< Integer, Map< Integer, List< RadiusAttribute< ? >>>> vendorAttributes;

    /**
     * Wraps the given maps directly without copying, so the caller's maps and this set stay one
     * and the same storage.
     */
    protected RadiusAttributeSet( final Map< Integer, List< RadiusAttribute< ? >>> standartAttributes,
            final Map< Integer, Map< Integer, List< RadiusAttribute< ? >>>> vendorAttributes )
    {
        this.standartAttributes = standartAttributes;
        this.vendorAttributes = vendorAttributes;
    }

    public RadiusAttributeSet()
    {
        this.standartAttributes = new HashMap< Integer, List< RadiusAttribute< ? >>>();
        vendorAttributes = new HashMap< Integer, Map< Integer, List< RadiusAttribute< ? >>>>( 4 );
    }

    /**
     * Each parsed attribute goes through addAttribute, so repeated types accumulate in parse
     * order.
     */
    public static RadiusAttributeSet newRadiusAttributeSet( final String attributes )
    {
        final RadiusAttributeSet result = new RadiusAttributeSet();
        for( final RadiusAttribute< ? > ra : RadiusDictionary.parseAttributes( attributes ) )
            result.addAttribute( ra );
        return result;
    }

    /**
     * The result is interned, so any caller whose string yields an equal set receives this same
     * mutable instance.
     */
    public static RadiusAttributeSet getRadiusAttributeSet( final String attributes )
    {
        return intern( newRadiusAttributeSet( attributes ) );
    }

    /**
     * Merges the chosen sets in the iteration order of ids; ids absent from setMap are skipped,
     * and an empty id set gives an empty result.
     */
    public static RadiusAttributeSet newRadiusAttributeSet( final Map< Integer, RadiusAttributeSet > setMap, final Set< Integer > ids )
    {
        final RadiusAttributeSet result = new RadiusAttributeSet();
        for( final Integer id : ids )
        {
            final RadiusAttributeSet set = setMap.get( id );
            if( set != null )
                result.addAttributes( set );
        }
        return result;
    }

    public static RadiusAttributeSet getRadiusAttributeSet( final Map< Integer, RadiusAttributeSet > setMap, final Set< Integer > ids )
    {
        return intern( newRadiusAttributeSet( setMap, ids ) );
    }

    /**
     * Weak keys and values let interned sets be collected once nothing else refers to them.
     * Lookups rely on equals and on hashCode, which are both overridden here so that equal sets
     * share one cached instance.
     */
    private static ConcurrentReferenceHashMap< RadiusAttributeSet, RadiusAttributeSet > attributeSetCache =
            new ConcurrentReferenceHashMap< RadiusAttributeSet, RadiusAttributeSet >( ConcurrentReferenceHashMap.ReferenceType.WEAK,
                    ConcurrentReferenceHashMap.ReferenceType.WEAK );

    /**
     * Checks with a plain get first to avoid a write. If another thread inserts an equal set in
     * between, putIfAbsent returns that set, so both threads end up holding one instance.
     */
    private static RadiusAttributeSet intern( final RadiusAttributeSet attributeSet )
    {
        if( attributeSet == null )
            return attributeSet;

        RadiusAttributeSet result = attributeSetCache.get( attributeSet );
        if( result != null )
            return result;
        result = attributeSetCache.putIfAbsent( attributeSet, attributeSet );
        if( result == null )
            result = attributeSet;
        return result;
    }

    /**
     * Each integer index found under prefix maps to the interned set parsed from that block's
     * param value.
     */
    public static Map< Integer, RadiusAttributeSet > newRadiusAttributeSetMap( final ParameterMap params, final String prefix,
            final String param )
    {
        final Map< Integer, RadiusAttributeSet > result = new HashMap< Integer, RadiusAttributeSet >();
        for( final Map.Entry< Integer, ParameterMap > e : params.subIndexed( prefix ).entrySet() )
            result.put( e.getKey(), getRadiusAttributeSet( e.getValue().get( param, null ) ) );
        return result;
    }

    /**
     * Splits each indexed block into named sub-blocks. A sub-block named exactly param supplies
     * the default realm's entry from its own value, and any other name is taken as a realm whose
     * param value is parsed. Example with param "attr": sub-block "attr" fills default[index], and
     * sub-block "corp" fills realm "corp"[index] from corp's "attr" value.
     */
    public static RadiusAttributeSetRealmMap newRadiusAttributeSetRealmMap( final ParameterMap params, final String prefix,
            final String param )
    {
        final Map< String, Map< Integer, RadiusAttributeSet >> result =
                new HashMap< String, Map< Integer, RadiusAttributeSet >>( 8 );
        final Map< Integer, RadiusAttributeSet > defaultRealmMap = new HashMap< Integer, RadiusAttributeSet >();
        // The default realm is created up front, so the realm map always has it even when no block
        // supplies one.
        result.put( "default", defaultRealmMap );
        for( final Map.Entry< Integer, ParameterMap > e : params.subIndexed( prefix ).entrySet() )
        {
            final Integer key = e.getKey();
            for( final Map.Entry< String, ParameterMap > ee : e.getValue().subKeyed( "" ).entrySet() )
            {
                final String key2 = ee.getKey();
                if( param.equals( key2 ) )
                    defaultRealmMap.put( key, getRadiusAttributeSet( ee.getValue().get( "", null ) ) );
                else
                {
                    Map< Integer, RadiusAttributeSet > map = result.get( key2 );
                    if( map == null )
                        result.put( key2, map = new HashMap< Integer, RadiusAttributeSet >() );
                    map.put( key, getRadiusAttributeSet( ee.getValue().get( param, null ) ) );
                }
            }
        }

        return new RadiusAttributeSetRealmMap( result );
    }

    /**
     * Same as the indexed variant, but keyed by the sub-block names found under prefix.
     */
    public static Map< String, RadiusAttributeSet > newRadiusAttributeRealmMap( final ParameterMap params, final String prefix,
            final String param )
    {
        final Map< String, RadiusAttributeSet > result = new HashMap< String, RadiusAttributeSet >();
        for( final Map.Entry< String, ParameterMap > e : params.subKeyed( prefix ).entrySet() )
            result.put( e.getKey(), getRadiusAttributeSet( e.getValue().get( param, null ) ) );
        return result;
    }

    /**
     * Stores the given list itself when the key has none yet, so callers must pass a list they
     * own; the public merges pass fresh clones. Otherwise the attributes are appended after the
     * existing ones.
     */
    private void addAttributes( final int vendor, final int type, final List< RadiusAttribute< ? >> attributes )
    {
        if( vendor < 0 )
        {
            final List< RadiusAttribute< ? >> list = standartAttributes.get( type );
            if( list == null )
                standartAttributes.put( type, attributes );
            else
                list.addAll( attributes );
        }
        else
        {
            Map< Integer, List< RadiusAttribute< ? >>> attributeMap = vendorAttributes.get( vendor );
            if( attributeMap == null )
                vendorAttributes.put( vendor, attributeMap = new HashMap< Integer, List< RadiusAttribute< ? >>>() );
            final List< RadiusAttribute< ? >> list = attributeMap.get( type );
            if( list == null )
                attributeMap.put( type, attributes );
            else
                list.addAll( attributes );
        }
    }

    /**
     * Clones element by element so a merged set never shares attribute objects with its source.
     */
    private List< RadiusAttribute< ? >> clone( final List< RadiusAttribute< ? >> ras )
    {
        final List< RadiusAttribute< ? >> result = new ArrayList< RadiusAttribute< ? > >( ras.size() );
        for( final RadiusAttribute< ? > ra : ras )
            result.add( ra.clone() );
        return result;
    }

    /**
     * Appends copies of every source list; attributes already held under the same key stay first.
     */
    public void addAttributes( final RadiusAttributeSet set )
    {
        for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> elist : set.standartAttributes.entrySet() )
        {
            final int type = elist.getKey();
            addAttributes( -1, type, clone( elist.getValue() ) );
        }
        for( final Map.Entry< Integer, Map< Integer, List< RadiusAttribute< ? >>>> emap : set.vendorAttributes.entrySet() )
        {
            final int vendor = emap.getKey();
            for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> elist : emap.getValue().entrySet() )
            {
                final int type = elist.getKey();
                addAttributes( vendor, type, clone( elist.getValue() ) );
            }
        }
    }

    /**
     * Replaces only the keys present in set; other keys keep their lists. Standard keys are passed
     * with vendor -1, and the three-argument overload compares each attribute's vendor with that
     * value.
     */
    public void setAttributes( final RadiusAttributeSet set )
    {
        for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> elist : set.standartAttributes.entrySet() )
        {
            final int type = elist.getKey();
            setAttributes( -1, type, clone( elist.getValue() ) );
        }
        for( final Map.Entry< Integer, Map< Integer, List< RadiusAttribute< ? >>>> emap : set.vendorAttributes.entrySet() )
        {
            final int vendor = emap.getKey();
            for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> elist : emap.getValue().entrySet() )
            {
                final int type = elist.getKey();
                setAttributes( vendor, type, clone( elist.getValue() ) );
            }
        }
    }

    /**
     * Routes by the attribute's own vendor, creating the vendor's inner map on first use.
     */
    public void addAttribute( final RadiusAttribute< ? > attribute )
    {
        if( attribute.info.vendor < 0 )
        {
            addAttribute( standartAttributes, attribute );
        }
        else
        {
            Map< Integer, List< RadiusAttribute< ? >>> attributeMap = vendorAttributes.get( attribute.info.vendor );
            if( attributeMap == null )
                vendorAttributes.put( attribute.info.vendor, attributeMap = new HashMap< Integer, List< RadiusAttribute< ? >>>() );

            addAttribute( attributeMap, attribute );
        }
    }

    /**
     * A new key starts with a list of capacity 3, and later attributes of that type are appended
     * to it.
     */
    private void addAttribute( final Map< Integer, List< RadiusAttribute< ? >>> attributeMap,
            final RadiusAttribute< ? > attribute )
    {
        final List< RadiusAttribute< ? >> list = attributeMap.get( attribute.info.type );
        if( list == null )
        {
            final List< RadiusAttribute< ? >> attributes = new ArrayList< RadiusAttribute< ? > >( 3 );
            attributes.add( attribute );
            attributeMap.put( attribute.info.type, attributes );
        }
        else
            list.add( attribute );
    }

    /**
     * Every attribute must carry exactly this vendor and type, or IllegalArgumentException is
     * thrown before anything changes. The caller's list is then stored as is, replacing any
     * previous one.
     */
    public void setAttributes( final int vendor, final int type, final List< RadiusAttribute< ? >> attributes )
    {
        for( final RadiusAttribute< ? > ra : attributes )
            if( ra.info.vendor != vendor || ra.info.type != type )
                throw new IllegalArgumentException();

        setAttributes0( vendor, type, attributes );
    }

    private void setAttributes0( final int vendor, final int type, final List< RadiusAttribute< ? >> attributes )
    {
        // With assertions enabled, an empty list is refused here.
        assert attributes.size() > 0;

        if( vendor < 0 )
        {
            standartAttributes.put( type, attributes );
        }
        else
        {
            Map< Integer, List< RadiusAttribute< ? >>> attributeMap = vendorAttributes.get( vendor );
            if( attributeMap == null )
                vendorAttributes.put( vendor, attributeMap = new HashMap< Integer, List< RadiusAttribute< ? >>>() );

            attributeMap.put( type, attributes );
        }
    }

    /**
     * Skips the key check, because the key is taken from the attribute itself; any earlier
     * attributes of that type are dropped.
     */
    public void setAttribute( final RadiusAttribute< ? > attribute )
    {
        final List< RadiusAttribute< ? >> attributes = new ArrayList< RadiusAttribute< ? > >( 1 );
        attributes.add( attribute );
        setAttributes0( attribute.info.vendor, attribute.info.type, attributes );
    }

    /**
     * Returns the live internal list or null, so changes made to the returned list change this
     * set.
     */
    public List< RadiusAttribute< ? >> getAttributes( final int vendor, final int type )
    {
        if( vendor < 0 )
        {
            return standartAttributes.get( type );
        }
        else
        {
            final Map< Integer, List< RadiusAttribute< ? >>> attributes = vendorAttributes.get( vendor );
            if( attributes != null )
                return attributes.get( type );
            else
                return null;
        }
    }

    /**
     * Returns the first attribute stored for the key. The unchecked cast means a mismatched A
     * fails only at the caller's assignment.
     */
    @SuppressWarnings( "unchecked" )
    public < A extends RadiusAttribute > A getAttribute( final int vendor, final int type )
    {
        final List< RadiusAttribute< ? >> result = getAttributes( vendor, type );
        if( result != null )
            return (A)result.get( 0 );
        else
            return null;
    }

    /**
     * The value is cast to Integer, so an attribute whose value is not an Integer throws
     * ClassCastException.
     */
    public Integer getIntAttribute( final int vendor, final int type, final Integer def )
    {
        final RadiusAttribute< ? > result = getAttribute( vendor, type );
        if( result != null )
            return (Integer)result.getValue();
        else
            return def;
    }

    public String getStringAttribute( final int vendor, final int type, final String def )
    {
        final RadiusAttribute< ? > result = getAttribute( vendor, type );
        if( result != null )
            return (String)result.getValue();
        else
            return def;
    }

    /**
     * Unlike the int and string getters, this one returns the attribute's data bytes rather than
     * its typed value.
     */
    public byte[] getByteAttribute( final int vendor, final int type, final byte[] def )
    {
        final RadiusAttribute< ? > result = getAttribute( vendor, type );
        if( result != null )
            return result.getDataAsByteArray();
        else
            return def;
    }

    /**
     * The setters build one attribute and replace everything stored under that key.
     */
    public void setIntAttribute( final int vendor, final int type, final int value )
    {
        setAttribute( new RadiusAttribute.RadiusAttributeInteger( vendor, type, value ) );
    }

    public void setStringAttribute( final int vendor, final int type, final String value )
    {
        setAttribute( new RadiusAttribute.RadiusAttributeString( vendor, type, value ) );
    }

    public void setByteAttribute( final int vendor, final int type, final byte[] value )
    {
        // The caller's array is wrapped, not copied, so later changes to it show through the
        // attribute.
        setAttribute( new RadiusAttribute<>( vendor, type, 0, ByteBuffer.wrap( value ) ) );
    }

    /**
     * Drops the whole list for the key; the vendor's inner map is kept even when it becomes empty.
     */
    public void removeAttributes( final int vendor, final int type )
    {
        if( vendor < 0 )
            standartAttributes.remove( type );
        else
        {
            final Map< Integer, List< RadiusAttribute< ? >>> attributeMap = vendorAttributes.get( vendor );
            if( attributeMap != null )
                attributeMap.remove( type );
        }
    }

    /**
     * True when, for every non-empty list in attributeSet, the list under the same key here holds
     * all of its elements, compared with equals and ignoring order and counts. Example: here type
     * 1 holds [a, b]; other [b] gives true, other [c] gives false.
     */
    public boolean contains( final RadiusAttributeSet attributeSet )
    {
        for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : attributeSet.standartAttributes.entrySet() )
        {
            final List< RadiusAttribute< ? >> other = e.getValue();
            if( other == null || other.size() == 0 )
                continue;
            final List< RadiusAttribute< ? >> list = standartAttributes.get( e.getKey() );
            if( list == null )
                return false;
            if( !list.containsAll( other ) )
                return false;
        }
        for( final Map.Entry< Integer, Map< Integer, List< RadiusAttribute< ? >>>> ee : attributeSet.vendorAttributes.entrySet() )
        {
            final Map< Integer, List< RadiusAttribute< ? >>> thisMap = vendorAttributes.get( ee.getKey() );
            for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : ee.getValue().entrySet() )
            {
                final List< RadiusAttribute< ? >> other = e.getValue();
                if( other == null || other.size() == 0 )
                    continue;
                if( thisMap == null )
                    return false;
                final List< RadiusAttribute< ? >> list = thisMap.get( e.getKey() );
                if( list == null )
                    return false;
                if( !list.containsAll( other ) )
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals( final Object o )
    {
        if( o == this )
            return true;
        if( o == null )
            return false;
        final RadiusAttributeSet attributeSet = (RadiusAttributeSet)o;
        // eq only walks the argument's keys, so it is run both ways to catch keys that exist only
        // on one side.
        final boolean result = eq( attributeSet ) && attributeSet.eq( this );
        // With assertions enabled, equal sets are cross-checked against contains in both
        // directions.
        assert !result || contains( attributeSet ) && attributeSet.contains( this );

        return result;
    }

    /**
     * Sums a term per non-empty list built only from its key and size, never from attribute
     * values. Equal sets therefore hash alike, and empty lists add nothing. Example: standard type
     * 1 with 2 attributes adds 1*31+2 = 33, and vendor 9 type 1 with 1 attribute adds
     * (9*31+1)*31+1 = 8681.
     */
    @Override
    public int hashCode()
    {
        int result = 0;
        for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : standartAttributes.entrySet() )
            if( e.getValue() != null && e.getValue().size() > 0 )
                result += e.getKey() * 31 + e.getValue().size();
        for( final Map.Entry< Integer, Map< Integer, List< RadiusAttribute< ? >>>> ee : vendorAttributes.entrySet() )
            for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : ee.getValue().entrySet() )
                if( e.getValue() != null && e.getValue().size() > 0 )
                    result += ( ee.getKey() * 31 + e.getKey() ) * 31 + e.getValue().size();
        return result;
    }

    /**
     * For each key of the argument, a null or empty list there requires an absent or empty list
     * here; otherwise both lists must be equal element by element in order. Keys held only by this
     * set are not examined.
     */
    private boolean eq( final RadiusAttributeSet attributeSet )
    {
        for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : attributeSet.standartAttributes.entrySet() )
        {
            final List< RadiusAttribute< ? >> other = e.getValue();
            final List< RadiusAttribute< ? >> list = standartAttributes.get( e.getKey() );
            if( other == null || other.size() == 0 )
            {
                if( list != null && list.size() != 0 )
                    return false;
            }
            else
            {
                if( list == null )
                    return false;
                if( !list.equals( other ) )
                    return false;
            }
        }

        for( final Map.Entry< Integer, Map< Integer, List< RadiusAttribute< ? >>>> ee : attributeSet.vendorAttributes.entrySet() )
        {
            final Map< Integer, List< RadiusAttribute< ? >>> thisMap = vendorAttributes.get( ee.getKey() );
            for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : ee.getValue().entrySet() )
            {
                final List< RadiusAttribute< ? >> other = e.getValue();
                if( other == null || other.size() == 0 )
                {
                    if( thisMap == null )
                        continue;
                    final List< RadiusAttribute< ? >> list = thisMap.get( e.getKey() );
                    if( list == null || list.size() == 0 )
                        continue;
                    return false;
                }
                else
                {
                    if( thisMap == null )
                        return false;
                    final List< RadiusAttribute< ? >> list = thisMap.get( e.getKey() );
                    if( list == null || list.size() == 0 )
                        return false;
                    if( !list.equals( other ) )
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Prints the identity string, then one indented line per attribute: standard attributes first,
     * then each vendor's.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder( 50 );
        sb.append( super.toString() ).append( ":\n" );

        toString( standartAttributes.entrySet(), sb );
        for( final Map< Integer, List< RadiusAttribute< ? >>> map : vendorAttributes.values() )
            toString( map.entrySet(), sb );

        return sb.toString();
    }

    protected final void toString( final Set< Map.Entry< Integer, List< RadiusAttribute< ? >>>> entrySet, final StringBuilder sb )
    {
        for( final Map.Entry< Integer, List< RadiusAttribute< ? >>> e : entrySet )
            for( final RadiusAttribute< ? > ra : e.getValue() )
                sb.append( "  " ).append( ra.toString( true ) ).append( "\n" );

    }

    /**
     * A standard map with any entry counts as non-empty even if its lists are empty. Vendor maps
     * are checked for entries because removals leave empty inner maps behind.
     */
    public boolean isEmpty()
    {
        if( standartAttributes.size() > 0 )
            return false;
        if( vendorAttributes.size() == 0 )
            return true;
        for( final Map< Integer, List< RadiusAttribute< ? >>> map : vendorAttributes.values() )
            if( map.size() > 0 )
                return false;
        return true;
    }
}
