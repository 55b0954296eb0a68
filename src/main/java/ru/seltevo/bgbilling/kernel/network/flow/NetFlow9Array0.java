/*
 * Fills a fixed pool of preallocated NetFlow9Record objects from NetFlow version 9 data. It uses a
 * caller-owned map of templates keyed by template id, so templates learned in one packet decode
 * data in later ones. parsePacket decodes one bare datagram starting at buffer index 0 and logs at
 * debug level. next reads a buffer of stored packets, each preceded only by an 8-byte receive
 * time, and finds where a packet ends by looking for the next such time. next stores every data
 * record regardless of the template's flowLog and stops once the pool is full, returning the
 * offset to resume from.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Массив NetFlow записей.
 *
 */
public class NetFlow9Array0 extends FlowArray<NetFlow9Record>
{
    private static final Logger log = Logger.getLogger( NetFlow9Array0.class );

    /**
     * Allocates capacity records up front; create rejects a capacity below 1 with
     * IllegalArgumentException.
     */
    public NetFlow9Array0( int capacity )
    {
        super( create( capacity ) );
    }

    /**
     * Создание массива.
     * @param count размер массива
     * @return список записей
     */
    private final static List<NetFlow9Record> create( int count )
    {
        if( count <= 0 )
        {
            throw new IllegalArgumentException( String.valueOf( count ) );
        }

        final List<NetFlow9Record> list = new ArrayList<NetFlow9Record>( count );
        // Every slot holds its own record, overwritten in place by later parses.
        for( int i = 0; i < count; i++ )
        {
            list.add( new NetFlow9Record() );
        }
        return list;
    }

