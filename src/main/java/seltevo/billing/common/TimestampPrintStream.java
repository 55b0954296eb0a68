/*
 * PrintStream that sends output to a wrapped stream and prefixes the date and time only to lines
 * written with println(String) or println(Object). The superclass writes into an unused
 * ByteArrayOutputStream, and each overridden method hands its call to the wrapped stream instead.
 * The other println overloads and print, printf, format, append and write pass through unchanged,
 * with no timestamp.
 */
package seltevo.billing.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

/**
 * Наследник PrintStream, который добавляет к строкам, выводимым
 * через println(String) и println(Object), префикс со значением timestamp.
 * Использование:
 * <code>System.setErr(new TimestampPrintStream(System.err));</code>
 * 
 */
public class TimestampPrintStream
    extends PrintStream
    implements Appendable, Closeable
{
    /**
     * Methods not overridden here, such as flush and close, act on the internal buffer, not on
     * this stream.
     */
    private PrintStream realStream;
    
    public TimestampPrintStream(PrintStream realStream)
    {
        super(new ByteArrayOutputStream());
        this.realStream = realStream;
    }

    @Override
    public void println(String x)
    {
        // Each line gets the time of its own call, as day.month.year hours:minutes:seconds, then a
        // space, then the text.
        String time = TimeUtils.format(new Date(), "dd.MM.yyyy HH:mm:ss");
        realStream.println(time + " " + x);
    }

    @Override
    public void println(Object x)
    {
        // String.valueOf turns null into "null", so a null object still prints a timestamped line.
        println(String.valueOf(x));
    }

    @Override
    public void print(boolean b)
    {
        // print adds no timestamp, so a line built with print calls and ended with println()
        // carries none.
        realStream.print(b);
    }

    @Override
    public void print(char c)
    {
        realStream.print(c);
    }

    @Override
    public void print(char[] s)
    {
        realStream.print(s);
    }

    @Override
    public void print(double d)
    {
        realStream.print(d);
    }

    @Override
    public void print(float f)
    {
        realStream.print(f);
    }

    @Override
    public void print(int i)
    {
        realStream.print(i);
    }

    @Override
    public void print(long l)
    {
        realStream.print(l);
    }

    @Override
    public void print(Object obj)
    {
        realStream.print(obj);
    }

    @Override
    public void print(String s)
    {
        realStream.print(s);
    }

    /**
     * Returns the wrapped stream, so chained calls such as printf(...).println(x) go straight to
     * it and get no timestamp.
     */
    @Override
    public PrintStream printf(Locale l, String format, Object... args)
    {
        return realStream.printf(l, format, args);
    }

    @Override
    public PrintStream printf(String format, Object... args)
    {
        return realStream.printf(format, args);
    }

    @Override
    public void println()
    {
        realStream.println();
    }

    @Override
    public void println(boolean x)
    {
        realStream.println(x);
    }

    @Override
    public void println(char x)
    {
        realStream.println(x);
    }

    @Override
    public void println(char[] x)
    {
        realStream.println(x);
    }

    @Override
    public void println(double x)
    {
        realStream.println(x);
    }

    @Override
    public void println(float x)
    {
        realStream.println(x);
    }

    @Override
    public void println(int x)
    {
        realStream.println(x);
    }

    @Override
    public void println(long x)
    {
        realStream.println(x);
    }

    /**
     * Like printf, this returns the wrapped stream, so chained calls skip the timestamping.
     */
    @Override
    public PrintStream append(char c)
    {
        return realStream.append(c);
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end)
    {
        return realStream.append(csq, start, end);
    }

    @Override
    public PrintStream append(CharSequence csq)
    {
        return realStream.append(csq);
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args)
    {
        return realStream.format(l, format, args);
    }

    @Override
    public PrintStream format(String format, Object... args)
    {
        return realStream.format(format, args);
    }

    @Override
    public void write(byte[] buf, int off, int len)
    {
        realStream.write(buf, off, len);
    }

    @Override
    public void write(int b)
    {
        realStream.write(b);
    }
}
