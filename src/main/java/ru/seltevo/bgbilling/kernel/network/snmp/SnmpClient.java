package ru.seltevo.bgbilling.kernel.network.snmp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;
import java.util.SimpleTimeZone;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.concurrent.FutureObserver;

import uk.co.westhawk.snmp.net.StandardSocket;
import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.pdu.OneGetPdu;
import uk.co.westhawk.snmp.stack.AbstractSnmpContext;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnNull;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SetPdu;
import uk.co.westhawk.snmp.pdu.OneSetPdu;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Обертка для работы со SNMP.
 *
 */
public class SnmpClient
{
    private static final Logger logger = Logger.getLogger( SnmpClient.class );

    private int[] retryIntervals = null;

    /**
     * Создание нового SNMP контекста на порту 161.
     * @param targetHost до какого хоста строить контекст
     * @param snmpVersion версия SNMP, поддерживаются 1 и 2
     * @param snmpCommunity дополнительно - SNMP community, если поддерживается версией
     * @return новый SNMP контекст
     * @throws BGException в случае проблемы
     */
    public static SnmpContext newSnmpContext( String targetHost, int snmpVersion, String snmpCommunity ) throws BGException
    {
        return newSnmpContext( targetHost, 161, snmpVersion, snmpCommunity );
    }

