/*
 * Implements the number resource web service by loading a resource's use records through
 * NumberResourceUseManager, editing the last record and passing the whole list back to
 * updateResourceUse. Both methods build the manager from getConnection() and moduleId, which come
 * from AbstractService, and treat the last list entry as the current use.
 */
package ru.seltevo.bgbilling.kernel.resource.server.service;

import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService" )
public class NumberResourceServiceImpl extends AbstractService implements NumberResourceService
{
    @Override
    public void setReserveDate( int resourceId, Date date, String comment ) throws BGException
    {        
        NumberResourceUseManager rm = new NumberResourceUseManager( getConnection(), moduleId );
        List<NumberResourceUse> useList = rm.getResourceUse( resourceId );
        NumberResourceUse numberResourceUse = null;
        // With no use records, a fresh record is appended so that there is something to hold the
        // reservation.
        if( useList == null || useList.size() == 0 )
        {
            numberResourceUse = new NumberResourceUse();
            useList.add( numberResourceUse );
        }
        else
            numberResourceUse = useList.get( useList.size() - 1 );
        
        // A record bound to a contract (contractId > 0) that has no reserve date is an active use,
        // so a new record is appended for the reservation instead of overwriting that use.
        if( numberResourceUse.getContractId() > 0 && numberResourceUse.getDateReserve() == null )
        {
            numberResourceUse = new NumberResourceUse();
            useList.add( numberResourceUse );
        }
            
        
        numberResourceUse.setResourceId( resourceId );
        // A record with no contract gets the current moment as both its start and end dates, so
        // the reservation-only entry covers a single instant.
        if( numberResourceUse.getContractId() <= 0 )
        {
            numberResourceUse.setDateFrom(new Date());
            numberResourceUse.setDateTo(new Date());
        }
        numberResourceUse.setDateReserve( date );
        // A null comment is stored as an empty string and leaves the user id as it was; any other
        // comment is stored together with userId.
        if(comment == null)
            numberResourceUse.setComment( "" );
        else
        {
            numberResourceUse.setComment( comment );
            numberResourceUse.setUserId(userId);
        }
        rm.updateResourceUse(resourceId, useList);            
    }
    
    @Override
    public void removeReserveDate( int resourceId ) throws BGException
    {        
        NumberResourceUseManager rm = new NumberResourceUseManager( getConnection(), moduleId );
        List<NumberResourceUse> useList = rm.getResourceUse( resourceId );
        NumberResourceUse numberResourceUse = null;
        // An empty use list means there is no reservation to cancel, so the call fails with
        // BGException.
        if( useList == null || useList.size() == 0 )
        {
            throw new BGException( "Ресурс не зарезервирован" );
        }
        else
        {
            numberResourceUse = useList.get( useList.size() - 1 );
            // When the last record belongs to a contract, only its reserve date and comment are
            // cleared and the use itself stays; a reservation-only record is dropped from the
            // list.
            if( numberResourceUse.getContractId() > 0 )                            
            {                
                numberResourceUse.setDateReserve(null);
                numberResourceUse.setComment(null);
            }
            else
                useList.remove( numberResourceUse );
        }
        rm.updateResourceUse(resourceId, useList);
    }
   
}
