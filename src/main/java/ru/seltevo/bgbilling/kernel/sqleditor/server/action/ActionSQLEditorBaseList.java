/*
 * Lists the databases the SQL editor can target: "main" first, then every slave and trash base id
 * from setup, each with a display label. The keys use the "slave@id" and "trash@id" form that
 * ActionSQLEditor splits at '@' when reading its base parameter.
 */
package ru.seltevo.bgbilling.kernel.sqleditor.server.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionSQLEditorBaseList
        extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        Element listElement = createElement(rootNode, "list");
        addListItem(listElement, "main", "Основная");
        for (String id : setup.getSlaveBaseId())
            addListItem(listElement, "slave@" + id, "Реплика [ " + id + " ]");

        for (String id : setup.getTrashBaseId())
            addListItem(listElement, "trash@" + id, "Мусорная [ " + id + " ]");

        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
