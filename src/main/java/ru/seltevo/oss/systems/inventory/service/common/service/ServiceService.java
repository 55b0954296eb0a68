/*
 * Declares the web service contract for service specs and services. Specs can be listed, fetched
 * as a tree, read, saved, deleted and moved to a new parent; services are listed, saved and
 * deleted per contract. Every method may throw BGException, and WebParam fixes the parameter names
 * used by the web service binding.
 */
package ru.seltevo.oss.systems.inventory.service.common.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * Сервис базы услуг
 */
@WebService
public
interface ServiceService
{
    // work with service specs
    List<ServiceSpec> serviceSpecList(
            @WebParam(name = "moduleId") int moduleId,
            @WebParam(name = "dateFrom") Date dateFrom,
            @WebParam(name = "dateTo") Date dateTo,
            @WebParam(name = "title") String title) throws BGException;
    
    /**
     * Unlike serviceSpecList, moduleId is an Integer here, so a caller can pass null; the method
     * returns a single ServiceSpec rather than a list.
     */
    ServiceSpec serviceSpecTree(
            @WebParam(name = "moduleId") Integer moduleId,
            @WebParam(name = "dateFrom") Date dateFrom,
            @WebParam(name = "dateTo") Date dateTo,
            @WebParam(name = "title") String title) throws BGException;
    
    ServiceSpec serviceSpecGet(
            @WebParam(name = "id") int id) throws BGException;
    
    int serviceSpecUpdate(
            @WebParam(name = "serviceSpec") ServiceSpec serviceSpecUpdate) throws BGException;
    
    void serviceSpecDelete(
            @WebParam(name = "id") int id) throws BGException;
    
    /**
     * Takes one target parentId and a set of spec ids, so several specs are handled in one call.
     */
    void serviceSpecMove(
            @WebParam(name = "parentId") int parentId,
            @WebParam(name = "ids") Set<Integer> id) throws BGException;
    
    //-----------------------------------------------
    
    List<Service> serviceList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "productId") int productId) throws BGException;
    
    int serviceUpdate(
            @WebParam(name = "service") Service service) throws BGException;
    
    /**
     * Both delete methods also take contractId, matching ServiceDao.delete and deleteByProduct,
     * whose WHERE clauses include contractId.
     */
    void serviceDelete(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "id") int id) throws BGException;
    
    void serviceDeleteByProduct(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "productId") int productId) throws BGException;
}
