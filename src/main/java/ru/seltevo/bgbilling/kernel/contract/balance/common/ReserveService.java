/*
 * Declares the web-service contract for a contract's reserves and the reserve types they use:
 * listing by period, saving, closing, summing per contract, and maintaining the types.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common;

import java.math.BigDecimal;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.model.Period;

@WebService
public interface ReserveService
{
    /**
     * The period and reserveMembers narrow the listing; reserveMembers is a plain int, like the
     * members arguments of the other balance services.
     */
    List<Reserve> reserveList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
            @WebParam(name = "reserveMembers") int reserveMembers)
            throws BGException;

    int updateReserve( @WebParam(name = "reserve") Reserve reserve)
            throws BGException;

    void closeReserve( @WebParam(name = "reserveId") int reserveId)
            throws BGException;

    /**
     * Takes only a contract id, with no period, and returns one BigDecimal total.
     */
    BigDecimal reserveSum( @WebParam(name = "contractId") int contractId)
            throws BGException;

    ReserveType reserveTypeGet( @WebParam(name = "id") int id)
            throws BGException;

    List<ReserveType> reserveTypeList( @WebParam(name = "used") boolean used)
            throws BGException;

    int reserveTypeUpdate( @WebParam(name = "reserveType") ReserveType rtype)
            throws BGException;

    /**
     * Of these calls only this delete declares BGMessageException beside BGException.
     */
    int reserveTypeDelete( @WebParam(name = "reserveTypeId") int reserveTypeId)
            throws BGException, BGMessageException;

}
