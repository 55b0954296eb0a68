/*
 * Lists one page of the current contract's objects, optionally filtered by type and title.
 * ObjectManager.findObjectList fills a SearchResult whose page comes from the request. Each found
 * object becomes a row, with its type title taken from a type map loaded once up front. Page
 * attributes are written after the rows, and the object type list is added when loadObjectTypes is
 * set.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionObjectTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if (cid <= 0)
            throw new BGIllegalArgumentException();

        // The same Page instance goes into the search and later into setPageAttribute, so any
        // change findObjectList makes to it reaches the client.
        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        ObjectTypeManager typeManager = new ObjectTypeManager(con);

        // All types are loaded once into a map, so each row needs no separate type lookup.
        Map<Integer, ObjectType> typeMap = typeManager.getTypeMap();

        SearchResult<ContractObject> searchResult = new SearchResult<ContractObject>();
        searchResult.setPage(page);

        ObjectManager objectManager = new ObjectManager(con);
        // filterTypeId defaults to -1 when absent and filterTitle is passed as read; how these
        // narrow the search is decided inside findObjectList.
        objectManager.findObjectList(
                searchResult,
                cid,
                getIntParameter("filterTypeId", -1),
                getParameter("filterTitle"));

        for (ContractObject object : searchResult.getList()) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(object.getId()));
            row.setAttribute("title", object.getTitle());
            ObjectType type = typeMap.get(object.getTypeId());
            if (type != null) {
                row.setAttribute("type", type.getTitle());
            } else {
                // An object whose type id is missing from the map gets "???" as its type title,
                // while type_id still carries the raw id.
                row.setAttribute("type", "???");
            }
            row.setAttribute("type_id", String.valueOf(object.getTypeId()));
            row.setAttribute("period", TimeUtils.formatPeriod(object.getDate1(), object.getDate2()));
        }

        setPageAttribute(table, page);

        final boolean loadObjectTypes = getBooleanParameter("loadObjectTypes", false);

        //типы объектов - загрузка по флагу
        if (loadObjectTypes) {
            // A fresh ObjectTypeManager supplies getTypeList(false), and only id and title are
            // written for each type.
            XMLUtils.createListElement(
                    rootNode, "types", new ObjectTypeManager(con).getTypeList(false), ObjectType.class,
                    new String[]{"id", "title"}
            );
        }
    }
}
