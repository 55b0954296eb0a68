package seltevo.billing.server.util.terminal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Поток, убирающий из вывода терминала управляющие последовательности ANSI
 * (ESC [ ... буква, ESC ] ... BEL, ESC + один символ).
 */
public class AnsiTerminalInputStream
    extends FilterInputStream
{
    private static final int ESC = 0x1B;

    public AnsiTerminalInputStream( InputStream in )
    {
        super( in );
    }

    @Override
    public int read()
        throws IOException
    {
        while( true )
        {
            int c = in.read();
            if( c != ESC )
            {
                return c;
            }
            // Escape sequences are dropped whole and reading goes on, so read() returns only data
            // or -1.
            skipSequence();
        }
    }

    private void skipSequence()
        throws IOException
    {
        // ESC at end of stream: c is -1, nothing is skipped and the next read returns -1. Any
        // other ESC + char drops just that char.
        int c = in.read();
        if( c == '[' )
        {
            // CSI: параметры и промежуточные символы до завершающего символа 0x40..0x7E
            do
            {
                c = in.read();
            }
            while( c >= 0 && ( c < 0x40 || c > 0x7E ) );
        }
        else if( c == ']' )
        {
            // OSC: до BEL или ESC \
            while( ( c = in.read() ) >= 0 && c != 0x07 )
            {
                // ESC inside OSC is taken as the start of ESC \ and its next byte ends the
                // sequence.
                if( c == ESC )
                {
                    in.read();
                    break;
                }
            }
        }
        else if( c == '(' || c == ')' )
        {
            // ESC ( and ESC ) carry one more byte, the character set.
            in.read();
        }
    }

    /**
     * Читает доступные символы без управляющих последовательностей; ждет только первый байт,
     * поэтому может вернуть 0, если пришли одни управляющие последовательности.
     */
    @Override
    public int read( byte[] b, int off, int len )
        throws IOException
    {
        if( len == 0 )
        {
            return 0;
        }
        int count = 0;
        boolean consumed = false;
        while( count < len )
        {
            // After the first byte only bytes already available are read, so the call does not
            // wait for output that has not arrived.
            if( consumed && in.available() <= 0 )
            {
                break;
            }
            int c = in.read();
            consumed = true;
            if( c < 0 )
            {
                // Bytes read before end of stream are returned now; the next call returns -1.
                return count > 0 ? count : -1;
            }
            if( c == ESC )
            {
                skipSequence();
                continue;
            }
            b[off + count++] = (byte)c;
        }
        return count;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