    /**
     * Задает содержимое массива из буфера.
     * @param data буфер с данными
     * @param time системное время получения пакета
     * @return true - данные разобраны, false - ошибка
     */
    public final boolean parsePacket( ByteBuffer data, long time, ConcurrentMap<Integer, NetFlow9Template> templates )
    {
        // Absolute reads start at index 0 whatever the position is; the position is put back in
        // finally on every exit.
        int stardPosition = data.position();
        try
        {
            // size restarts at 0, so each call replaces the earlier contents.
            this.size = 0;

            // заголовок NetFlow версии 9
            int offset = 0;

            // версия, должна быть 9
            int version = data.getShort( offset ) & 0xFFFF;
            offset += 2;

            // количество FlowSet записей (template, option, data)
            int count = data.getShort( offset ) & 0xFFFF;
            offset += 2;

            // A version other than 9 yields false before any FlowSet is read.
            if( version != 9 )
            {
                log.error( "Incorrect NetFlow version: " + version );
                return false;
            }

            // system uptime
            offset += 4;

            // unix secs
            offset += 4;

            // package sequence
            offset += 4;

            // source_id
            offset += 4;

            // datagram len
            int limit = data.limit();

            if( log.isDebugEnabled() )
            {
                log.debug( "NetFlow9 packet, count: " +  count + "; limit: " + limit );
            }

            // After the 20-byte header, FlowSets are read until the buffer limit.
            for( int i = 0; offset < limit; i++  )
            {
                data.position( offset );

                // id
                final int id = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                // длина FlowSet записи
                final int length = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                // конец FlowSet записи
                final int end = offset - 4 + length;

                // The FlowSet length includes its 4-byte header, so end is the FlowSet start plus
                // length. Shorter lengths abort with false, and records already stored stay
                // counted.
                if( length < 4 )
                {
                    log.error( "Incorrect FlowSet length: " + length );
                    return false;
                }

                if( log.isDebugEnabled() )
                {
                    log.debug( "FlowSet id: " + id + "; offset: " + ( offset - 4 ) + "; length: " + length + "; limit: " + end );
                }

                if( id > 255 )
                {
                    log.debug( "Data flowset." );
                    // чтение из data согласно шаблона
                    final Integer templateId = Integer.valueOf( id );
                    // A data FlowSet whose template has not been seen is skipped by the jump to
                    // end.
                    NetFlow9Template template = templates.get( templateId );
                    if( template != null )
                    {
                        if( log.isDebugEnabled() )
                        {
                            log.debug( "Template data length: " + template.dataLength );
                        }

                        int j = 0;
                        // Records are taken while one fits wholly before end and a slot is free.
                        // For example, a FlowSet of length 40 at 100 has records up to 140; with
                        // dataLength 9 they start at 104, 113, 122 and 131, the last ending
                        // exactly at 140.
                        for( ; template.dataLength > 0 && offset + template.dataLength <= end && this.size + j < this.array.length; offset += template.dataLength )
                        {
                            data.position( offset );

                            // чтение записи и сохранение в массив
                            NetFlow9Record record = this.array[this.size + j];
                            record.fillData( data, template );
                            // The receive time replaces the time fillData derived from the record
                            // bytes.
                            record.milliseconds = time;

                            if( log.isDebugEnabled() )
                            {
                                log.debug( "Record: " + j +  "; offset: " + offset + "\n" + record );
                            }
                            j++;
                        }
                        this.size += j;
                    }
                }
                else if( id == 0 )
                {
                    log.debug( "Template flowset!" );
                    // это шаблон

                    // пакет содержит один и более шаблонов
                    for( ; offset < end; )
                    {
                        // идентификатор шаблона
                        final int type = data.getShort( offset ) & 0xFFFF;
                        // An existing template is re-parsed into the same object, so a new
                        // definition for its id replaces the old layout. Unseen ids get a new
                        // object added to the map.
                        NetFlow9Template template = templates.get( type );
                        if( template == null )
                        {
                            template = new NetFlow9Template();
                            data.position( offset );
                            template.parse( data );
                            templates.put( type, template );
                        }
                        else
                        {
                            data.position( offset );
                            template.parse( data );
                        }
                        // A non-positive length from parse stops this FlowSet instead of looping
                        // on the same offset.
                        if( template.length <= 0 )
                        {
                            break;
                        }
                        offset = offset + template.length;
                    }

                    if( log.isDebugEnabled() )
                    {
                        log.debug( "Offset: " + offset );
                    }
                }

                // переход к следующей FlowSet записи
                offset = end;
            }
            return true;
        }
        finally
        {
            data.position( stardPosition );
        }
    }

