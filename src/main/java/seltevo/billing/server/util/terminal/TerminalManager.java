/*
 * Sends commands to a terminal as UTF-8 bytes and reads the answer until an end condition holds:
 * either the end string or a match of the regexp, whichever setter was called last. doCommand
 * writes and then reads, while doCommandAsync only writes, so a later readFromInput call collects
 * that output. Reading decodes each chunk as it arrives and checks the end condition after it. A
 * pending byte buffer carries an incomplete multibyte sequence over to the next read. The timeout
 * counts from the last data received, not from the start of the call.
 */
package seltevo.billing.server.util.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Обмен с терминалом: отправка команды и чтение вывода до конечной строки (приглашения)
 * или до совпадения регулярного выражения.
 */
public class TerminalManager
{
    private static final Logger log = Logger.getLogger( TerminalManager.class );

    private static final Charset CHARSET = Charset.forName( "UTF-8" );

    private final InputStream in;
    private final OutputStream out;

    /**
     * Предельное время ожидания вывода (мс), 0 - без ограничения.
     */
    private int timeout = 0;
    /**
     * Пауза между проверками наличия данных (мс).
     */
    private long readWait = 100;

    private String endString = null;
    private Pattern regexp = null;

    public TerminalManager( InputStream in, OutputStream out )
    {
        this.in = in;
        this.out = out;
    }

    public void setTimeout( int timeout )
    {
        this.timeout = timeout;
    }

    public void setReadWait( long readWait )
    {
        this.readWait = readWait;
    }

    /**
     * Clearing the regexp leaves the end string as the only condition that isEnd checks.
     */
    public void setEndString( String endString )
    {
        this.endString = endString;
        this.regexp = null;
    }

    public void setRegexp( String regexp )
    {
        // DOTALL lets a dot in the pattern span line breaks of multi-line output; a null argument
        // clears the regexp but keeps any end string.
        this.regexp = regexp != null ? Pattern.compile( regexp, Pattern.DOTALL ) : null;
        if( regexp != null )
        {
            this.endString = null;
        }
    }

    /**
     * Отправка команды и чтение ответа.
     */
    public String doCommand( String command )
        throws IOException, TimeoutException, InterruptedException
    {
        write( command );
        return readFromInput();
    }

    /**
     * Отправка команды без ожидания ответа.
     */
    public void doCommandAsync( String command )
        throws IOException
    {
        write( command );
    }

    private void write( String command )
        throws IOException
    {
        if( log.isDebugEnabled() )
        {
            log.debug( "-> " + command );
        }
        out.write( command.getBytes( CHARSET ) );
        out.flush();
    }

    /**
     * Чтение вывода до конечного условия. Конец потока завершает чтение, истечение времени -
     * TimeoutException с прочитанным текстом.
     */
    public String readFromInput()
        throws IOException, TimeoutException, InterruptedException
    {
        StringBuilder result = new StringBuilder();
        byte[] buf = new byte[4096];
        CharsetDecoder decoder = CHARSET.newDecoder().onMalformedInput( CodingErrorAction.REPLACE ).onUnmappableCharacter( CodingErrorAction.REPLACE );
        // Holds one full read plus the up to three bytes of a split UTF-8 sequence that decode
        // leaves behind.
        ByteBuffer pending = ByteBuffer.allocate( buf.length + 4 );
        long start = System.currentTimeMillis();

        while( true )
        {
            // available() does not block, so the timeout can be checked between polls; 0 means
            // nothing is ready yet.
            int available = in.available();
            if( available > 0 )
            {
                int n = in.read( buf, 0, Math.min( buf.length, available ) );
                if( n < 0 )
                {
                    break;
                }
                pending.put( buf, 0, n );
                decode( decoder, pending, result );
                // Resetting the start makes this an idle timeout: with a timeout of 5000 and a
                // chunk every 3 s, the call never times out.
                start = System.currentTimeMillis();
                if( isEnd( result ) )
                {
                    break;
                }
                continue;
            }

            if( available < 0 )
            {
                break;
            }

            // With a timeout of 2000 and a readWait of 100, about 20 empty polls after the last
            // chunk lead to the exception, whose message carries the text read so far.
            if( timeout > 0 && System.currentTimeMillis() - start > timeout )
            {
                throw new TimeoutException( "Timeout waiting for " + ( endString != null ? "\"" + endString + "\"" : regexp ) + ", read: " + result );
            }

            if( timeout > 0 )
            {
                Thread.sleep( readWait );
                continue;
            }

            // без ограничения по времени: блокирующее чтение следующего байта
            int b = in.read();
            if( b < 0 )
            {
                break;
            }
            pending.put( (byte)b );
            decode( decoder, pending, result );
            if( isEnd( result ) )
            {
                break;
            }
        }

        // Bytes of a sequence still incomplete at end of stream are decoded here with replacement
        // characters, so they are not dropped.
        pending.flip();
        result.append( CHARSET.decode( pending ) );

        if( log.isDebugEnabled() )
        {
            log.debug( "<- " + result );
        }
        return result.toString();
    }

    /**
     * Decodes only whole characters, because endOfInput is false and a split sequence stays in the
     * buffer. compact then moves those leftover bytes to the front and leaves the buffer ready for
     * the next put.
     */
    private static void decode( CharsetDecoder decoder, ByteBuffer bytes, StringBuilder result )
    {
        bytes.flip();
        // UTF-8 never yields more chars than bytes, so remaining plus one is always enough room.
        CharBuffer chars = CharBuffer.allocate( bytes.remaining() + 1 );
        decoder.decode( bytes, chars, false );
        chars.flip();
        result.append( chars );
        bytes.compact();
    }

    private boolean isEnd( CharSequence text )
    {
        if( endString != null )
        {
            // The trimmed test matches a prompt that is followed by a newline, as in "ok\n$" for
            // "$". The raw test matches an end string that itself ends in whitespace, such as "$
            // ".
            return text.toString().trim().endsWith( endString ) || text.toString().endsWith( endString );
        }
        if( regexp != null )
        {
            // find() accepts a match anywhere in the text read so far, not only at its end.
            return regexp.matcher( text ).find();
        }
        // With neither condition set, reading stops only at end of stream or on timeout.
        return false;
    }
}
