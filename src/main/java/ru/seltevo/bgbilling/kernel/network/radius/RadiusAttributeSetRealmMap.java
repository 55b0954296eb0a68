/*
 * Looks up attribute sets by realm name and integer id, falling back to the "default" realm when
 * the realm or its entry for that id is missing. The constructor uses the given map itself, and
 * adds a default entry to it when there is none. Merging methods either put whole maps or change
 * existing sets in place.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.HashMap;
import java.util.Map;

public class RadiusAttributeSetRealmMap
{
    private final Map< String, Map< Integer, RadiusAttributeSet >> realmMap;

    private final Map< Integer, RadiusAttributeSet > defaultRealmMap;

    /**
     * The map is not copied; defaultRealmMap is the same object stored under "default", so changes
     * to either are visible in both.
     */
    public RadiusAttributeSetRealmMap( final Map< String, Map< Integer, RadiusAttributeSet >> realmMap )
    {
        this.realmMap = realmMap;
        final Map< Integer, RadiusAttributeSet > defaultRealmMap = realmMap.get( "default" );
        if( defaultRealmMap == null )
            realmMap.put( "default", this.defaultRealmMap = new HashMap< Integer, RadiusAttributeSet >() );
        else
            this.defaultRealmMap = defaultRealmMap;
    }

    public RadiusAttributeSet get( final Integer id )
    {
        return defaultRealmMap.get( id );
    }

    /**
     * Null, empty and "default" go straight to the default realm. Example: if realm "corp" has no
     * id 5, the result is default[5], which may be null.
     */
    public RadiusAttributeSet get( final String realm, final Integer id )
    {
        if( realm == null || realm.length() == 0 || "default".equals( realm ) )
            return defaultRealmMap.get( id );

        final Map< Integer, RadiusAttributeSet > map = realmMap.get( realm );
        if( map == null )
            return defaultRealmMap.get( id );

        final RadiusAttributeSet result = map.get( id );
        if( result != null )
            return result;
        return defaultRealmMap.get( id );
    }

    /**
     * Writes into the default realm, overwriting sets with the same ids.
     */
    public void putAll( final Map< Integer, RadiusAttributeSet > map )
    {
        defaultRealmMap.putAll( map );
    }

    /**
     * Realms missing here receive a shallow copy of the other map's entries, while existing
     * realms, default included, take its entries with overwrite. The sets themselves are shared,
     * not cloned.
     */
    public void putAll( final RadiusAttributeSetRealmMap realmMap )
    {
        for( final Map.Entry< String, Map< Integer, RadiusAttributeSet >> e : realmMap.realmMap.entrySet() )
        {
            final String key = e.getKey();
            final Map< Integer, RadiusAttributeSet > map = e.getValue();
            final Map< Integer, RadiusAttributeSet > thisMap = this.realmMap.get( key );
            if( thisMap == null )
                this.realmMap.put( key, new HashMap< Integer, RadiusAttributeSet >( map ) );
            else
                thisMap.putAll( map );
        }
    }

    /**
     * A new realm or id stores set itself. An existing set is changed in place: replace overwrites
     * only the types present in set, and otherwise copies of set's attributes are appended.
     */
    public void add( final String realm, final Integer id, final RadiusAttributeSet set, final boolean replace )
    {
        Map< Integer, RadiusAttributeSet > thisMap = realmMap.get( realm );
        if( thisMap == null )
        {
            thisMap = new HashMap< Integer, RadiusAttributeSet >();
            thisMap.put( id, set );
            realmMap.put( realm, thisMap );
        }
        else
        {
            final RadiusAttributeSet thisSet = thisMap.get( id );
            if( thisSet == null )
                thisMap.put( id, set );
            else
            {
                if( replace )
                    thisSet.setAttributes( set );
                else
                    thisSet.addAttributes( set );
            }
        }
    }

    public void add( final String realm, final Integer id, final RadiusAttributeSet set )
    {
        add( realm, id, set, false );
    }

    public Map< String, Map< Integer, RadiusAttributeSet >> getRealmMap()
    {
        return realmMap;
    }
}
