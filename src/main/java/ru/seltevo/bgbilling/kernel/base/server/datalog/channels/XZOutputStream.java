/*
 * Wraps the XZ library's output stream, building its LZMA2 options from a preset level and a
 * two-digit strategy code. Every write, flush and close is forwarded to that inner stream.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.channels;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;

public class XZOutputStream
    extends OutputStream
{
    private final org.tukaani.xz.XZOutputStream os;

    public XZOutputStream( OutputStream os, int level, int strategy )
        throws IOException
    {
        LZMA2Options options = new LZMA2Options( level );

        // The units digit picks the mode: 1 is fast, 2 is normal, and any other digit keeps the
        // preset's mode.
        int mode = strategy % 10;
        switch( mode )
        {
            case 1:
                options.setMode( LZMA2Options.MODE_FAST );
                break;
            case 2:
                options.setMode( LZMA2Options.MODE_NORMAL );
                break;
        }

        // The tens digit picks the match finder: 1 is HC4, 2 is BT4, and any other digit keeps the
        // preset's. Strategy 21 thus gives fast mode with BT4, and 0 leaves the preset untouched.
        int mf = ( strategy / 10 ) % 10;
        switch( mf )
        {
            case 1:
                options.setMatchFinder( LZMA2Options.MF_HC4 );
                break;
            case 2:
                options.setMatchFinder( LZMA2Options.MF_BT4 );
                break;
        }

        this.os = new org.tukaani.xz.XZOutputStream( os, options );
    }

    public void close()
        throws IOException
    {
        os.close();
    }

    /**
     * equals, hashCode and toString delegate to the inner stream.
     */
    public boolean equals( Object obj )
    {
        return os.equals( obj );
    }

    public void flush()
        throws IOException
    {
        os.flush();
    }

    public int hashCode()
    {
        return os.hashCode();
    }

    public String toString()
    {
        return os.toString();
    }

    public void write( byte[] b, int off, int len )
        throws IOException
    {
        os.write( b, off, len );
    }

    public void write( byte[] b )
        throws IOException
    {
        os.write( b );
    }

    public void write( int b )
        throws IOException
    {
        os.write( b );
    }
}
