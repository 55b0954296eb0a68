/*
 * Opens a TCP socket to a RouterOS device and starts a daemon thread that decodes each incoming
 * sentence and puts it on a shared queue as text. login and getData both take from that queue, so
 * a sentence consumed by one is never seen by the other. Outgoing words are length-encoded by
 * writeLength and incoming ones decoded by readLength. connect must come first, since it creates
 * the streams every other call uses.
 */
package seltevo.billing.server.util.mikrotik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Соединение с RouterOS API (TCP, по умолчанию порт 8728): предложения (sentences) из слов,
 * каждое слово с префиксом длины, предложение завершается пустым словом.
 * Ответы читает отдельный поток; {@link #getData()} отдает очередное принятое предложение текстом
 * (слова через перевод строки).
 */
public class ApiConn
{
    private static final Logger log = Logger.getLogger( ApiConn.class );

    private static final Charset CHARSET = Charset.forName( "UTF-8" );

    private final String host;
    private final int port;

    /**
     * Used as the socket connect timeout, where zero means no limit. When positive it is also how
     * long readAnswer waits for each sentence; otherwise readAnswer waits 10000 ms.
     */
    private int connectTimeout = 10000;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    private volatile boolean connected = false;

    /**
     * Unbounded queue filled by the reader thread; sentences pile up here until login or getData
     * polls them.
     */
    private final LinkedBlockingQueue<String> sentences = new LinkedBlockingQueue<String>();

    private Thread reader;

    public ApiConn( String host, int port )
    {
        this.host = host;
        this.port = port;
    }

    public void setConnectTimeout( int connectTimeout )
    {
        this.connectTimeout = connectTimeout;
    }

    public void connect()
        throws IOException
    {
        socket = new Socket();
        socket.connect( new InetSocketAddress( host, port ), connectTimeout );
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Set before the reader starts, because its loop runs only while this is true.
        connected = true;

        reader = new Thread( "mikrotik-api-" + host + ":" + port )
        {
            @Override
            public void run()
            {
                try
                {
                    while( connected )
                    {
                        List<String> words = readSentence();
                        // End of stream stops the loop, and the finally block marks the connection
                        // closed.
                        if( words == null )
                        {
                            break;
                        }
                        StringBuilder sb = new StringBuilder();
                        for( String word : words )
                        {
                            sb.append( word ).append( '\n' );
                        }
                        // Each word is followed by a newline, so a reply with one attribute is
                        // queued as "!re\n=name=ether1\n".
                        sentences.offer( sb.toString() );
                    }
                }
                catch( IOException e )
                {
                    // An exception after disconnect has cleared the flag comes from the closed
                    // socket and is not logged.
                    if( connected )
                    {
                        log.debug( "API read: " + e.getMessage() );
                    }
                }
                finally
                {
                    connected = false;
                }
            }
        };
        reader.setDaemon( true );
        reader.start();
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Вход: сначала /login с именем и паролем (RouterOS 6.43+); если сервер прислал вызов (=ret=),
     * повторный вход с MD5 ответом (старые версии).
     *
     * @return true - вход выполнен (!done без !trap)
     */
    public boolean login( String login, char[] password )
        throws IOException, InterruptedException
    {
        String pswd = new String( password );
        writeSentence( "/login", "=name=" + login, "=password=" + pswd );
        String answer = readAnswer();
        // No answer within the wait, a !trap or a !fatal all count as a failed login.
        if( answer == null || answer.contains( "!trap" ) || answer.contains( "!fatal" ) )
        {
            return false;
        }

        int ret = answer.indexOf( "=ret=" );
        if( ret >= 0 )
        {
            // The text after =ret= up to the end of that word is taken as the hex challenge.
            String challengeHex = answer.substring( ret + 5 ).split( "\n" )[0].trim();
            try
            {
                MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                md5.update( (byte)0 );
                md5.update( pswd.getBytes( CHARSET ) );
                md5.update( hexToBytes( challengeHex ) );
                // The reply is "00" followed by the lowercase hex MD5 of a zero byte, the password
                // in UTF-8 and the decoded challenge bytes.
                String response = "00" + bytesToHex( md5.digest() );
                writeSentence( "/login", "=name=" + login, "=response=" + response );
                answer = readAnswer();
                return answer != null && !answer.contains( "!trap" ) && !answer.contains( "!fatal" );
            }
            catch( java.security.NoSuchAlgorithmException e )
            {
                throw new IOException( e );
            }
        }
        return true;
    }

    /**
     * Ожидание предложений до !done (включительно) или !fatal.
     */
    private String readAnswer()
        throws InterruptedException
    {
        StringBuilder sb = new StringBuilder();
        // Each poll waits this long for the next sentence, so the total time has no bound while
        // sentences keep arriving.
        long wait = connectTimeout > 0 ? connectTimeout : 10000;
        while( true )
        {
            String s = sentences.poll( wait, TimeUnit.MILLISECONDS );
            if( s == null )
            {
                // On timeout the sentences gathered so far are returned even without !done; the
                // result is null only when nothing came.
                return sb.length() > 0 ? sb.toString() : null;
            }
            sb.append( s );
            if( s.startsWith( "!done" ) || s.startsWith( "!fatal" ) )
            {
                return sb.toString();
            }
        }
    }

    /**
     * Отправка команды: слова через перевод строки, или через пробел для однострочной команды
     * ("/interface/print ?name=ether1").
     */
    public void sendCommand( String command )
        throws IOException
    {
        // Example: "/interface/print ?name=ether1" becomes two words. A value containing spaces
        // must therefore use the multi-line form, which splits only at line breaks and trims each
        // line.
        String[] words = command.indexOf( '\n' ) >= 0 ? command.split( "\r?\n" ) : command.trim().split( "\\s+" );
        List<String> list = new ArrayList<String>();
        for( String word : words )
        {
            if( word.trim().length() > 0 )
            {
                list.add( word.trim() );
            }
        }
        writeSentence( list.toArray( new String[list.size()] ) );
    }

    /**
     * Очередное принятое предложение (ждет до 100 мс) или пустая строка.
     */
    public String getData()
        throws InterruptedException
    {
        // The empty string means nothing arrived within 100 ms, so callers poll in a loop.
        String s = sentences.poll( 100, TimeUnit.MILLISECONDS );
        return s != null ? s : "";
    }

    public void disconnect()
        throws IOException
    {
        // Cleared before closing, so the reader thread treats the resulting read error as a normal
        // shutdown.
        connected = false;
        if( socket != null )
        {
            socket.close();
        }
    }

    /**
     * Synchronized so the words of concurrent commands cannot interleave. The whole sentence is
     * buffered and then written in one call.
     */
    private synchronized void writeSentence( String... words )
        throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for( String word : words )
        {
            byte[] bytes = word.getBytes( CHARSET );
            writeLength( bos, bytes.length );
            bos.write( bytes );
        }
        bos.write( 0 );
        out.write( bos.toByteArray() );
        out.flush();
    }

    static void writeLength( OutputStream os, int len )
        throws IOException
    {
        // OutputStream.write keeps only the low eight bits, so each write emits one byte of the
        // marked length. Example: 200 becomes 0x80C8 and is sent as 0x80, 0xC8; 0x4000 becomes
        // 0xC04000 and is sent as 0xC0, 0x40, 0x00.
        if( len < 0x80 )
        {
            os.write( len );
        }
        else if( len < 0x4000 )
        {
            len |= 0x8000;
            os.write( len >> 8 );
            os.write( len );
        }
        else if( len < 0x200000 )
        {
            len |= 0xC00000;
            os.write( len >> 16 );
            os.write( len >> 8 );
            os.write( len );
        }
        else if( len < 0x10000000 )
        {
            len |= 0xE0000000;
            os.write( len >> 24 );
            os.write( len >> 16 );
            os.write( len >> 8 );
            os.write( len );
        }
        else
        {
            // Lengths of 0x10000000 and more get the marker byte 0xF0 followed by four full bytes.
            os.write( 0xF0 );
            os.write( len >> 24 );
            os.write( len >> 16 );
            os.write( len >> 8 );
            os.write( len );
        }
    }

    static int readLength( InputStream is )
        throws IOException
    {
        int c = readByte( is );
        // The high bits of the first byte give the byte count: 0xxxxxxx is one, 10xxxxxx two,
        // 110xxxxx three, 1110xxxx four; the marker bits are masked off. Example: 0x80, 0xC8 gives
        // (0x00 << 8) | 0xC8 = 200.
        if( ( c & 0x80 ) == 0 )
        {
            return c;
        }
        if( ( c & 0xC0 ) == 0x80 )
        {
            return ( ( c & ~0xC0 ) << 8 ) | readByte( is );
        }
        if( ( c & 0xE0 ) == 0xC0 )
        {
            return ( ( c & ~0xE0 ) << 16 ) | ( readByte( is ) << 8 ) | readByte( is );
        }
        if( ( c & 0xF0 ) == 0xE0 )
        {
            return ( ( c & ~0xF0 ) << 24 ) | ( readByte( is ) << 16 ) | ( readByte( is ) << 8 ) | readByte( is );
        }
        // Any other first byte is only a marker, and the length is the four bytes after it.
        return ( readByte( is ) << 24 ) | ( readByte( is ) << 16 ) | ( readByte( is ) << 8 ) | readByte( is );
    }

    private static int readByte( InputStream is )
        throws IOException
    {
        int c = is.read();
        if( c < 0 )
        {
            throw new IOException( "Connection closed" );
        }
        return c;
    }

    /**
     * Чтение предложения; null - соединение закрыто.
     */
    private List<String> readSentence()
        throws IOException
    {
        List<String> words = new ArrayList<String>();
        while( true )
        {
            // The first byte is read here rather than in readLength, so end of stream before a
            // word returns null instead of throwing.
            int first = in.read();
            if( first < 0 )
            {
                return null;
            }
            int len;
            if( ( first & 0x80 ) == 0 )
            {
                len = first;
            }
            else
            {
                // длина из нескольких байт: читаем с учетом первого байта
                len = readLength( new java.io.SequenceInputStream( new java.io.ByteArrayInputStream( new byte[] { (byte)first } ), in ) );
            }
            // A zero length is the terminating empty word; a zero right at the start gives an
            // empty list.
            if( len == 0 )
            {
                return words;
            }
            byte[] word = new byte[len];
            int off = 0;
            while( off < len )
            {
                // read may return fewer bytes than asked, so the loop continues until the word is
                // complete. End of stream mid-word returns null.
                int n = in.read( word, off, len - off );
                if( n < 0 )
                {
                    return null;
                }
                off += n;
            }
            words.add( new String( word, CHARSET ) );
        }
    }

    private static byte[] hexToBytes( String hex )
    {
        byte[] result = new byte[hex.length() / 2];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = (byte)Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
        }
        return result;
    }

    private static String bytesToHex( byte[] bytes )
    {
        StringBuilder sb = new StringBuilder();
        for( byte b : bytes )
        {
            // Masked to 0..255 so negative bytes print as two lowercase digits, e.g. -1 as "ff".
            sb.append( String.format( "%02x", b & 0xFF ) );
        }
        return sb.toString();
    }
}
