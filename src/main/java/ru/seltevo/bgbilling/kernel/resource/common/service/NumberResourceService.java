/*
 * Declares a JAX-WS web service that sets and clears the reservation date of a number resource,
 * chosen by its resource id.
 */
package ru.seltevo.bgbilling.kernel.resource.common.service;

import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

@WebService
public interface NumberResourceService
{
    @WebMethod
    public void setReserveDate( @WebParam(name="resourceId") int resourceId, @WebParam(name="date") Date date, @WebParam(name="comment") String comment ) throws BGException;
    
    /**
     * Clears the reservation that setReserveDate placed on the same resource id.
     */
    @WebMethod
    public void removeReserveDate( @WebParam(name="resourceId") int resourceId ) throws BGException;
}
