/*
 * Reads characters from a TelnetNVTChannel one at a time into a buffer and tests a Criterium
 * against the whole text after each character. The text is returned when the condition holds or
 * the stream ends. Waiting too long ends with OperationTimedoutException carrying the text read so
 * far.
 */
package seltevo.billing.server.util.telnet.old;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Чтение вывода телнет сервера до искомой строки или условия.
 */
public class TelnetInputStreamConsumer
{
    /**
     * Условие окончания чтения по уже прочитанному тексту.
     */
    public static interface Criterium
    {
        /**
         * Receives all text read so far in this call, not just the newest character.
         */
        public boolean checkCondition( String text );
    }

    private final TelnetNVTChannel channel;

    /**
     * Время ожидания (мс), 0 - без ограничения.
     */
    private int timeout = 0;

    public TelnetInputStreamConsumer( TelnetNVTChannel channel )
    {
        this.channel = channel;
    }

    public void setConsumptionOperationsTimeout( int timeout )
    {
        this.timeout = timeout;
    }

    public String consumeInputUntilStringFound( final String end )
        throws IOException, OperationTimedoutException
    {
        return consumeByCriteria( new Criterium()
        {
            @Override
            public boolean checkCondition( String text )
            {
                // Checked after every character, so this returns as soon as the text ends with
                // end, e.g. at a "> " prompt.
                return text.endsWith( end );
            }
        } );
    }

    /**
     * Чтение до выполнения условия; конец потока возвращает прочитанное.
     */
    public String consumeByCriteria( Criterium criterium )
        throws IOException, OperationTimedoutException
    {
        StringBuilder sb = new StringBuilder();
        long start = System.currentTimeMillis();
        while( true )
        {
            int c;
            try
            {
                // A read timeout set on the underlying socket surfaces here and is reported the
                // same way as the own limit.
                c = channel.read();
            }
            catch( SocketTimeoutException e )
            {
                throw new OperationTimedoutException( "Timeout, read: " + sb );
            }
            if( c < 0 )
            {
                return sb.toString();
            }
            sb.append( (char)c );
            if( criterium.checkCondition( sb.toString() ) )
            {
                return sb.toString();
            }
            // Checked only after a character arrives, so this limit does not cut a blocked read
            // short. Zero turns the check off.
            if( timeout > 0 && System.currentTimeMillis() - start > timeout )
            {
                throw new OperationTimedoutException( "Timeout, read: " + sb );
            }
        }
    }

    public void close()
        throws IOException
    {
        channel.close();
    }
}
