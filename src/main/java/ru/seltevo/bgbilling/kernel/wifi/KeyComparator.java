package ru.seltevo.bgbilling.kernel.wifi;

import java.util.Comparator;
import java.util.Map;

/**
 * Упорядочивание описаний (тарифы портала, атрибуты RADIUS) по ключу "key":
 * числовые ключи по значению, остальные - как строки.
 */
public class KeyComparator
    implements Comparator<Map<String, String>>
{
    @Override
    public int compare( Map<String, String> o1, Map<String, String> o2 )
    {
        String k1 = o1.get( "key" );
        String k2 = o2.get( "key" );
        if( k1 == null || k2 == null )
        {
            // A missing key sorts before any present key. Two missing keys compare as equal.
            return k1 == null ? ( k2 == null ? 0 : -1 ) : 1;
        }
        try
        {
            // Numeric order puts "2" before "10", although as strings "10" would come first.
            return Long.compare( Long.parseLong( k1 ), Long.parseLong( k2 ) );
        }
        catch( NumberFormatException e )
        {
            return k1.compareTo( k2 );
        }
    }
}
