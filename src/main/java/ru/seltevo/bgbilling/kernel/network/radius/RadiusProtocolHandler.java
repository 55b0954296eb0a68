/*
 * Declares four callbacks around RADIUS handling: before and after an access request, and before
 * and after an accounting request. Each callback gets the request, the response being built and a
 * database connection set, and may throw any exception.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import ru.seltevo.common.sql.ConnectionSet;

public interface RadiusProtocolHandler
{
    void preprocessAccessRequest( RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
        throws Exception;
    
    void postprocessAccessRequest( RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
        throws Exception;    
    
    void preprocessAccountingRequest( RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
        throws Exception;
    
    void postprocessAccountingRequest( RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
        throws Exception;
}
