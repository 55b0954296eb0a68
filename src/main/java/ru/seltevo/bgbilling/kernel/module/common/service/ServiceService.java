/*
 * Web service contract for reading, deleting, saving and listing services, with listing done per
 * module id.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

@WebService
public interface ServiceService {

    @WebMethod
    Service serviceGet(@WebParam(name = "serivceId") int paramId) throws BGException;

    @WebMethod
    void serviceDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Returns an int, unlike delete, which returns nothing.
     */
    @WebMethod
    int serviceUpdate(@WebParam(name = "service") Service parameter) throws BGException;

    @WebMethod
    List<Service> serviceList(@WebParam(name = "moduleId") int moduleId) throws BGException;
}
