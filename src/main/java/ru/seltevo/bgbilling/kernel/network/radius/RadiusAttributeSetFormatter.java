/*
 * Renders a RadiusPacket through a macros pattern: each macro name is resolved with
 * RadiusDictionary to an attribute, and replaced by the text of the packet's first such attribute,
 * or "null". Resolved names are cached in a plain HashMap.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.util.MacrosFormat;

public class RadiusAttributeSetFormatter
    extends MacrosFormat
{
    private final Map<String, RadiusAttributeInfo<?>> map = new HashMap<String, RadiusAttributeInfo<?>>();
    
    public RadiusAttributeSetFormatter( final String pattern )
    {
        setPattern(pattern);
    }

    /**
     * Synchronized because invoke fills the unsynchronized cache map; invoke reads the packet back
     * from globalArgs[0].
     */
    public synchronized String format( final RadiusPacket packet )
    {
        return super.format( new StringBuffer (30), packet ).toString();
    }

    @Override
    protected Object invoke( final String macros, final Object[] args, final Object[] globalArgs )
    {
        RadiusAttributeInfo<?> info = map.get( macros );
        // Names the dictionary cannot resolve are not cached, so they are looked up again on every
        // call.
        if( info == null )
        {
            info = RadiusDictionary.findAttributeInfo( macros );
            if( info == null )
                return "null";
            else
                map.put( macros, info );
        }
            
        final RadiusPacket packet = (RadiusPacket)globalArgs[ 0 ];
        final RadiusAttribute<?> ra = packet.getAttribute( info.vendor, info.type );
        if( ra != null )
            return ra.toString();
        else
            return "null";
    }
}
