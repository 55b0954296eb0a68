/*
 * Reads a contract pattern's settings from request parameters, builds its XML data document,
 * validates the required fields and saves the pattern under pid through the pattern manager. The
 * modules XML becomes the data document, or an empty data root when modules is absent. A plugins
 * element, if sent, is copied into that document, and the web menu id is set as an attribute on
 * its root before the pattern bean is filled.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.io.StringReader;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionUpdateContractPattern extends ActionBase
{

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        final int pid              = getIntParameter("pid", -1);
        final float  limit         = getFloatParameter("limit", 0F);
        final String mode          = getParameter("mode");
        final int face             = getIntParameter("face", 0);
        final String title         = getParameter("title");
        final String tariff        = getParameter("tariff");
        final String groups        = getParameter("groups");
        final int parameter        = getIntParameter("parameter", -1);
        final int dtl              = getIntParameter("dtl", 0);
        final int status           = getIntParameter("status", 0);
        final String tariffGroup   = getParameter("tgid");
        final String script        = getParameter("script");
        final String namePattern   = getParameter("name_pattern","");
        final int titlePatternId   = getIntParameter("title_pattern_id", 0);
        final String objects       = getParameter("objects");

        // A null default means an absent modules parameter leaves data null, which is handled a
        // few lines below.
        String modules = getParameter("modules", null);
        Document data = modules == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(modules)));

        String dataPlugins = getParameter("plugins", null);
        Document pluginsDoc = dataPlugins == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(dataPlugins)));

        if(data == null){
            // With a minimal root, the later code needs no null check; when both modules and
            // plugins are absent, the stored data is just an empty data element carrying
            // webMenuId.
            data = XMLUtils.parseDocument(new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data/>")));
        }

        if(pluginsDoc != null) {
            Element plugins = XMLUtils.getElement(pluginsDoc,"plugins");
            // importNode with deep set to true copies the whole plugins subtree into this
            // document, because DOM does not allow appending a node that belongs to another
            // document.
            data.getDocumentElement().appendChild(data.importNode(plugins, true));
        }

        // title, mode, tariff and groups must be present and parameter must be non-negative;
        // limit, face, dtl and status fall back to defaults instead.
        if (title == null || mode == null || tariff == null || groups == null || parameter < 0) {
            throw new BGIllegalArgumentException();
        }

        Element dataElement = data.getDocumentElement();
        dataElement.setAttribute("webMenuId", getParameter("web_menu_id"));

        // The comma-style groups list is packed into a single long before it is stored.
        final long group = Utils.packValues(Utils.toList(groups), 0);

        ContractPattern pattern = new ContractPattern();
        pattern.setClosesumma(limit);
        // Only "debet" gives mode 1; any other mode value gives 0.
        pattern.setMode(mode.equals("debet") ? 1 : 0);
        pattern.setFc(face);
        pattern.setTitle(title);
        pattern.setTariffPlanList(Utils.toList(tariff));
        pattern.setGroups(group);
        pattern.setParamsGroupId(parameter);
        pattern.setDaysToLive(dtl);
        pattern.setTariffGroupList(Utils.toIntegerList(tariffGroup));
        pattern.setScriptList(Utils.toIntegerList(script));
        pattern.setNamePattern(namePattern);
        pattern.setData(data);
        pattern.setPatternId(titlePatternId);
        pattern.setStatus(status);
        pattern.setObjectString(objects);

        ContractPatternManager manager = new ContractPatternManager(con);

        // pid defaults to -1 when absent; the manager decides how to treat it.
        manager.updateContaractPattern(pid, pattern);

    }
}
