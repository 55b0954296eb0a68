/*
 * Serves contract reserves and reserve types over a web service. Reserve saves and closes go
 * through a lazily built ReserveDao. When the reserved amount changes, they recalculate the
 * contract's reserve total. Only if ReserveDao.flagReserve is set do they also queue a
 * balance-change event through the EventProcessor singleton for after commit. Reserve-type reads,
 * saves and deletes use the context's ReserveType directory, with ReserveTypeDao used only for the
 * used-types list.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.ReserveService")
public class ReserveServiceImpl extends AbstractService implements ReserveService {
    private ReserveDao reserveDao;
    private ReserveTypeDao reserveTypeDao;

    /**
     * Created on first use from the current connection and cached for later calls on this
     * instance.
     */
    private ReserveDao getReserveDao() {
        if (reserveDao == null)
            reserveDao = new ReserveDao(getConnection());

        return reserveDao;
    }

    private ReserveTypeDao getReserveTypeDao() {
        if (reserveTypeDao == null)
            reserveTypeDao = new ReserveTypeDao(getConnection());

        return reserveTypeDao;
    }

    @Override
    public List<Reserve> reserveList(int contractId, Period period, int status) throws BGException {
        return getReserveDao().getReserveList(contractId, period, status);
    }

    @Override
    public int updateReserve(@WebParam(name = "reserve") Reserve reserve) throws BGException {
        BigDecimal sumChange;

        // An id below 1 marks a new reserve, whose whole sum is the change. For an existing one
        // the stored sum is read before saving, so changing 300 to 250 gives -50.
        if (reserve.getId() < 1) {
            sumChange = reserve.getSum();
        } else {
            sumChange = reserve.getSum().subtract(getReserveDao().get(reserve.getId()).getSum());
        }

        // Сохраняем резерв
        getReserveDao().update(reserve);
        // An unchanged sum skips both the recalculation and the event.
        if (sumChange.compareTo(BigDecimal.ZERO) != 0) {
            // Пересчитываем сумму всех резервов на договоре
            getReserveDao().recalculationSumReserve(reserve.getContractId());

            // публикуем событие об изменении баланса договора
            if (ReserveDao.flagReserve)
                EventProcessor.getInstance().publishAfterCommit(new ContractBalanceChangedEvent(reserve.getContractId(), ContractBalanceChangedEvent.RESERVE_CHANGE, new Date(), sumChange));
        }

        return reserve.getId();
    }

    @Override
    public void closeReserve(@WebParam(name = "reserveId") int reserveId) throws BGException {
        // Only a reserve the DAO reports as closed is reloaded, has its contract total
        // recalculated and, with flagReserve set, reports its sum in a close event.
        if (getReserveDao().closeReserve(reserveId)) {
            Reserve reserve = getReserveDao().get(reserveId);
            // Пересчитываем сумму всех резервов на договоре
            getReserveDao().recalculationSumReserve(reserve.getContractId());
            // публикуем событие об изменении резерва
            if (ReserveDao.flagReserve)
                EventProcessor.getInstance().publishAfterCommit(new ContractBalanceChangedEvent(reserve.getContractId(), ContractBalanceChangedEvent.RESERVE_CLOSE, new Date(), reserve.getSum()));
        }
    }

    @Override
    public BigDecimal reserveSum(@WebParam(name = "contractId") int contractId) throws BGException {
        return getReserveDao().getReserveSum(contractId);
    }

    @Override
    public ReserveType reserveTypeGet(int id) throws BGException {
        return context.getDirectory(ReserveType.class, 0).get(id);
    }

    @Override
    public List<ReserveType> reserveTypeList(boolean used) throws BGException {
        // With used true the list comes from ReserveTypeDao; otherwise it is the full ReserveType
        // directory list.
        if (used) {
            return getReserveTypeDao().list(used);
        } else {
            return context.getDirectory(ReserveType.class, 0).list();
        }
    }

    @Override
    public int reserveTypeUpdate(ReserveType model) throws BGException {
        context.getDirectory(ReserveType.class, 0).update(model);

        return model.getId();
    }

    @Override
    public int reserveTypeDelete(int id) throws BGException, BGMessageException {
        // A type that isUseReserveType reports as used is refused with a message exception;
        // otherwise it is deleted through the directory and the delete's result is returned.
        if ((new ReserveDao(getConnection())).isUseReserveType(id)) {
            throw new BGMessageException("Данный тип резерва не был удален, так как есть резервы с таким типом.");
        } else {
            return context.getDirectory(ReserveType.class, 0).delete(id);
        }
    }
}
