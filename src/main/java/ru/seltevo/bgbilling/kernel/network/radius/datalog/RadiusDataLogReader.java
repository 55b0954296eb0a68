/*
 * Reads logged RADIUS traffic back one record at a time: after readNext succeeds, each record is
 * an 8-byte millisecond timestamp followed by an encoded packet, both read from the shared read
 * buffer.
 */
package ru.seltevo.bgbilling.kernel.network.radius.datalog;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogReader;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.Utils;

public class RadiusDataLogReader
    extends BGDataLogReader<RadiusDataLog>
{
    private static final Logger log = Logger.getLogger( RadiusDataLogReader.class );

    public RadiusDataLogReader( RadiusDataLog dataLog )
    {
        super( dataLog );
        // Setting the position to capacity leaves no remaining bytes, so nothing counts as unread
        // before the first readNext.
        readBuffer.position( readBuffer.capacity() );
    }

    /**
     * Returns null both at the end of the log and on a damaged record; the timestamp goes out
     * through millis[0].
     */
    public RadiusPacket read( long[] millis )
    {
        if( readNext() )
        {
            try
            {
                millis[0] = readBuffer.getLong();
                return RadiusPacket.parse( readBuffer, true );
            }
            catch( Exception e )
            {
                ByteBuffer bb = readBuffer.duplicate();
                byte[] dd = new byte[readBuffer.remaining()];
                bb.get( dd );
                log.error( dataLog.getFile() );
                log.error( Utils.bytesToString( dd ) );
                dd = new byte[readBuffer.capacity()];
                bb.clear();
                bb.get( dd );
                log.error( Utils.bytesToString( dd ) );
                log.error( "Exception", e );

                // Jumping to the limit drops the rest of the damaged chunk, so the next call moves
                // on instead of failing on the same bytes.
                readBuffer.position( readBuffer.limit() );
            }
        }
        return null;
    }
}
