/*
 * Holds the state of one access exchange: the State bytes that key it in the processor's session
 * map, the first request's User-Name, subclass parameters, and the login and contract found so
 * far. accessRequest runs authentication through the processor and sets Access-Accept only on a
 * zero code; otherwise the response code is left unchanged.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.contract.bean.Contract;

import java.util.Arrays;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

public class RadiusSession<N extends Nas<?, ?, ?>, P>
{
    /**
     * Wraps the raw bytes so that arrays with equal contents compare and hash as equal map keys.
     */
    public static final class State
    {
        public final byte[] state;
        private int hash;

        public State( byte[] state )
        {
            // The array is stored by reference; changing its bytes after it is used as a key would
            // break lookups.
            this.state = state;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;

            if( obj instanceof State )
                return Arrays.equals( state, ((State)obj).state );

            return false;
        }

        @Override
        public int hashCode()
        {
            int h = hash;
            // A value of 0 means the hash is not computed yet; contents that really hash to 0 are
            // simply recomputed on each call.
            if( h == 0 )
            {
                h = Arrays.hashCode( state );
                hash = h;
            }
            return h;
        }
    }

    public final byte[] stateAttribute;
    public final String userName;
    public final RadiusAttributeString userNameAttribute;
    public final P sessionParams;

    public Object login;
    public Contract contract;

    public int errorCode;

    /**
     * Epoch milliseconds after which RadiusSessionCleaner removes the session; RadiusProcessor
     * sets it.
     */
    protected long killTime;

    public RadiusSession( byte[] state, String userName,
        RadiusAttributeString userNameAttribute , P sessionParams )
    {
        this.stateAttribute = state;
        this.userName = userName;
        this.userNameAttribute = userNameAttribute;
        this.sessionParams = sessionParams;
    }

    public void accessRequest( RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
        RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int log_record_id )
    {
        // The code is also stored on the worker as accessCode, so later steps can read the
        // outcome.
        final int errorCode = req.accessCode = authentication( processor, req, nas, request, response,
            connectionSet, log_record_id );
        if( errorCode == 0 )
        {
            // Access-Accept
            response.setCode( RadiusPacket.ACCESS_ACCEPT );
        }
    }

    public int authentication( RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
        RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int log_record_id )
    {
        return processor.authentication( req, nas, this, request, response, connectionSet, log_record_id );
    }

    public boolean checkPassword( Nas<?, ?, ?> nas, RadiusAttributeSet request, RadiusAttributeSet response,
            String openPassword, byte[] secret, byte[] authenticator )
    {
        return RadiusUtils.checkPassword( nas, openPassword, request, response, secret, authenticator );
    }
}
