/*
 * Web service contract for the label tree of a tariff plan. It can fetch the items for a plan id,
 * replace the whole list for a plan, or update or remove a single item; every call may throw
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;

@WebService
public interface TariffLabelService
{
    @WebMethod
    List<TariffLabelItem> getTariffLabelTreeItemList(int tariffPlanId)
        throws BGException;

    @WebMethod
    public void setTariffLabelTreeItemList( int tariffPlanId, List<TariffLabelItem> tariffLabelItemList) 
        throws BGException;

    @WebMethod
    public int updateTariffLabelTreeItem( TariffLabelItem item )
        throws BGException;

    @WebMethod
    public void removeTariffLabelTreeItem( int id )
        throws BGException;
}
