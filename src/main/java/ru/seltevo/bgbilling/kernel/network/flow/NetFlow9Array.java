/*
 * Decodes NetFlow version 9 data into a fixed pool of preallocated NetFlow9Record objects. It
 * shares a caller-owned map of templates keyed by template id, so templates learned from one
 * packet decode the data FlowSets of later packets. parsePacket fills the pool from one bare
 * datagram that starts at buffer index 0. The static next walks a buffer of stored packets, each
 * behind a 16-byte prefix, and hands every data record to a Netflow9Processor. This class is such
 * a processor: process stores records until capacity is reached, and the instance next clears size
 * and the full flag before each batch.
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
public class NetFlow9Array extends FlowArray<NetFlow9Record>
    implements Netflow9Processor
{
    private static final Logger log = Logger.getLogger( NetFlow9Array.class );

    /**
     * A record arrived while the array was full.
     */
    private boolean full;

    /**
     * Allocates capacity empty records up front, so parsing only overwrites them; create throws
     * IllegalArgumentException for a capacity of zero or less.
     */
    public NetFlow9Array( int capacity )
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
        // Each slot gets its own record object, which every later parse reuses in place.
        for( int i = 0; i < count; i++ )
        {
            list.add( new NetFlow9Record() );
        }
        return list;
    }

    /**
     * Задает содержимое массива из буфера.
     * @param data буфер с данными
     * @param millis системное время получения пакета
     * @return true - данные разобраны, false - ошибка
     */
    public final boolean parsePacket( ByteBuffer data, long millis, ConcurrentMap<Integer, NetFlow9Template> templates )
    {
        // The starting position is kept so the finally block restores it on true, false or an
        // exception. Reads use absolute indexes from 0, so the datagram must begin at index 0
        // whatever the position is.
        int stardPosition = data.position();
        try
        {
            // Each call replaces the previous contents: size restarts at 0 and records are
            // overwritten in place.
            size = 0;

            // заголовок NetFlow версии 9
            int offset = 0;

            // версия, должна быть 9
            int version = data.getShort( offset ) & 0xFFFF;
            offset += 2;

            // количество FlowSet записей (template, option, data)
            int count = data.getShort( offset ) & 0xFFFF;
            offset += 2;

            // A packet whose version is not 9 stops with false before any FlowSet is read, leaving
            // size at 0.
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

            if( log.isTraceEnabled() )
            {
                log.trace( "NetFlow9 packet, count: " +  count + "; limit: " + limit );
            }

            // After the 20-byte header (2+2+4+4+4+4), FlowSets are read up to the buffer limit,
            // not up to a length taken from the header.
            for( int i = 0; offset < limit; i++  )
            {
                // The position is set to the FlowSet start because template parsing and record
                // reads take their start from the position.
                data.position( offset );

                // id
                final int id = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                // длина FlowSet записи
                final int length = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                // конец FlowSet записи
                final int end = offset - 4 + length;

                // length includes the 4-byte FlowSet header, so end is the FlowSet start plus
                // length. A value below 4 cannot hold that header, so the whole packet ends with
                // false; records already stored stay counted in size.
                if( length < 4 )
                {
                    log.error( "Incorrect FlowSet length: " + length );
                    return false;
                }

                if( log.isTraceEnabled() )
                {
                    log.trace( "FlowSet id: " + id + "; offset: " + ( offset - 4 ) + "; length: " + length + "; limit: " + end );
                }

                // Id 0 is a template FlowSet and other ids up to 255 are skipped; larger ids name a
                // template defined earlier, possibly in another packet.
                if( id > 255 )
                {
                    log.trace( "Data flowset." );
                    // чтение из data согласно шаблона
                    final Integer templateId = Integer.valueOf( id );
                    // A data FlowSet whose template id is not yet in the map is skipped whole by
                    // the jump to end below.
                    NetFlow9Template template = templates.get( templateId );
                    if( template != null )
                    {
                        if( log.isTraceEnabled() )
                        {
                            log.trace( "Template data length: " + template.dataLength );
                        }

                        int j = 0;
                        // A record is stored only while it fits wholly before end and a slot is
                        // free. For example, a FlowSet at 20 with length 48 has records up to 68;
                        // with dataLength 11 they start at 24, 35, 46 and 57, and any tail shorter
                        // than one record is skipped. A dataLength of 0 stores nothing and keeps
                        // the loop from spinning; j counts only this FlowSet's records.
                        for( ; template.dataLength > 0 && offset + template.dataLength <= end && size + j < array.length; offset += template.dataLength )
                        {
                            data.position( offset );

                            // чтение записи и сохранение в массив
                            NetFlow9Record record = array[size + j];
                            record.fillData( data, template );
                            // The receive time passed in replaces the time fillData computed from
                            // the record bytes.
                            record.milliseconds = millis;

                            if( log.isTraceEnabled() )
                            {
                                log.trace( "Record: " + j +  "; offset: " + offset + "\n" + record );
                            }
                            j++;
                        }
                        size += j;
                    }
                }
                else if( id == 0 )
                {
                    if( log.isTraceEnabled() )
                    {
                        log.trace( "Template flowset!" );
                    }

                    // это шаблон

                    // пакет содержит один и более шаблонов
                    for( ; offset < end; )
                    {
                        // идентификатор шаблона
                        int templateId = data.getShort( offset ) & 0xFFFF;
                        // A known template is parsed again into the same object, so a new
                        // definition for that id replaces its layout for later lookups. An unseen
                        // id gets a new object put into the shared map.
                        NetFlow9Template template = templates.get( templateId );
                        if( template == null )
                        {
                            template = new NetFlow9Template();
                            data.position( offset );
                            template.parse( data );
                            templates.put( templateId, template );
                        }
                        else
                        {
                            data.position( offset );
                            template.parse( data );
                        }
                        // parse sets template.length to the size of this definition. A value of
                        // zero or less stops this FlowSet instead of looping at the same offset,
                        // and the jump to end still moves on.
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

                // переход к следующей FlowSet записи
                offset = end;
            }
            // Reaching the buffer limit ends parsing with true.
            return true;
        }
        finally
        {
            data.position( stardPosition );
        }
    }

    /**
     * Starts a fresh batch: size and full are cleared, then the static walker feeds each record
     * back through process. The returned offset is the first packet not consumed, where the next
     * call should begin.
     */
    public final int next( ByteBuffer data, ConcurrentMap<Integer, NetFlow9Template> templates )
        throws Exception
    {
        size = 0;
        full = false;
        return next( data, templates, this );
    }

    /**
     * Called by the static next for each data record, with the packet time from the 16-byte
     * prefix. Once size reaches capacity, a record is not stored and only sets full, and every
     * later record in the batch does the same.
     */
    @Override
    public void process( ByteBuffer data, int offset, long millis, NetFlow9Template template )
    {
        // Templates with flowLog off are dropped; a record arriving once the array is full marks
        // it full, and next then leaves that packet for the next call.
        if( !template.flowLog )
        {
            return;
        }
        if( size >= array.length )
        {
            full = true;
            return;
        }

        // fillData takes the record start from the buffer position, so the position must be set
        // first.
        data.position( offset );

        // чтение записи и сохранение в массив
        NetFlow9Record record = array[size];
        record.fillData( data, template );
        // The packet time overwrites the time fillData derived from the record.
        record.milliseconds = millis;

        if( log.isTraceEnabled() )
        {
            log.trace( "Record: " + size +  "; offset: " + offset + "\n" + record );
        }

        size++;
    }

    /**
     * Walks stored packets from the current position. Each packet starts with a 16-byte prefix
     * holding an 8-byte receive time at its start and the packet length as an int at byte 12,
     * followed by the NetFlow packet. Any Netflow9Processor works, but the rollback at the end of
     * a packet applies only to a NetFlow9Array. The method returns the offset where reading should
     * resume and leaves the position there.
     */
    public static int next( ByteBuffer data, ConcurrentMap<Integer, NetFlow9Template> templates, Netflow9Processor processor )
        throws Exception
    {
        int offset = data.position();
        // The walk continues only while at least two bytes remain before the limit.
        int end = data.limit() - 1;

        try
        {
            int endOffset;
            for(; ( offset < end ); offset = endOffset )
            {
                int packetStart = offset;
                // This is size before the packet, used to undo a packet that overflows the pool.
                // It is 0 for other processor types, which disables the undo.
                int packetSize = processor instanceof NetFlow9Array ? ((NetFlow9Array)processor).size : 0;

                // время прихода потока
                long time = data.getLong( offset );

                // длина пакета
                int length = data.getInt( offset + 12 );
                // endOffset is taken after the prefix is skipped, so length counts only the
                // NetFlow bytes: a packet at 100 with length 200 ends at 316.
                offset += 16;

                // конец пакета
                endOffset = ( offset + length );

                int version = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                int flowSetCount = data.getShort( offset ) & 0xFFFF;
                offset += 2;

                // Unlike parsePacket, a wrong version is only logged, and the packet is still read
                // as version 9.
                if( version != 9 )
                {
                    log.error( "Incorrect NetFlow version: " + version );
                }

                if( log.isTraceEnabled() )
                {
                    log.trace( "NetFlow9 packet, count: " + flowSetCount );
                }

                // system uptime (4b), unix secs (4b), package sequence (4b), source_id (4b)
                offset += 16;

                int templateEndOffset;
                // Each iteration moves offset to the FlowSet end, so ids 1 to 255 and data without
                // a known template are skipped.
                for(; offset < endOffset; offset = templateEndOffset )
                {
                    // длина FlowSet записи
                    data.position( offset );
                    int templateId = data.getShort( offset ) & 0xFFFF;
                    int templateLength = data.getShort( offset + 2 ) & 0xFFFF;
                    templateEndOffset = offset + templateLength;

                    // A FlowSet shorter than its own header ends this packet's FlowSets, and the
                    // outer loop then jumps to endOffset.
                    if( templateLength < 4 )
                    {
                        log.error( "Incorrect FlowSet length: " + templateLength );
                        break;
                    }

                    if( log.isTraceEnabled() )
                    {
                        log.trace( "FlowSet id: " + templateId + "; offset: " + offset + "; length: " + templateLength + "; end: " + templateEndOffset );
                    }

                    if( templateId > 255 )
                    {
                        log.trace( "Data flowset." );
                        // чтение из data согласно шаблона
                        NetFlow9Template template = templates.get( templateId );

                        if( template != null )
                        {
                            offset += 4;

                            if( log.isTraceEnabled() )
                            {
                                log.trace( "Template data length: " + template.dataLength );
                            }

                            // startOffset is the end of the record at offset, so a record is
                            // processed only if it ends at or before templateEndOffset. For
                            // example, a FlowSet of length 30 at 40 ends at 70; with dataLength
                            // 12, records at 44 and 56 are processed, and the 2 bytes left over
                            // are skipped.
                            int startOffset = offset + template.dataLength;

                            for(; template.dataLength > 0 && startOffset <= templateEndOffset; offset += template.dataLength, startOffset += template.dataLength )
                            {
                                // Every record is passed on even after the pool is full; process
                                // then only sets the flag.
                                processor.process( data, offset, time, template );
                            }
                        }
                    }
                    else if( templateId == 0 )
                    {
                        log.trace( "Template flowset!" );

                        // это шаблон
                        // пакет содержит один и более шаблонов
                        data.position( offset );
                        // Template definitions start after the 4-byte FlowSet header, and each
                        // parse reads from the position set to its start.
                        for( offset += 4; offset < templateEndOffset; )
                        {
                            // идентификатор шаблона
                            int templateType = data.getShort( offset ) & 0xffff;

                            NetFlow9Template template = templates.get( templateType );
                            if( template == null )
                            {
                                template = new NetFlow9Template();
                                data.position( offset );
                                template.parse( data );
                                templates.put( templateType, template );
                            }
                            else
                            {
                                data.position( offset );
                                template.parse( data );
                            }

                            // A non-positive length from parse stops this FlowSet rather than
                            // re-reading the same offset.
                            if( template.length <= 0 )
                            {
                                break;
                            }

                            offset += template.length;
                        }

                        if( log.isTraceEnabled() )
                        {
                            log.trace( "Offset: " + offset );
                        }
                    }
                }

                // The array filled up inside this packet: the packet is left for the next call,
                // unless it alone exceeds the capacity.
                if( packetSize > 0 && ((NetFlow9Array)processor).full )
                {
                    ((NetFlow9Array)processor).size = packetSize;
                    // Rewinding to packetStart points the returned offset and the position at this
                    // packet's prefix, so the next call parses it again, templates included.
                    offset = packetStart;
                    break;
                }
            }

            return offset;
        }
        finally
        {
            // This also runs when a read past the limit throws, so the position then marks
            // wherever offset had reached.
            data.position( offset );
        }
    }

}
