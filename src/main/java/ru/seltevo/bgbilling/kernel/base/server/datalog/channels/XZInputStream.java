/*
 * Wraps the xz library's XZInputStream so callers read decompressed bytes through a plain
 * InputStream; every call is forwarded unchanged, so the end-of-stream value -1, data errors and
 * close behaviour are those of the library stream.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.channels;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading side of {@link XZOutputStream}: decompresses an xz stream.
 */
public class XZInputStream
    extends InputStream
{
    private final org.tukaani.xz.XZInputStream is;

    public XZInputStream( InputStream is )
        throws IOException
    {
        // The wrapped constructor declares IOException, so reading problems can surface here,
        // before the first read.
        this.is = new org.tukaani.xz.XZInputStream( is );
    }

    public int read()
        throws IOException
    {
        return is.read();
    }

    public int read( byte[] b, int off, int len )
        throws IOException
    {
        return is.read( b, off, len );
    }

    public int available()
        throws IOException
    {
        return is.available();
    }

    public void close()
        throws IOException
    {
        is.close();
    }
}
