/*
 * Undoes a processed register: it looks the register up by the id request parameter, detaches each
 * item from the balance record it created, deletes those charges or payments, recalculates the
 * affected contract balances and then marks the register unprocessed. Charges are deleted and
 * rebalanced one item at a time inside the loop. Payment ids are collected during the loop and
 * deleted in one batch afterwards, and the payments are read just before deletion so their
 * contract, date and sum are still available. The shared connection is committed several times,
 * each time before a balance is recalculated.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItem;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.Utils;

public class ActionRollBackRegister extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // A missing id defaults to -1 and is rejected; an id of 0 passes this check.
        int id = getIntParameter("id", -1);
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        
        RegisterManager regm = new RegisterManager(con);
        RegisterItemManager itemm = new RegisterItemManager(con);
        BalanceUtils cu = new BalanceUtils(con);
        
        Register pr = regm.getRegisterById(id);
        // An unknown id ends the action quietly with nothing changed.
        if (pr == null) {
            return;
        }
        // Only a processed register can be rolled back; otherwise the user gets a message error.
        if (!pr.isProcessed()) {
            throw new BGMessageException("Невозможно откатить непроведенный реестр!");
        }
        
        // register type 1 - charges, 0 - payments
        Object manager = null;
        // Balance record ids gathered from every item, filled and used only when the register
        // holds payments.
        List<Integer> ids = new ArrayList<Integer>();
        if (pr.getRegisterType() == RegisterManager.TYPE_CHARGE) {
            manager = new ChargeDao(con);
        } else {
            manager = new PaymentDao(con);
        }
        
        for (RegisterItem item : itemm.getRegisterItems(pr)) {
            if (pr.getRegisterType() == RegisterManager.TYPE_CHARGE) {
                ((ChargeDao)manager).delete(item.getBalanceItemId());
            } else {
                ids.add(item.getBalanceItemId());
            }
            // The item is saved with balance id 0, so it no longer points at a record that is
            // being deleted.
            item.setBalanceItemId(0);
            itemm.updateRegisterItem(pr, item);
            
            if (pr.getRegisterType() == RegisterManager.TYPE_CHARGE) {
                // Committing first makes the charge deletion and item update permanent before the
                // balance is recalculated; an item without its own date falls back to the register
                // date.
                con.commit();
                Date date = item.getDate();
                cu.updateBalance(date != null ? date : pr.getDate(), item.getContractId());
            }
        }
        if (pr.getRegisterType() == 0) {
            // All ids are joined into one list string, so the payments are fetched and deleted
            // with one call each.
            String idList = Utils.toString(ids);
            
            List<Payment> payments = ((PaymentDao)manager).getPaymentsById(idList);
            ((PaymentDao)manager).deletePaymentsById(idList);
            
            ContractManager cm = new ContractManager(con);
            // The deletion and item updates are committed before any balance is recalculated from
            // them.
            con.commit();
            
            for (Payment payment : payments) {
                Contract contract = cm.getContractById(payment.getContractId());
                cu.updateBalance(payment.getDate(), contract);
                con.commit();
                
                // Both events are published only after this payment's balance update has been
                // committed.
                EventProcessor.getInstance().publish(new PaymentDeletedEvent(0, payment));
                EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(contract.getId(), payment.getSum()));
            }
            cm.recycle();
        }
        // The processed flag is cleared last, so a failure earlier in the action leaves the
        // register still marked as processed.
        pr.setProcessed(false);
        regm.updateRegister(pr);
    }

}
