/*
 * Computes the free funds of a contract and, when the request has a positive commit parameter,
 * moves requested amounts from it to each sub-contract with independent balance. The free amount
 * is stored in debt: it is the saldo in credit balance mode and the balance otherwise.
 * setDataForXslt and setDataToRequest later output debt along with each sub-contract's own figure.
 * On commit, request parameters named by each sub-contract's id supply the amounts. These are
 * checked as a running total and turned into paired charges and payments, which are then written
 * before balances are recalculated and debt is reduced by the total. doAction must run first,
 * because it sets contractManager, bu and debt, and the output methods read them.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionDistributeBalance  extends ActionBase {
    /**
     * менеджер контрактов
     */
    private ContractManager contractManager = null;
    /**
     * класс для работы с балансом
     */
    private BalanceUtils bu = null;
    /**
     * сумма свободных средств
     */
    private BigDecimal debt;
    
	/**
	 * A non-positive cid raises an exception, but a cid that getContractById does not find is only
	 * reported through the web error message, and the method returns without calling setData.
	 */
	@Override
    public void doAction() throws SQLException, BGException {
        if( cid <= 0 ) {
            throw new BGIllegalArgumentException();        
        }
        contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractById(cid);
        
        if (contract == null) {
            setWebErrorMessage("Договор с кодом "+cid+" не найден!");
            return;
        }

        bu = new BalanceUtils(con);
        
        // Credit balance mode uses the saldo and any other mode uses the balance, both taken at
        // the current moment; addContract and setDataToRequest repeat this rule for each
        // sub-contract row.
        if (contract.getBalanceMode() == Contract.CREDIT_BALANCE_MODE) {
        	debt = bu.getSaldo(new Date(), contract.getId());
        } else {
        	debt = bu.getBalance(new Date(), contract.getId());
        }
       
        // When the commit parameter is absent or not positive, the action only displays data and
        // writes nothing.
        int commit = getIntParameter("commit", 0);
        
        if( commit > 0 ) {
        	// One date is shared by every charge, payment and balance recalculation in this
        	// commit, so each charge lines up with its payment.
        	Date date = new Date();
        	BigDecimal summa = BigDecimal.ZERO;
        	List<Payment> payments = new ArrayList<Payment>();
        	List<Charge> charges = new ArrayList<Charge>();
        	
        	// Both transfer types must be configured. A zero for either aborts before any record
        	// is built, while still rendering the free amount and the error message.
        	int paymentTransferType = setup.getInt("transfer.payment.type", 0);
        	int chargeTransferType = setup.getInt("transfer.charge.type", 0);
        	
        	if (paymentTransferType == 0 || chargeTransferType == 0) {
        		Element free = createElement(rootNode, "free");
                free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
                
                dataMap.put("error", "Не заданы настройки переноса средств. Обратитесь к администрации.");
                setWebErrorMessage("Не заданы настройки переноса средств. Обратитесь к администрации.");
                setData();
                return;
        	}
        	
        	// Each sub-contract's amount is read from the request parameter named by its numeric
        	// id and defaults to zero when absent, so untouched rows transfer nothing.
        	for( Contract subContract : contractManager.getSubContracts( cid, KernelConst.SUB_MODE_INDEPEND_BALANCE )) {
                BigDecimal amount = getBigDecimalParameter(String.valueOf(subContract.getId()), BigDecimal.ZERO);
                
                summa = summa.add(amount);
                
                // The test is on the running total. With debt 100 and inputs 60 then 50, the
                // second row makes summa 110 and aborts. Nothing is written at that point, because
                // records are only collected in lists until the loop ends.
                if (summa.compareTo(debt) > 0) {
                	Element free = createElement(rootNode, "free");
                    free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
                    
                    dataMap.put("error", "Введенные суммы превышают свободные средства супердоговора!");
                    setWebErrorMessage("Введенные суммы превышают свободные средства супердоговора!");
                    setData();
                    
                	return;
                }
                
                // A negative amount aborts the whole request. An amount of exactly zero passes
                // both checks but creates no records.
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                	Element free = createElement(rootNode, "free");
                    free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
                    
                    dataMap.put("error", "Введенная сумма меньше нуля!");
                    setWebErrorMessage("Введенная сумма меньше нуля!");
                    setData();
                    
                	return;
                } else {
                	// Each positive amount yields a pair: a payment of that sum on the
                	// sub-contract, and a charge of the same sum on cid. Both carry user id -1 and
                	// the configured transfer types.
                	if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    	Payment payment = new Payment();
                    	payment.setContractId(subContract.getId());
                    	payment.setDate(date);
                    	payment.setUserId(-1);
                    	payment.setTypeId(paymentTransferType);
                    	payment.setSum(amount);
                    	payment.setComment("Перенос средств с супердоговора");
                    	payments.add(payment);
                    	
                        Charge superCharge = new Charge();
                        superCharge.setDate(date);
                        superCharge.setTypeId(chargeTransferType);
                        superCharge.setContractId(cid);
                        superCharge.setUserId(-1);
                        superCharge.setSum(amount);
                        superCharge.setComment("Перенос средств на субдоговор "+subContract.getTitle()+" ( "+subContract.getComment()+" )");
                        charges.add(superCharge);
                	}
                }
            }
        	
        	// All charges on cid are stored and the connection committed first; the payments and
        	// balance updates follow on the same connection.
        	ChargeDao chargeManager = new ChargeDao(con);
        	
        	for (Charge charge : charges) {
        		chargeManager.update(charge);
        	}
        	ServerUtils.commitConnection(con);
        	
        	PaymentDao paymentManager = new PaymentDao(con);
        	
        	// After each payment is stored, the balance of that sub-contract is recalculated from
        	// the shared date.
        	for (Payment payment : payments) {
        		paymentManager.update(payment);
        		bu.updateBalance(date, payment.getContractId());
        	}
        
        	// cid is recalculated once, after all of its charges have been stored.
        	bu.updateBalance(date, cid);
        	
        	// debt is reduced locally by the total instead of being read again, so the page shows
        	// the earlier free amount minus what was transferred; for example, 100 minus 60 gives
        	// 40.
        	debt = debt.subtract(summa);
        }
        // Reached on the display path and after a successful commit; each error branch calls
        // setData itself before returning.
        setData();
    }
    /**
     * Appends one sub element with the id, title, comment and a debt figure, using the same
     * balance-mode rule as doAction. It relies on bu having been set by doAction.
     */
    private void addContract( Contract contract, Element data ) throws DOMException, BGException {
        Element row = createElement(data, "sub");
        row.setAttribute("cid", String.valueOf(contract.getId()));
        row.setAttribute("title", contract.getTitle());
        row.setAttribute("comment", contract.getComment());
        
        if (contract.getBalanceMode() == Contract.CREDIT_BALANCE_MODE) {
        	row.setAttribute("debt", Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getId())));
        } else {
        	row.setAttribute("debt", Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getId())));
        }
    }
	/**
	 * The XSLT model is a subs element with one row per independent-balance sub-contract, followed
	 * by a free element holding debt.
	 */
	@Override
    protected void setDataForXslt() throws DOMException, BGException {
		Element table = createElement(rootNode, "subs");
		
        for( Contract subContract : contractManager.getSubContracts( cid, KernelConst.SUB_MODE_INDEPEND_BALANCE )) {
            addContract(subContract,  table );
        }
        Element free = createElement(rootNode, "free");
        free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
	}
	/**
	 * Builds the request model: each row is a four-element array of id, title, comment and
	 * formatted balance, and the free amount is stored under the key freeAmoun.
	 */
	@Override
	protected void setDataToRequest() throws BGException {
		List<String[]> list = new ArrayList<String[]>();
		for (Contract contract : contractManager.getSubContracts( cid, KernelConst.SUB_MODE_INDEPEND_BALANCE)) {
			String[] row = new String[4];
			row[0] = String.valueOf(contract.getId());
			row[1] = contract.getTitle();
			row[2] = contract.getComment();
			
			if (contract.getBalanceMode() == Contract.CREDIT_BALANCE_MODE) {
				row[3] = Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getId()));
            } else {
            	row[3] = Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getId()));
            }
			
			list.add(row);
		}
        
        dataMap.put("subs", list);
        dataMap.put("freeAmoun", Utils.formatBigDecimalSumm(debt));
	}
}
