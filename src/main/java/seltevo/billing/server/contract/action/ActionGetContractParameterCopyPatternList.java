/*
 * Lists the parameter copy patterns defined in setup. It reads a comma-separated key list, then
 * looks up a title and parameter ids for each key. It emits one list item for each pattern that
 * has both.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Возвращает список шаблонов параметров для копирования.
 * <code>
 *  <list>
 *      <item title= ... pids="1,2,3"/>
 *  </list>
 * </code>
 */
public class ActionGetContractParameterCopyPatternList extends ActionBase
{
    /**
     * Every setup key this action reads starts with this prefix, for example
     * contract.param.pattern.keys and contract.param.pattern.<key>.title.
     */
    private static final String PREFIX = "contract.param.pattern.";

    @Override
    public void doAction() throws Exception
    {
        Element list = createElement(rootNode, "list");

        String[] ss = setup.get(PREFIX + "keys", "").split(",");
        for (String key : ss)
        {
            // Trimming allows spaces in the key list, so a keys value of "a, b" yields the keys a
            // and b.
            key = key.trim();

            String title = setup.get(PREFIX + key + ".title", null);
            List<Integer> pids = Utils.toIntegerList(setup.get(PREFIX + key + ".pids", null));

            // A pattern is emitted only when it has a non-blank title and at least one id. Any
            // other pattern is skipped without error.
            if (!Utils.notBlankString(title) || pids.isEmpty())
            {
                continue;
            }

            Element itemElement = createElement(list, "item");
            itemElement.setAttribute("title", title);
            // The ids are written back comma-joined, so a pids setting of 1,2 gives pids="1,2".
            itemElement.setAttribute("pids", Utils.toString(pids, ","));
        }
    }
}
