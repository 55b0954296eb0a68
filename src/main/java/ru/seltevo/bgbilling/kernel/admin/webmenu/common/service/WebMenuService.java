package ru.seltevo.bgbilling.kernel.admin.webmenu.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean.WebMenuModuleItem;

/**
 * Управление web-меню.
 */
@WebService
public interface WebMenuService
{
    /**
     * Возвращает список web-меню (сеансов).
     *
     * @return
     */
    @WebMethod
    public List<WebMenuItem> webMenuList( @WebParam(name = "loadCount") boolean loadCount )
        throws BGException;

    /**
     * Возвращает список web-меню (сеансов) для договора.
     *
     * @param contractId
     * @return
     */
    @WebMethod
    public List<WebMenuItem> webMenuContractList( @WebParam(name="contractId") int contractId )
        throws BGException;

    /**
     * Устанавливает web-меню для договора.
     */
    @WebMethod
    public void setWebMenuIdForContract( @WebParam(name="webMenuItemId") int webMenuItemId,
                                         @WebParam(name="contractId") int contractId )
        throws BGException;

    /**
     * Создание/изменение пункта web-меню.
     * @param webMenuItem
     * @return
     * @throws BGException
     */
    @WebMethod
    public WebMenuItem webMenuInfoUpdate( @WebParam(name="webMenuItem") WebMenuItem webMenuItem )
        throws BGException;

    /**
     * Изменение данных для пункта web-меню.
     * @param webMenuItemId
     * @param webMenuItemData
     * @throws BGException
     */
    @WebMethod
    public void webMenuDataUpdate( @WebParam(name="webMenuItemId") int webMenuItemId,
                                   @WebParam(name="webMenuItemData") String webMenuItemData )
        throws BGException;

    /**
     * Возвращает пункт web-меню.
     * @param webMenuItemId
     * @return
     * @throws BGException
     */
    @WebMethod
    public WebMenuItem webMenuInfoGet( @WebParam(name="webMenuItemId") int webMenuItemId )
        throws BGException;

    /**
     * Возвращает данные пункта web-меню.
     * @param webMenuItemId
     * @return
     * @throws BGException
     */
    @WebMethod
    public String webMenuDataGet( @WebParam(name="webMenuItemId") int webMenuItemId )
        throws BGException;

    /**
     * Удаление пункта web-меню.
     * @param webMenuItemId
     * @throws BGException
     */
    @WebMethod
    public void webMenuDataDelete( @WebParam(name="webMenuItemId") int webMenuItemId )
        throws BGException;

    /**
     * Функции web-меню ядра системы.
     * @return
     * @throws BGException
     */
    @WebMethod
    public WebMenuModuleItem[] webMenuKernelItems()
        throws BGException;

    /**
     * Функции web-меню модулей системы.
     * @return
     * @throws BGException
     */
    @WebMethod
    public WebMenuModuleItem[] webMenuModuleItems()
        throws BGException;

    /**
     * Функции web-меню плагинов системы.
     * @return
     * @throws BGException
     */
    @WebMethod
    public WebMenuModuleItem[] webMenuPluginItems()
        throws BGException;
}