    /**
     * Unlike NetFlow9Array.next, each packet has only an 8-byte time prefix and no length. The
     * returned offset, also left as the position, is where the next call should start.
     */
    public final int next( ByteBuffer data, ConcurrentMap<Integer, NetFlow9Template> templates )
    {
        int offset = data.position();

        this.size = 0;

        // The loop requires offset to stay at least two bytes short of the limit.
        int limit = data.limit() - 1;

        try
        {
            for(; ( offset < limit ); )
            {
                // A full pool ends the batch at the start of the next packet.
                if( this.size == this.array.length )
                {
                    break;
                }
                int packetStart = offset;
                // This is size before the packet, restored if the packet does not fit.
                int packetSize = this.size;

                // время прихода потока
                long time = data.getLong( offset );
                offset += 8;
                
                int version = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                int count = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                // A wrong version is only logged, and the rest is still read as version 9.
                if( version != 9 )
                {
                    log.error( "Incorrect NetFlow version: " + version );
                }

                if( log.isDebugEnabled() )
                {
                    log.trace( "NetFlow9 packet, count: " +  count );
                }

                // остаток заголовка NetFlow v9
                offset += 16;

                // The 8-byte time plus the 20-byte header put the first FlowSet 28 bytes after
                // packetStart.
                int end;
                for(; offset < limit; offset = end )
                {
                    // длина FlowSet записи
                    data.position( offset );
                    // время в пределах 24 часов означает начало следующего пакета
                    long timeTest = data.getLong( offset );
                    // With no length in the prefix, each FlowSet start is first read as an 8-byte
                    // time. A value strictly within 86,400,000 ms of this packet's time ends the
                    // FlowSet loop, and the outer loop reads a new packet from there. With time
                    // 1,000,000,000,000, any value between 999,913,600,000 and 1,000,086,400,000
                    // counts.
                    if( ( timeTest > ( time - 24 * 60 * 60 * 1000 ) ) && ( timeTest < ( time + 24 * 60 * 60 * 1000 ) ) )
                    {
                        break;
                    }
                    final int id = data.getShort( offset ) & 0xFFFF;
                    final int length = data.getShort( offset + 2 ) & 0xFFFF;
                    end = offset + length;

                    // A length below the 4-byte FlowSet header stops the FlowSet loop.
                    if( length < 4 )
                    {
                        log.error( "Incorrect FlowSet length: " + length );
                        break;
                    }

                    if( log.isTraceEnabled() )
                    {
                        log.trace( "FlowSet id: " + id + "; offset: " + offset + "; length: " + length + "; end: " + end );
                    }

                    if( id > 255 )
                    {
                        log.trace( "Data flowset." );
                        // чтение из data согласно шаблона
                        final Integer templateId = Integer.valueOf( id );
                        NetFlow9Template template = templates.get( templateId );
                        if( template != null )
                        {
                            // Skips the FlowSet header to reach the first record.
                            offset += 4;

                            if( log.isTraceEnabled() )
                            {
                                log.trace( "Template data length: " + template.dataLength );
                            }

                            // currentOffset is the last start at which a whole record still fits:
                            // with end 140 and dataLength 9 it is 131.
                            int currentOffset = end - template.dataLength;
                            // The loop update advances size only after the record at that slot has
                            // been filled.
                            for(; template.dataLength > 0 && offset <= currentOffset && this.size < this.array.length; ++this.size )
                            {
                                data.position( offset );

                                // чтение записи и сохранение в массив
                                NetFlow9Record record = this.array[this.size];
                                record.fillData( data, template );
                                record.milliseconds = time;

                                if( log.isTraceEnabled() )
                                {
                                    log.trace( "Record: " + this.size +  "; offset: " + offset + "\n" + record );
                                }

                                offset += template.dataLength;
                            }

                            // The array is full and this packet still has records: the packet is
                            // left for the next call, unless it alone exceeds the capacity.
                            if( this.size == this.array.length && template.dataLength > 0 && offset <= currentOffset && packetSize > 0 )
                            {
                                // The undo restores size and returns the prefix offset, so the
                                // next call re-reads the packet from its time. When packetSize is
                                // 0, the stored part is kept and records past capacity are not
                                // stored.
                                this.size = packetSize;
                                offset = packetStart;
                                return offset;
                            }
                        }
                    }
                    else if( id == 0 )
                    {
                        log.trace( "Template flowset!" );

                        // это шаблон
                        // пакет содержит один и более шаблонов
                        data.position( offset );
                        // Template definitions follow the 4-byte FlowSet header.
                        for( offset += 4; offset < end; )
                        {
                            // идентификатор шаблона
                            final int type = data.getShort( offset ) & 0xFFFF;

                            // A known id is re-parsed in place; a new id gets a new object put
                            // into the shared map.
                            NetFlow9Template template = templates.get( type );
                            if( template == null )
                            {
                                template = new NetFlow9Template();
                                data.position( offset );
                                template.parse( data );
                                templates.put( type, template );
                            }
                            else
                            {
                                data.position( offset );
                                template.parse( data );
                            }
                            // A non-positive length from parse ends this FlowSet instead of
                            // looping in place.
                            if( template.length <= 0 )
                            {
                                break;
                            }
                            offset = offset + template.length;
                        }

                        if( log.isTraceEnabled() )
                        {
                            log.trace( "Offset: " + offset );
                        }
                    }
                }
            }

            return offset;
        }
        finally
        {
            // The position is set to offset even if a read past the limit throws.
            data.position( offset );
        }
    }
}
