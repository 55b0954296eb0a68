/*
 * Wraps a servlet input stream so that at most totalExpected bytes can be read through it. The
 * bytes consumed by single-byte reads, array reads and readLine calls are summed in totalRead.
 * Once the sum reaches the limit, every call returns -1 without touching the underlying stream.
 */
package ru.seltevo.common.server.multipart;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * ServletInputStream с ограничением считываемых данных
 *
 */
public class LimitedServletInputStream extends ServletInputStream {

    private ServletInputStream servletInputStream;
    private int totalExpected;
    /**
     * Only grows and is never reset, so a wrapper enforces its limit once over its whole life.
     */
    private int totalRead = 0;

    /**
     * @param servletInputStream - исходный входной поток
     * @param totalExpected - что максимально нужно прочитать
     */
    public LimitedServletInputStream(ServletInputStream servletInputStream, int totalExpected)
    {
        this.servletInputStream=servletInputStream;
        this.totalExpected=totalExpected;
    }

    @Override
    public int read() throws IOException {
        int result = -1;

        if( totalRead < totalExpected) {
            result = servletInputStream.read();
            // A -1 from the source means end of stream and is not counted.
            if( result >= 0 )
                totalRead++;
        }

        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;

        int left = totalExpected - totalRead;
        if( left > 0 )
        {
            // Clamping len keeps a bulk read from crossing the limit; with a limit of 100, 90
            // already read and len 32, only 10 bytes are requested.
            result = servletInputStream.read( b, off, Math.min( left, len ) );
            if (result > 0)
                totalRead += result;
        }
        return result;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        int result = -1;
        int left = totalExpected - totalRead;
        if( left > 0 ) {
            // The same clamp applies here, so a line longer than the remaining allowance is cut
            // off at the limit.
            result = servletInputStream.readLine( b, off, Math.min( left, len ) );
            if( result > 0 )
                totalRead+=result;
        }
        return result;
    }
}
