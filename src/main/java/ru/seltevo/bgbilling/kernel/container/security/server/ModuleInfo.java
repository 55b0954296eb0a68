/*
 * Bundles one module's actions: all of them by id, web actions in file order, and service actions
 * grouped by service name. Each findAction returns the first matching action in its list, or null
 * when none match.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPBody;

/**
 * Информация для модуля
 *
 */
class ModuleInfo
{
    /**
     * Соответствие действий модуля и объекта действия
     */
    final Map<Integer, ModuleAction> moduleActionMap;

    /**
     * Список web-действий модуля
     */
    private final List<HttpAction> httpActionList;

    /**
     * Список сервис-действий модуля
     */
    private final Map<String, List<ServiceAction>> serviceActionMap;

    public ModuleInfo(Map<Integer, ModuleAction> moduleActionMap,
                      List<HttpAction> webActionList, Map<String, List<ServiceAction>> serviceActionMap)
    {
        this.moduleActionMap = moduleActionMap;
        this.httpActionList = webActionList;
        this.serviceActionMap = serviceActionMap;
    }

    ModuleAction findAction(String service, String operation, SOAPBody body)
    {
        // An unknown service gives null. Otherwise the first action whose operation and body match
        // wins.
        List<ServiceAction> actions = serviceActionMap.get( service );
        if( actions == null ) {
            return null;
        }
        for( int i = 0, size = actions.size(); i < size; i++ ) {
            ServiceAction action = actions.get( i );
            if( action.isCoincide( operation, body ) ) {
                return action;
            }
        }
        return null;
    }

    /**
     * Поиск web-действия, соответствующего данному запросу
     */
    public ModuleAction findAction(HttpServletRequest request)
    {
        // The first match wins, so when several masks match a request, the order of the action
        // elements in the file decides which one is returned.
        for( HttpAction action : httpActionList ) {
            if( action.isCoincide( request ) ) {
                return action;
            }
        }
        return null;
    }

    public ModuleAction findAction(Map<String, String> requestMap)
    {
        for( HttpAction action : httpActionList ) {
            if( action.isCoincide( requestMap ) ) {
                return action;
            }
        }
        return null;
    }
}