    /**
     * Создание нового SNMP контекста.
     * @param targetHost до какого хоста строить контекст
     * @param defaultPort порт SNMP сервиса на удаленном хосте
     * @param snmpVersion версия SNMP, поддерживаются 1 и 2
     * @param snmpCommunity дополнительно - SNMP community, если не указано - "public"
     * @return новый SNMP контекст
     * @throws BGException в случае проблемы
     */
    public static SnmpContext newSnmpContext( String targetHost, int defaultPort, int snmpVersion, String snmpCommunity ) throws BGException
    {
        try
        {
            SnmpContext snmpContext;
            switch( snmpVersion )
            {
                case 1:
                {
                    snmpContext = new SnmpContext( targetHost, defaultPort );
                    break;
                }
                case 2:
                {
                    snmpContext = new SnmpContextv2c( targetHost, defaultPort );
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException( "Unsupported snmpVersion=" + snmpVersion );
                }
            }

            if( snmpCommunity != null )
            {
                snmpContext.setCommunity( snmpCommunity );
            }
            else
            {
                snmpContext.setCommunity( "public" );
            }
            return snmpContext;
        }
        catch( IOException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Специально открытый метод для установки socket буфера с помощью рефлексии.
     * @param snmpContext исходный контекст
     * @param maxReceive максимальное количество байт как может принять
     * @param maxSend максимальное количество байт сколько может послать
     */
    public static final void setBufferSizes( SnmpContext snmpContext, int maxReceive, int maxSend )
    {
        try
        {
            // доступ к сокету контекста, а через него - к DatagramSocket
            Field field = AbstractSnmpContext.class.getDeclaredField( "soc" );
            field.setAccessible( true );
            StandardSocket soc = (StandardSocket)field.get( snmpContext );

            field = StandardSocket.class.getDeclaredField( "soc" );
            field.setAccessible( true );
            DatagramSocket dSoc = (DatagramSocket)field.get( soc );

            // The values are only hints to the operating system, which may round or cap them.
            dSoc.setReceiveBufferSize( maxReceive );
            dSoc.setSendBufferSize( maxSend );
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Класс объекта обработки результатов запроса set асинхронно.
     *
     */
    class SnmpFutureSetObserver extends FutureObserver<Boolean>
    {
        @Override
        protected Boolean updateImpl( Observable observable, Object arg )
        {
            // The observable passed in is the PDU the observer was registered on, so the cast
            // holds for requests sent by setAsync.
            Pdu pdu = (Pdu)observable;
            if( pdu.getErrorStatus() == SnmpConstants.SNMP_ERR_NOERROR )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "Ok: " + pdu );
                }

                return true;
            }
            else
            {
                // A failed set completes the future with false rather than an exception, matching
                // the blocking set.
                logger.error( "PDU set error: " + arg );

                return false;
            }
        }
    }

    /**
     * Класс объекта обработки результатов запроса get асинхронно.
     *
     */
    class SnmpFutureGetObserver<V> extends FutureObserver<V>
    {
        private final Class<V> clazz;

        SnmpFutureGetObserver( Class<V> clazz )
        {
            this.clazz = clazz;
        }


        @Override
        protected V updateImpl( Observable observable, Object arg )
        {
            Pdu pdu = (Pdu)observable;
            if( pdu.getErrorStatus() == SnmpConstants.SNMP_ERR_NOERROR )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "Ok: " + pdu );
                }

                // Only the first response varbind is read, because getAsync puts exactly one OID
                // into the PDU.
                varbind resultVarbind;
                try
                {
                    resultVarbind = pdu.getResponseVarbinds()[0];
                }
                catch( Exception e )
                {
                    throw new IllegalStateException( e );
                }

                return convertFromAsn( resultVarbind.getValue(), clazz );
            }
            else
            {
                logger.error( "PDU get error: " + arg );

                // Unlike the set observer, a get error has no sensible value to return, so it is
                // thrown and reaches the future's consumer as a failure.
                throw new IllegalStateException( "PDU get error=" + pdu.getErrorStatusString() + ": " + arg );
            }
        }
    }

    private boolean destroyed = false;

    private SnmpContext snmpContext;


    /**
     * Creates the SNMP client on port 161.
     * @param targetHost target host
     * @param snmpVersion SNMP version to be used
     * @param snmpCommunity SNMP community, "public" if null
     */
    public SnmpClient( String targetHost, int snmpVersion, String snmpCommunity ) throws BGException
    {
        this( targetHost, 161, snmpVersion, snmpCommunity );
    }

    /**
     * Creates the SNMP client.
     * @param targetHost target host
     * @param targetPort SNMP port at targetHost
     * @param snmpVersion SNMP version to be used
     * @param snmpCommunity SNMP community, "public" if null
     */
    public SnmpClient( String targetHost, int targetPort, int snmpVersion, String snmpCommunity ) throws BGException
    {
        snmpContext = newSnmpContext( targetHost, targetPort, snmpVersion, snmpCommunity );
    }

    /**
     * Применение определенных максимальных размеров буферов для прима и отсыла.
     * @param maxReceive максимальное количество байт как может принять
     * @param maxSend максимальное количество байт сколько может послать
     */
    public void setBufferSizes( int maxReceive, int maxSend )
    {
        if( snmpContext != null )
            setBufferSizes( snmpContext, maxReceive, maxSend );
    }

    /**
     * Destroys the SNMP client.
     */
    public void destroy()
    {
        // The flag is set before the context is destroyed so that finalize does not call destroy a
        // second time. Calling destroy twice throws a NullPointerException, because snmpContext is
        // already null on the second call.
        destroyed = true;
        snmpContext.destroy();
        snmpContext = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // This is a safety net for clients nobody destroyed, so the context and its socket are
        // still released when the client is collected.
        if( !destroyed )
        {
            logger.warn( "SnmpSupport was not destroyed before finalize!" );
            destroy();
        }

        super.finalize();
    }

    /**
     * Returns the snmp context used by this client.
     * @return the snmpContext
     */
    public SnmpContext getSnmpContext()
    {
        return this.snmpContext;
    }

    /**
     * Convert type of param to ASN object depend a Java type.
     * @param param for convert
     * @return ASN object
     */
    private AsnObject convertToAsn( Object param )
    {
        // Java types map to ASN.1 types as follows: Integer to INTEGER, Long to an unsigned
        // integer, byte[] and String (as UTF-8) to OCTET STRING, and null to NULL. Any other type
        // is rejected.
        if( param instanceof AsnObject )
        {
            return (AsnObject)param;
        }
        else if( param instanceof Integer )
        {
            return new AsnInteger( (Integer)param );
        }
        else if( param instanceof Long )
        {
            // Long is the way to send an unsigned value, for example 4294967295, which does not
            // fit in an int.
            return new AsnUnsInteger( (Long)param );
        }
        else if( param instanceof byte[] )
        {
            return new AsnOctets( (byte[])param );
        }
        else if( param instanceof String )
        {
            try
            {
                return new AsnOctets( ((String)param).getBytes( "UTF-8" ) );
            }
            catch( Exception e )
            {
                throw new IllegalStateException( e );
            }
        }
        else if( param == null )
        {
            return new AsnNull();
        }
        // Reached only for non-null values of an unsupported type; null was handled above, so
        // param.getClass() cannot fail here.
        throw new IllegalArgumentException( "Unknown type - " + param.getClass() + " " + param );
    }

    /**
     * Получения значения из ASN объекта с приведением к указанному типу.
     * @param param объект с данными
     * @param clazz требуемый тип результата
     * @return результат приведенный к типу.
     */
    private <K> K convertFromAsn( AsnObject param, Class<K> clazz )
    {
        // The Java type comes from the ASN.1 type of the response, not from clazz. If clazz does
        // not match, clazz.cast throws ClassCastException. For example, an INTEGER response
        // requested as Long.class fails.
        if( param instanceof AsnInteger )
        {
            return clazz.cast( ((AsnInteger)param).getValue() );
        }
        else if( param instanceof AsnUnsInteger )
        {
            return clazz.cast( ((AsnUnsInteger)param).getValue() );
        }
        else if( param instanceof AsnOctets )
        {
            if( clazz == String.class )
            {
                return clazz.cast( ((AsnOctets)param).getValue() );
            }
            else if( clazz == Calendar.class )
            {
                return clazz.cast( toCalendar( (AsnOctets)param ) );
            }
            else if( clazz == InetAddress.class )
            {
                return clazz.cast( toInetAddress( (AsnOctets)param ) );
            }
            else
            {
                // Any other clazz gets the raw bytes, so clazz must be byte[].class or a supertype
                // of it.
                return clazz.cast( ((AsnOctets)param).getBytes() );
            }
        }
        else if( param instanceof AsnNull )
        {
            // An ASN.1 NULL gives null whatever clazz is.
            return null;
        }
        else if( param instanceof AsnObject )
        {
            // Other ASN.1 types, for example an OID, are returned as they are when clazz allows
            // it.
            return clazz.cast( param );
        }

        throw new IllegalArgumentException( "Unknown type - " + param );
    }


    /**
     * OID from its sub-identifiers (westhawk 4_13 builds an AsnObjectId from the dotted text only).
     */
    private static AsnObjectId newObjectId( long[] oid )
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < oid.length; i++ )
        {
            if( i > 0 )
                sb.append( '.' );
            sb.append( oid[i] );
        }
        return new AsnObjectId( sb.toString() );
    }

    /**
     * SNMPv2 DateAndTime (RFC 2579): year (2), month, day, hour, minutes, seconds, deciseconds and
     * optionally direction, hours and minutes from UTC.
     */
    private static Calendar toCalendar( AsnOctets octets )
    {
        byte[] b = octets.getBytes();
        if( b.length < 8 )
            return null;
        Calendar result;
        if( b.length >= 11 )
        {
            int offset = ( ( b[9] & 0xFF ) * 60 + ( b[10] & 0xFF ) ) * 60000;
            if( b[8] == '-' )
                offset = -offset;
            result = new GregorianCalendar( new SimpleTimeZone( offset, "SNMP" ) );
        }
        else
        {
            result = new GregorianCalendar();
        }
        result.clear();
        result.set( ( ( b[0] & 0xFF ) << 8 ) | ( b[1] & 0xFF ), ( b[2] & 0xFF ) - 1, b[3] & 0xFF, b[4] & 0xFF, b[5] & 0xFF, b[6] & 0xFF );
        result.set( Calendar.MILLISECOND, ( b[7] & 0xFF ) * 100 );
        return result;
    }

    /**
     * IpAddress (4 octets) or an IPv6 address (16 octets).
     */
    private static InetAddress toInetAddress( AsnOctets octets )
    {
        try
        {
            return InetAddress.getByAddress( octets.getBytes() );
        }
        catch( java.net.UnknownHostException e )
        {
            throw new IllegalArgumentException( "Not an address: " + octets.toHex(), e );
        }
    }

    private void addOid( BlockPdu pdu, long[] oid, long subOid, Object value )
    {
        AsnObjectId aid = newObjectId( oid );
        // A subOid of -1 means "no suffix", and the OID is used as given. A table row, for
        // example, passes its index here, which is appended as the last sub-identifier.
        if( subOid != -1 )
        {
            aid.add( subOid );
        }

        // The BlockPdu and Pdu overloads are needed because BlockPdu has its own addOid methods,
        // separate from those of Pdu.
        pdu.addOid( aid, convertToAsn( value ) );
    }

    private void addOid( BlockPdu pdu, long[] oid, long subOid )
    {
        AsnObjectId aid = newObjectId( oid );
        if( subOid != -1 )
        {
            aid.add( subOid );
        }

        // Without a value the varbind is added for reading, as a get request needs.
        pdu.addOid( aid );
    }

    private void addOid( Pdu pdu, long[] oid, long subOid, Object value )
    {
        AsnObjectId aid = newObjectId( oid );
        if( subOid != -1 )
        {
            aid.add( subOid );
        }

        pdu.addOid( aid, convertToAsn( value ) );
    }

    private void addOid( Pdu pdu, long[] oid, long subOid )
    {
        AsnObjectId aid = newObjectId( oid );
        if( subOid != -1 )
        {
            aid.add( subOid );
        }

        pdu.addOid( aid );
    }

    /**
     * Выполняет блокирующийся запрос set с указанным oid.
     * @param oid запрашиваемый oid
     * @param value задаваемое значение
     * @return <b>true</b> если получен положительный ответ
     * @throws IOException
     * @throws PduException
     */
    public boolean set( long[] oid, long subOid, Object value ) throws IOException, PduException
    {
        // A new PDU is built for each call, and the retry intervals are applied only if they were
        // set, otherwise the stack defaults are used.
        BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
        {
            pdu.setRetryIntervals( retryIntervals );
        }

        // тип запроса: set
        pdu.setPduType( 1 );

        addOid( pdu, oid, subOid, value );

        // This blocks until a response arrives or the retries run out; a timeout surfaces as
        // PduException.
        varbind v = pdu.getResponseVariableBinding();

        // A non-zero status means the agent rejected the set, and the call returns false rather
        // than throwing.
        if( pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR )
        {
            logger.error( "PDU set error: " + v );

            return false;
        }
        else
        {
            logger.info( "Ok: " + pdu );

            return true;
        }
    }

    /**
     * Посылает запрос set с обсервером ожидающим результата.
     * @param oid запрашиваемый oid
     * @param value задаваемое значение
     * @param observer ожидающий {@link Observer#update(java.util.Observable, java.lang.Object) } результата
     * @throws BGException
     */
    public void setAsync( long[] oid, long subOid, Object value, Observer observer ) throws BGException
    {
        // send returns at once, and the observer is called later with the response, so the
        // observer must be added before send.
        SetPdu pdu = new OneSetPdu( snmpContext );
        if( retryIntervals != null )
        {
            pdu.setRetryIntervals( retryIntervals );
        }

        addOid( pdu, oid, subOid, value );

        pdu.addObserver( observer );
        try
        {
            pdu.send();
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Посылает запрос set.
     * @param oid запрашиваемый oid
     * @param value задаваемое значение
     * @return объект ответа
     * @throws BGException
     */
    public Future<Boolean> setAsync( long[] oid, long subOid, Object value ) throws BGException
    {
        // The observer is the returned Future, and it completes when the response arrives.
        FutureObserver<Boolean> futureObserver = new SnmpFutureSetObserver();
        setAsync( oid, subOid, value, futureObserver );

        return futureObserver;
    }

    /**
     * Выполняет блокирующийся запрос set с указанными oid.
     * @param oid1 первый запрашиваемый oid
     * @param value1 первое задаваемое значение
     * @param oid2 второй запрашиваемый oid
     * @param value2 второе задаваемое значение
     * @return <b>true</b> если получен положительный ответ
     * @throws IOException
     * @throws PduException
     */
    public boolean set( long[] oid1, long subOid1, Object value1, long[] oid2, long subOid2, Object value2 ) throws IOException, PduException
    {
        BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
        {
            pdu.setRetryIntervals( retryIntervals );
        }

        // тип запроса: set
        pdu.setPduType( 1 );

        // Both varbinds go into one PDU, so the agent applies the two sets in one request.
        addOid( pdu, oid1, subOid1, value1 );
        addOid( pdu, oid2, subOid2, value2 );

        // This blocks like the single-OID set; a timeout surfaces as PduException.
        varbind v = pdu.getResponseVariableBinding();

        if( pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR )
        {
            logger.error( "PDU set error: " + v );

            return false;
        }
        else
        {
            if( logger.isDebugEnabled() )
                logger.debug( "Ok: " + pdu );

            return true;
        }
    }

    /**
     * Посылает запрос set, с обсервером ожидающим результата.
     * @param oid1 первый запрашиваемый oid
     * @param value1 первое задаваемое значение
     * @param oid2 второй запрашиваемый oid
     * @param value2 второе задаваемое значение
     * @param observer ожидающий {@link Observer#update(java.util.Observable, java.lang.Object) } результата
     * @throws BGException
     */
    public void setAsync( long[] oid1, long subOid1, Object value1, long[] oid2, long subOid2, Object value2, Observer observer ) throws BGException
    {
        SetPdu pdu = new OneSetPdu( snmpContext );
        if( retryIntervals != null )
        {
            pdu.setRetryIntervals( retryIntervals );
        }

        addOid( pdu, oid1, subOid1, value1 );
        addOid( pdu, oid2, subOid2, value2 );

        pdu.addObserver( observer );
        try
        {
            pdu.send();
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Посылает запрос set.
     * @param oid1 первый запрашиваемый oid
     * @param value1 первое задаваемое значение
     * @param oid2 второй запрашиваемый oid
     * @param value2 второе задаваемое значение
     * @return объект ответа
     * @throws BGException
     */
    public Future<Boolean> setAsync( long[] oid1, long subOid1, Object value1, long[] oid2, long subOid2, Object value2 ) throws BGException
    {
        FutureObserver<Boolean> futureObserver = new SnmpFutureSetObserver();
        setAsync( oid1, subOid1, value1, oid2, subOid2, value2, futureObserver );

        return futureObserver;
    }

    /**
     * Выполняет блокирующийся запрос get с указанного oid.
     * @param oid запрашиваемый oid
     * @param clazz возвращаемый тип
     * @return полученное значение
     * @throws BGException в случае проблемы
     */
    public <V> V get( long[] oid, long subOid, Class<V> clazz ) throws BGException
    {
        BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
        {
            pdu.setRetryIntervals( retryIntervals );
        }

        // тип запроса: get
        pdu.setPduType( 0 );

        addOid( pdu, oid, subOid );
        varbind v;

        try
        {
            // I/O and PDU failures are wrapped in BGException so callers handle a single checked
            // type.
            v = pdu.getResponseVariableBinding();
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }

        // An agent error status is turned into BGException, so a get never returns a value from a
        // failed response.
        if( pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR )
        {
            logger.error( "PDU get error: " + v );

            throw new BGException( "PDU get error=" + pdu.getErrorStatusString() + ": " + v );
        }
        else
        {
            if( logger.isDebugEnabled() )
                logger.debug( "Ok: " + pdu );

            // Per SNMP, an OID the agent does not have may come back with error status 0 and a
            // special value in the varbind; that value then goes into convertFromAsn and is not
            // reported as an error.
            return convertFromAsn( v.getValue(), clazz );
        }
    }

    /**
     * Посылает запрос get с обсервером ожидающим результата.
     * @param oid запрашиваемый oid
     * @param observer ожидающий {@link Observer#update(java.util.Observable, java.lang.Object) } результата
     * @throws BGException
     */
    public void getAsync( long[] oid, long subOid, Observer observer ) throws BGException
    {
        // Uses OneGetPdu, so only one OID is sent; SnmpFutureGetObserver relies on this when it
        // reads varbind 0.
        OneGetPdu pdu = new OneGetPdu( snmpContext );
        if( retryIntervals != null )
        {
            pdu.setRetryIntervals( retryIntervals );
        }

        addOid( pdu, oid, subOid );

        pdu.addObserver( observer );
        try
        {
            pdu.send();
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Посылает get запрос с обсервером ожидающим результата.
     * @param oid запрашиваемый oid
     * @param clazz возвращаемый тип
     * @return объект ответа
     * @throws BGException
     */
    public <V> Future<V> getAsync( long[] oid, long subOid, Class<V> clazz ) throws BGException
    {
        // If the agent reports an error status, the observer throws, so the Future's consumer sees
        // the failure and not a value.
        FutureObserver<V> futureObserver = new SnmpFutureGetObserver<V>( clazz );
        getAsync( oid, subOid, futureObserver );

        return futureObserver;
    }

    public int[] getRetryIntervals()
    {
        return retryIntervals;
    }

    /**
     * The array is stored and passed to each new PDU as it is; changes made to it later by the
     * caller affect requests sent after that.
     */
    public void setRetryIntervals( int[] retryIntervals )
    {
        this.retryIntervals = retryIntervals;
    }

}
