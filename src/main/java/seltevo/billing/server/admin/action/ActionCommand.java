/*
 * Passes one text value per user between requests. The put command stores a non-blank value, and
 * the get command returns it once as a value attribute and removes it.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Utils;

public class ActionCommand extends ActionBase
{
    /**
     * The map is static, so values outlive the action instance and are shared across threads, and
     * a second put before a get overwrites the first.
     */
    private static Map<Integer, String> commandMap = new ConcurrentHashMap<>();

    @Override
    public void doAction() throws Exception
    {
        String command = getParameter("command");

        if ("put".equals(command))
        {
            String value = getParameter("value");
            if (Utils.notBlankString(value))
                commandMap.put(userID, value);
        }
        else if ("get".equals(command))
        {
            String value = commandMap.remove(userID);
            if (value != null)
                rootNode.setAttribute("value", value);
        }
    }
}
