/*
 * Wraps the raw streams of a telnet connection. read returns data bytes and handles IAC command
 * sequences inline, writing refusals to the output, so option negotiation needs no separate call.
 * getOutput gives callers the same stream for sending their own text.
 */
package seltevo.billing.server.util.telnet.old;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Канал сетевого виртуального терминала (RFC 854): отдает данные без команд IAC
 * и отказывает на все предложения опций (DO -> WONT, WILL -> DONT).
 */
public class TelnetNVTChannel
{
    /**
     * Command codes from the telnet standard; IAC starts every command.
     */
    static final int IAC = 255;
    static final int DONT = 254;
    static final int DO = 253;
    static final int WONT = 252;
    static final int WILL = 251;
    static final int SB = 250;
    static final int SE = 240;

    private final InputStream in;
    private final PrintStream out;

    public TelnetNVTChannel( InputStream in, PrintStream out )
    {
        this.in = in;
        this.out = out;
    }

    /**
     * Следующий символ данных или -1 в конце потока.
     */
    public int read()
        throws IOException
    {
        while( true )
        {
            int c = in.read();
            if( c != IAC )
            {
                return c;
            }
            int cmd = in.read();
            switch( cmd )
            {
                // IAC IAC is an escaped data byte 255.
                case IAC:
                    return IAC;
                case DO:
                case DONT:
                {
                    int option = in.read();
                    if( cmd == DO )
                    {
                        // Example: FF FD 18 arriving yields FF FC 18 sent back. DONT and WONT need
                        // no answer.
                        reply( WONT, option );
                    }
                    break;
                }
                case WILL:
                case WONT:
                {
                    int option = in.read();
                    if( cmd == WILL )
                    {
                        reply( DONT, option );
                    }
                    break;
                }
                case SB:
                {
                    int prev = 0;
                    int b;
                    // Skips subnegotiation bytes until IAC SE or end of stream, dropping their
                    // content.
                    while( ( b = in.read() ) >= 0 && !( prev == IAC && b == SE ) )
                    {
                        prev = b;
                    }
                    break;
                }
                // The stream ended right after IAC.
                case -1:
                    return -1;
                // Other commands carry no option byte and are dropped.
                default:
                    break;
            }
        }
    }

    public int available()
        throws IOException
    {
        // Counts raw bytes, including command bytes that read will drop.
        return in.available();
    }

    private void reply( int command, int option )
    {
        // A negative option means the stream ended before the option byte, so nothing is sent.
        if( option < 0 )
        {
            return;
        }
        out.write( IAC );
        out.write( command );
        out.write( option );
        out.flush();
    }

    public PrintStream getOutput()
    {
        return out;
    }

    public void close()
        throws IOException
    {
        in.close();
        out.close();
    }
}
