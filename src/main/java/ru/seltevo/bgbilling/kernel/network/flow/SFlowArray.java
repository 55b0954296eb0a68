package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SFlowArray
    extends FlowArray<SFlowRecord>
{
    private static Logger logger = Logger.getLogger( SFlowArray.class );

    public SFlowArray( int size )
    {
        super( SFlowArray.create( size ) );
    }

    private static final List<SFlowRecord> create( int size )
    {
        if( size <= 0 )
        {
            size = 8192;
        }

        List<SFlowRecord> recordList = new ArrayList<>( size );
        for( int i = 0; i < size; i++ )
        {
            SFlowRecord rec = new SFlowRecord();
            recordList.add( rec );
        }
        return recordList;
    }

    private SFlowRecord get( int index )
    {
        try
        {
            return array[index];
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Expand SFlowArray: " + array.length + " => " + ( array.length * 2 ) );
            }

            SFlowRecord[] recs = new SFlowRecord[array.length * 2];
            System.arraycopy( array, 0, recs, 0, array.length );
            for( int i = array.length, size = recs.length; i < size; i++ )
            {
                recs[i] = new SFlowRecord();
            }
            array = recs;
            return array[index];
        }
    }

    /**
     * Обработка пакета, полученного извне.
     */
    public final boolean parsePacket( ByteBuffer data, long millis )
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Parsing sFlow" );
        }

        int bufferPosition = data.position();
        try
        {
            int flowCount = 0;

            try
            {
                int sFlowVersion = data.getInt();
                int ipVersion = data.getInt();

                if( sFlowVersion != 5 && sFlowVersion != 4 )
                {
                    this.size = 0;
                    logger.error( "Incompatible sFlow version: " + sFlowVersion );
                    return false;
                }
                if( ipVersion != 1 )
                {
                    logger.error( "sFlow packet parse, can't work with this IP version(6?)" );
                    this.size = 0;
                    return false;
                }

                // IP agent addr
                data.getInt();
                if( sFlowVersion == 5 )
                {
                    data.getInt(); // sub agent ID
                }

                data.getInt(); // datagram sequence number
                data.getInt(); // switch uptime
                long samplesCount = data.getInt() & 0xffffffffL; // количество
                                                                    // структурок

                if( logger.isDebugEnabled() )
                {
                    logger.debug( "samples: " + samplesCount );
                }

                for( long sampleNum = 0; sampleNum < samplesCount; sampleNum++ )
                {
                    int formatSampleData = data.getInt();

                    int sampleLength;
                    if( sFlowVersion == 5 )
                    {
                        sampleLength = data.getInt();
                    }
                    else
                    {
                        sampleLength = -1;
                    }

                    int position = data.position();

                    switch( formatSampleData )
                    {
                        case 0x00000001: // 1 == Sampled_flow
                        case 0x00000003: /* protocol version 5 */

                            logger.debug( "Flow Sample" );

                            data.position( data.position() - 8 );
                            SFlowRecord flow = get( flowCount++ );
                            flow.sFlowVersion = sFlowVersion;
                            flow.fillData( data );

                            flow.setMilliseconds( millis );
                            break;
                        case 0x00000002: // 2 == Counters_sample,
                        case 0x00000004: /* protocol version 5 */
                            logger.debug( "Counter Sample" );

                            if( sFlowVersion == 5 )
                            {
                                // пропускаем до конца структуры, поскольку
                                // нужны только потоки
                                data.position( data.position() + sampleLength );
                            }
                            else
                            {
                                // теперь пробежимся по структурке.
                                data.getInt(); // sequence number
                                data.getInt(); // source id class & index = IF
                                data.getInt(); // counter block version

                                int counterVersion = data.getInt();
                                switch( counterVersion )
                                {
                                    //@formatter:off
                                    case 1: data.position( data.position() + 76 ); break; // Generic Interface
                                    case 2: data.position( data.position() + 56 ); break; // Ethernet Interface
                                    case 3: data.position( data.position() + 76 ); break; // 76 Token Ring
                                    case 4: data.position( data.position() +  4 ); break; //  4 100BaseVG
                                    case 5: data.position( data.position() + 60 ); break; // 60 VLAN
                                    case 6: data.position( data.position() +  4 ); break; //  4 Processor
                                    case 7: data.position( data.position() + 24 ); break; // 24 Radio Utilization
                                    //@formatter:on
                                    default:
                                        logger.error( "sFlow counterVersion error" );
                                        return false;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if( sampleLength >= 0 )
                    {
                        data.position( position + sampleLength );
                    }
                }

            }
            catch( BufferUnderflowException ex )
            {
                logger.error( "sFlow packet parse, " + ex.getMessage() + "; pos=" + data.position(), ex );
            }
            if( data.remaining() != 0 )
            {
                logger.error( "sFlow packet length error" );
                return false;
            }
            this.size = flowCount;
        }
        catch( BufferUnderflowException e )
        {
            logger.error( "Corrupted sFlow packet", e );
            return false;
        }
        finally
        {
            data.position( bufferPosition );
        }
        return true;
    }

    /**
     * Парсинг буфера на наличие sFlow.
     */
    public int next( ByteBuffer data )
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Parsing sFlow" );
        }

        int arrayOffset = 0;
        int bufferLimit = data.limit() - 1;
        int offset = data.position();

        try
        {
            while( offset < bufferLimit )
            {
                // скопом читаем по ивент кадру
                long millis = data.getLong();

                int sFlowVersion = data.getInt();
                int ipVersion = data.getInt();

                if( sFlowVersion != 5 && sFlowVersion != 4 )
                {
                    logger.error( "Incompatible sFlow version: " + sFlowVersion );
                    offset = bufferLimit + 1;
                    break; // дальше продолжить чтение уже не можем
                }
                if( ipVersion != 1 )
                {
                    logger.error( "sFlow packet parse, can't work with this IP version(6?)" );
                    offset = bufferLimit + 1;
                    break; // дальше продолжить чтение уже не можем
                }

                // IP agent addr
                data.getInt();
                if( sFlowVersion >= 5 )
                {
                    data.getInt(); // sub agent ID
                }

                data.getInt(); // datagram sequence number
                data.getInt(); // switch uptime
                long samplesCount = data.getInt() & 0xffffffffL; // количество
                                                                    // структурок

                if( logger.isDebugEnabled() )
                {
                    logger.debug( "samples: " + samplesCount );
                }

                for( long sampleNum = 0; sampleNum < samplesCount; sampleNum++ )
                {
                    int formatSampleData = data.getInt();
                    int sampleLength = data.getInt();

                    switch( formatSampleData )
                    {
                        case 0x00000001: // 1 == Sampled_flow
                        case 0x00000003: /* protocol version 5 */

                            logger.debug( "Flow Sample" );

                            int lim = data.limit();

                            data.limit( data.position() + sampleLength );
                            data.position( data.position() - 8 );

                            ByteBuffer bb = data.slice();
                            data.position( data.limit() );
                            data.limit( lim );

                            int o = arrayOffset++;
                            SFlowRecord flow = this.array[o];
                            flow.sFlowVersion = sFlowVersion;
                            flow.fillData( bb );

                            flow.setMilliseconds( millis );
                            break;
                        case 0x00000002: // 2 == Counters_sample,
                        case 0x00000004: /* protocol version 5 */
                            logger.debug( "Counter Sample" );

                            // пропускаем до конца структуры
                            data.position( data.position() + sampleLength );
                            break;
                        default:
                            break;
                    }

                }

                offset = data.position();
            }

            this.size = arrayOffset;
        }
        catch( BufferUnderflowException ex )
        {
            logger.error( "sFlow packet parse, " + ex.getMessage() + "; pos=" + data.position(), ex );
            throw ex;
        }
        return offset;
    }
}
