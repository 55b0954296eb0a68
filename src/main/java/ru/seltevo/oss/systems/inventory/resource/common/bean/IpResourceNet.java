package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpNet;

/**
 * Подсеть ресурса IP-адресов.
 */
public class IpResourceNet
    extends IpNet
    implements IpResourceInstance, Resource
{
    private int ipResourceId;

    public IpResourceNet()
    {
        super();
    }

    public IpResourceNet( int ipResourceId, byte[] subnet, int mask )
    {
        super( subnet, mask );
        this.ipResourceId = ipResourceId;
    }

    @Override
    @XmlAttribute( name = "resId" )
    public int getIpResourceId()
    {
        return ipResourceId;
    }

    @Override
    public void setIpResourceId( int ipResourceId )
    {
        this.ipResourceId = ipResourceId;
    }

    /**
     * Получение списка подсетей указанной маски доступных для назначения подписчику.
     * @param ipResource ресурс адресов
     * @param subscriptionList список подписок адресов
     * @param mask маска подсети
     * @param max максимальное количество подсетей в выборке
     * @param result список подсетей
     */
    public static void newIpResourceNetList( final IpResource ipResource, final List<IpResourceSubscription> subscriptionList, final int mask, final int max, final List<IpResourceNet> result )
    {
        // Each range the extractor passes in is cut using only the remaining quota. Returning
        // false asks the extractor to stop once result holds max nets.
        new IpResourceRange.IpResourceRangeExtractor( max )
        {

            @Override
            protected boolean next( int resourceId, byte[] addressFrom, byte[] addressTo )
            {
                IpResourceNet.subnet( result, resourceId, addressFrom, addressTo, mask, max - result.size() );

                if( result.size() >= max )
                {
                    return false;
                }
                return true;
            }

        }.process( ipResource, subscriptionList );
    }

    /**
     * Получение списка подсетей указанной маски из диапазонов адресов.
     * @param rangeList диапазоны адресов
     * @param mask маска подсети
     * @param max максимальное количество подсетей в выборке
     * @param result список подсетей
     */
    public static void newIpResourceNetList( final Iterable<IpResourceRange> rangeList,
            final int mask,
            final int max,
            final List<IpResourceNet> result )
    {
        // The first range gets the full max, whatever result already holds. Later ranges get only
        // what remains.
        int maximum = max;
        for( IpResourceRange range : rangeList )
        {
            IpResourceNet.subnet( result, range.getIpResourceId(), range.getAddressFrom(), range.getAddressTo(), mask, maximum );

            maximum = max - result.size();
            if( maximum <= 0 )
            {
                break;
            }
        }
    }

    private static void subnet( List<IpResourceNet> list, int ipResourceId, byte[] addressFrom, byte[] addressTo, int mask, int max )
    {
        byte[] addressFrom2 = new byte[addressFrom.length];
        byte[] addressTo2 = new byte[addressFrom.length];
        System.arraycopy( addressFrom, 0, addressFrom2, 0, addressFrom.length );
        // Both working arrays start as copies of addressFrom, so the caller's arrays are never
        // written.
        System.arraycopy( addressFrom, 0, addressTo2, 0, addressFrom.length );
        int k = 0;
        // k counts nets added, not blocks examined. A leading block that is skipped below does
        // not use up any of max.
        while( k < max )
        {
            int i;
            for( i = addressFrom2.length - 1; i > mask / 8; i-- )
            {
                addressFrom2[i] = 0;
                addressTo2[i] = (byte)0xFF;
            }
            if( mask % 8 != 0 )
            {
                // Parses as 0xFF << (8 - mask % 8), and the byte cast keeps the low 8 bits. For
                // mask 26 this gives 0xC0 for the start and 0x3F for the end.
                addressFrom2[i] &= (byte)( 0xFF << 8 - mask % 8 );
                addressTo2[i] |= (byte)( 0xFF >> ( mask % 8 ) );
            }
            else if( mask / 8 == 4 )
            {
                addressTo2[i] |= 0;
            }
            else
            {
                addressFrom2[i] = 0;
                addressTo2[i] |= (byte)( 0xFF >> ( mask % 8 ) );
            }

            if( IpAddress.compare( addressTo2, addressTo ) > 0 )
            {
                break;
            }
            else
            {
                // A block whose aligned start lies before addressFrom is not added. For example, a
                // range starting at .10 with mask 26 drops the block .0–.63.
                if( IpAddress.compare( addressFrom, addressFrom2 ) <= 0 )
                {
                    list.add( new IpResourceNet( ipResourceId, addressFrom2, mask ) );
                    k++;
                }
            }
            // addressFrom2 is rebound here before any further write, so each added net keeps its
            // own start array. A null means the end passed the last address, so the loop stops.
            addressFrom2 = IpAddress.newAndIncrement( addressTo2 );

            if( addressFrom2 == null )
            {
                break;
            }

            System.arraycopy( addressFrom2, 0, addressTo2, 0, addressFrom.length );
        }
    }
}
