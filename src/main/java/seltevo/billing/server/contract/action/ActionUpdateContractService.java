/*
 * Creates or edits a service attached to a contract. After the period check, it does nothing more
 * unless both the service and contract ids are positive. Otherwise, when closed-period checking is
 * active, it compares old and new dates, saves the record through the service manager, and queues
 * a service-update event and a services-changed event for after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ServiceUpdateEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;

/**
 * Обновление подключенной услуги на договоре.
 */
public class ActionUpdateContractService
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // id defaults to "new" when absent; only an id that parses to a positive number leads to
        // loading the old record.
        String id      = getParameter("id", "new" );
        int sid        = getIntParameter( "sid", -1 );
        // This local cid shadows the inherited contract id, so the request parameter decides the
        // contract.
        int cid        = getIntParameter( "cid", -1 );
        Date dateFrom  = getDateParameter( "date1", null );
        Date dateTo    = getDateParameter( "date2", null );
        
        // The period check runs even when sid or cid is invalid and the rest is skipped.
        checkPeriod( dateFrom, dateTo );

        if( sid > 0 && cid > 0 ) {
            ContractServiceManager manager = new ContractServiceManager(con);
            Calendar closedDate = null;

            // The closed-period date is non-null only when checking applies to this action for the
            // current module and user; otherwise no date restriction is applied here.
            if (( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionUpdateContractService", mid, userID )) != null) {
                Date oldDate1 = null;
                Date oldDate2 = null;

                // When id does not parse to a positive number, the old dates stay null, so only
                // the new dates are checked against the closed period.
                if (Utils.parseInt(id) > 0) {
                    ContractService old = manager.getContractServiceById(Utils.parseInt(id));
                    oldDate1 = old.getDateFrom();
                    oldDate2 = old.getDateTo();
                }

                ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate1, oldDate2, dateFrom, dateTo);
            }

            ContractService contractService = new ContractService();
            contractService.setContractId(cid);
            contractService.setServiceId(sid);
            contractService.setDateFrom(dateFrom);
            contractService.setDateTo(dateTo);
            contractService.setComment(getParameter("comment", ""));


            manager.updateContractService(id, contractService);

            if(contractService != null){
                context.publishAfterCommit(new ServiceUpdateEvent(userID, contractService));
                context.publishAfterCommit(new ContractServicesChangedEvent(cid));
            }
        }
    }
}
