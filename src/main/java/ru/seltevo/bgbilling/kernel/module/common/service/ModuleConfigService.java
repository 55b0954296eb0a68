/*
 * Web service contract for module configurations: save, list one module's configurations, fetch
 * one by module and id, delete by id, and set or read a module's active configuration.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.ModuleConfig;

/**
 * Сервис конфигураций модулей
 */
@WebService
public interface ModuleConfigService {
    @WebMethod
    public void update(@WebParam(name = "config") ModuleConfig mc) throws BGException;

    @WebMethod
    public List<ModuleConfig> list(@WebParam(name = "moduleId") int moduleId) throws BGException;

    @WebMethod
    public ModuleConfig get(@WebParam(name = "moduleId") int moduleId, @WebParam(name = "id") int id) throws BGException;

    /**
     * Unlike get, delete takes only the configuration id, with no module id.
     */
    @WebMethod
    public void delete(@WebParam(name = "id") int id) throws BGException;

    @WebMethod
    public void setActive(@WebParam(name = "moduleId") int moduleId, @WebParam(name = "id") int id) throws BGException;

    /**
     * Returns an int per module, the read side of setActive, which takes a module id and a
     * configuration id.
     */
    @WebMethod
    public int getActive(@WebParam(name = "moduleId") int moduleId) throws BGException;
}
