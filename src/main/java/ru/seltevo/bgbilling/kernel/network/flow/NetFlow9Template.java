/*
 * Describes one NetFlow v9 template record and, once parse has read it from a buffer, where each
 * known field sits inside the data records that follow this template. parse walks the field list
 * and uses each field type to pick a NetFlow9TemplateItem. Small types go through the typeItems
 * table and larger ones through a switch. The chosen item gets the field's byte offset and length.
 * It then sets at most one of flowLog, seNatLog or hslNatLog, depending on which fields were seen,
 * and keeps a copy of the raw template bytes in data. The public item objects are the shared state
 * that readers of data records consult after parse.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class NetFlow9Template
    implements Serializable
{
    private static final long serialVersionUID = 46633705229813869L;
    
    /**
     * Position of one field within a data record. offset counts bytes from the start of the
     * record, not from the buffer, and init is set only when the template listed the field.
     */
    static public class NetFlow9TemplateItem
        implements Serializable
    {
        private static final long serialVersionUID =  -2298034320202411405L;

        public boolean init = false;
        public int offset;
        public int length;
    }
    
    private static final Logger log = Logger.getLogger( NetFlow9Template.class );

    /**
     * Unsigned 16-bit values read from the template header.
     */
    public int templateId;
    public int fieldCount;
    /**
     * Sum of all field lengths, matched or not, so the size of one data record described by this
     * template.
     */
    public int dataLength;
    /**
     * Size in bytes of the template record itself: a 4-byte header plus 4 bytes (type and length)
     * per field.
     */
    public int length;

    public NetFlow9TemplateItem nextHopItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem inSnmpIfaceItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem outSnmpIfaceItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem inOctetsItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem ip4SrcAddressItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem ip4DstAddressItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem ip6SrcAddressItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem ip6DstAddressItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem l4SrcPortItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem l4DstPortItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem srcTosBytesItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem firstSwitchedItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem lastSwitchedItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem ip4NextHopItem = new NetFlow9TemplateItem();
    public NetFlow9TemplateItem protocolItem = new NetFlow9TemplateItem();

    /**
     * Copy of the raw template record, length bytes long, taken at the end of parse.
     */
    public byte[] data;

    /**
     * Lookup table indexed by field type. Slots without an entry stay null, so those types are
     * skipped, but their length still counts toward later offsets. Types of 90 and above are
     * outside the table and go to the switch in parse.
     */
    private final NetFlow9TemplateItem[] typeItems;

    /**
     * Items for the NAT_LOG_FIELD_IDX_* types 24628 to 24635; natLogFieldIdxIpv4ExtAddr decides
     * seNatLog.
     */
    public final NetFlow9TemplateItem natLogFieldIdxContextId = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxContextName = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxAssignTsSec = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxUnassignTsSec = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxIpv4IntAddr = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxIpv4ExtAddr = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxExtPortFirst = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem natLogFieldIdxExtPortLast = new NetFlow9TemplateItem();

    /**
     * Items for the HSL_NAT_LOG_FIELD_* types; hslNatLogFieldEvent decides hslNatLog.
     */
    public final NetFlow9TemplateItem hslNatLogFieldTranslatedSourceIpAddr = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem hslNatLogFieldTranslatedSourcePort = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem hslNatLogFieldVrfId = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem hslNatLogFieldEvent = new NetFlow9TemplateItem();
    public final NetFlow9TemplateItem hslNatLogFieldTimestamp = new NetFlow9TemplateItem();

    /**
     * Record kind chosen at the end of parse; at most one of the three is true.
     */
    public boolean flowLog;
    public boolean seNatLog;
    public boolean hslNatLog;

    /**
     * Fills typeItems once per instance, so each instance maps the same small types to its own
     * item objects.
     */
    public NetFlow9Template()
    {
        // индекс массива - тип поля шаблона
        typeItems = new NetFlow9TemplateItem[90];
        typeItems[1] = inOctetsItem;
        typeItems[4] = protocolItem;
        typeItems[5] = srcTosBytesItem;
        typeItems[7] = l4SrcPortItem;
        typeItems[8] = ip4SrcAddressItem;
        typeItems[10] = inSnmpIfaceItem;
        typeItems[11] = l4DstPortItem;
        typeItems[12] = ip4DstAddressItem;
        typeItems[14] = outSnmpIfaceItem;
        typeItems[15] = ip4NextHopItem;
        typeItems[21] = lastSwitchedItem;
        typeItems[22] = firstSwitchedItem;
        typeItems[27] = ip6SrcAddressItem;
        typeItems[28] = ip6DstAddressItem;
    }
    
    /**
     * Reads the template at the buffer's current position with absolute reads, so the position is
     * left unchanged and the caller must skip length bytes itself. init flags are set here but
     * never cleared, so a second parse on the same instance keeps fields marked by the first.
     */
    public void parse( ByteBuffer readBuffer )
    {
        int offset = readBuffer.position();
        templateId = readBuffer.getShort( offset  ) & 0xFFFF;
        fieldCount = readBuffer.getShort( offset + 2  ) & 0xFFFF;
        // Example: fieldCount 3 gives length 4 + 3 * 4 = 16 bytes.
        length = 4 + fieldCount * 4;
        if( log.isTraceEnabled() )
        {
            log.trace( "Template id: " + templateId + "; fieldCount: " + fieldCount + "; length: " + length );
        }
        offset += 4;

        // Running offset of the next field inside a data record; it starts at 0, not at the
        // template's position in the buffer.
        int fieldOffset = 0;
        for( int j = 0; j < fieldCount; j++ )
        {
            int type = readBuffer.getShort( offset  ) & 0xFFFF;
            // This local length shadows the field of the same name until the loop ends.
            int length = readBuffer.getShort( offset + 2 ) & 0xFFFF;

            if( log.isTraceEnabled() )
            {
                log.trace( "Field type: " + type + "; offset: " + fieldOffset + "; length: " + length );
            }
            
            NetFlow9TemplateItem item = null;
            // Types beyond the table would overflow the array index, so they are matched by
            // constant instead. A type matched by neither path leaves item null.
            if( type < typeItems.length )
            {
                item = typeItems[ type ];
            }
            else
            {
                switch( type )
                {
                    case HSL_NAT_LOG_FIELD_TRANSLATED_SOURCE_IP_ADDRESS:
                        item = hslNatLogFieldTranslatedSourceIpAddr;
                        break;

                    case HSL_NAT_LOG_FIELD_TRANSLATED_SOURCE_PORT:
                        item = hslNatLogFieldTranslatedSourcePort;
                        break;

                    case HSL_NAT_LOG_FIELD_VRF_ID:
                        item = hslNatLogFieldVrfId;
                        break;

                    case HSL_NAT_LOG_FIELD_EVENT:
                        item = hslNatLogFieldEvent;
                        break;

                    case HSL_NAT_LOG_FIELD_TIMESTAMP:
                        item = hslNatLogFieldTimestamp;
                        break;

                    case NAT_LOG_FIELD_IDX_CONTEXT_ID:
                        item = natLogFieldIdxContextId;
                        break;

                    case NAT_LOG_FIELD_IDX_CONTEXT_NAME:
                        item = natLogFieldIdxContextName;
                        break;

                    case NAT_LOG_FIELD_IDX_ASSIGN_TS_SEC:
                        item = natLogFieldIdxAssignTsSec;
                        break;

                    case NAT_LOG_FIELD_IDX_UNASSIGN_TS_SEC:
                        item = natLogFieldIdxUnassignTsSec;
                        break;

                    case NAT_LOG_FIELD_IDX_IPV4_INT_ADDR:
                        item = natLogFieldIdxIpv4IntAddr;
                        break;

                    case NAT_LOG_FIELD_IDX_IPV4_EXT_ADDR:
                        item = natLogFieldIdxIpv4ExtAddr;
                        break;

                    case NAT_LOG_FIELD_IDX_EXT_PORT_FIRST:
                        item = natLogFieldIdxExtPortFirst;
                        break;

                    case NAT_LOG_FIELD_IDX_EXT_PORT_LAST:
                        item = natLogFieldIdxExtPortLast;
                        break;
                    }                    
                }
            if( item != null )
            {
                item.offset = fieldOffset;
                item.length = length;
                item.init = true;
            }

            // Advances for every field, matched or not. Example: fields (type 8, length 4), (type
            // 12, length 4), (type 1, length 4) put ip4SrcAddressItem at 0, ip4DstAddressItem at 4
            // and inOctetsItem at 8, and dataLength ends at 12.
            fieldOffset += length;
            offset += 4;
        }
        // Cleared first so that a template matching none of the kinds leaves all three false.
        flowLog = false;
        seNatLog = false;
        hslNatLog = false;
        // An IN_BYTES field makes this a traffic template, but only with a 4- or 8-byte length.
        // Any other length logs a warning and leaves flowLog false, and the NAT checks are then
        // not tried.
        if( inOctetsItem.init )
        {
            if( inOctetsItem.length != 4 && inOctetsItem.length != 8 )
            {
                log.warn( "Template " + templateId + ". Collector support only 4 and 8 bytes length for IN_BYTES field!" );
            }
            else
            {
                flowLog = true;
            }
        }
        else
        {
            // Without IN_BYTES, the external IPv4 address field marks a NAT log template; failing
            // that, the HSL event field does.
            if ( natLogFieldIdxIpv4ExtAddr.init )
            {
                seNatLog = true; 
            }
            else
            {
                if ( hslNatLogFieldEvent != null && hslNatLogFieldEvent.init )
                {
                    hslNatLog = true;
                }
                else
                {
                    log.warn( "Template " + templateId + ". Field IN_BYTES not init!" );
                }
            }
        }

        dataLength = fieldOffset;

        int position = readBuffer.position();
        // Here length is the field again, the template size. The bulk get moves the position,
        // which is then put back so the caller still sees the template start.
        byte[] data = new byte[ length ];
        readBuffer.get( data );
        readBuffer.position( position );
        this.data = data;
    }

    /**
     * Field types above the table size, matched in the switch in parse.
     */
    private static final int NAT_LOG_FIELD_IDX_CONTEXT_ID = 24628;
    private static final int NAT_LOG_FIELD_IDX_CONTEXT_NAME = 24629;
    private static final int NAT_LOG_FIELD_IDX_ASSIGN_TS_SEC = 24630;
    private static final int NAT_LOG_FIELD_IDX_UNASSIGN_TS_SEC = 24631;
    private static final int NAT_LOG_FIELD_IDX_IPV4_INT_ADDR = 24632;
    private static final int NAT_LOG_FIELD_IDX_IPV4_EXT_ADDR = 24633;
    private static final int NAT_LOG_FIELD_IDX_EXT_PORT_FIRST = 24634;
    private static final int NAT_LOG_FIELD_IDX_EXT_PORT_LAST = 24635;

    /**
     * Поле, хранящее IP преобразованного внутреннего адреса.
     */
    private static final int HSL_NAT_LOG_FIELD_TRANSLATED_SOURCE_IP_ADDRESS = 225;
    /**
     * Поле, хранящее порт преобразованного внутреннего адреса.
     */
    private static final int HSL_NAT_LOG_FIELD_TRANSLATED_SOURCE_PORT = 227;
    /**
     * Поле, хранящее идентификатор VRF.
     */
    private static final int HSL_NAT_LOG_FIELD_VRF_ID = 234;

    /**
     * Поле, которое описывает события, связанные с преобразованием сетевых адресов.
     */
    private static final int HSL_NAT_LOG_FIELD_EVENT = 230;
    /**
     * Поле, хранящее время инициации NAT.
     */
    private static final int HSL_NAT_LOG_FIELD_TIMESTAMP = 323;
}
