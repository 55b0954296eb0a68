/*
 * Lists contract parameter settings for the requested type as rows of a table element. Each row
 * has an id, a readable type label, a title and read, write and history flags. The table also
 * carries the four default read and write rules for groups and users from setup, so the client can
 * show them next to the rows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractParameters extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// Without a type parameter the list is fetched with type 0.
		int type = getIntParameter("type", 0);

		Element table = createElement(rootNode, "table");
        table.setAttribute("groupDefaultRead", setup.get("contract.parameter.rule.read.group"));
        table.setAttribute("userDefaultRead", setup.get("contract.parameter.rule.read.user"));
        table.setAttribute("groupDefaultWrite", setup.get("contract.parameter.rule.write.group"));
        table.setAttribute("userDefaultWrite", setup.get("contract.parameter.rule.write.user"));

        Element data = createElement(table, "data");

        ContractParameterPrefManager manager = new ContractParameterPrefManager(con);

        // The label is declared outside the loop, but every switch branch, including default,
        // assigns it before each use.
        String pt_text;
        List<ContractParameterPref> list = manager.getContractParameterPrefList(type);

        for(ContractParameterPref parameterPref : list)
        {
            // Maps the stored numeric type to the label shown in the type column, for example 2
            // gives "Адрес" and 9 gives "Телефон", while codes outside 1 to 10 show "???".
            switch (parameterPref.getType())
            {
                case 1:
                    pt_text = "Текст";
                    break;

                case 2:
                    pt_text = "Адрес";
                    break;

                case 3:
                    pt_text = "E-mail";
                    break;

                case 4:
                    pt_text = "Обслуживание договора";
                    break;

                case 5:
                    pt_text = "Флаг";
                    break;

                case 6:
                    pt_text = "Дата";
                    break;

                case 7:
                    pt_text = "Список";
                    break;

                case 8:
                    pt_text = "Договор";
                    break;

                case 9:
                    pt_text = "Телефон";
                    break;

                case 10:
                    pt_text = "Разделитель";
                    break;

                default:
                    pt_text = "???";
            }

            Element element = createElement(data, "row");
            element.setAttribute("id", String.valueOf(parameterPref.getId()));
            // The row's type attribute carries the label and not the number, so clients receive
            // only the text for the type.
            element.setAttribute("type", pt_text);
            element.setAttribute("title", parameterPref.getTitle());
            element.setAttribute("read", String.valueOf(parameterPref.isRead()));
            element.setAttribute("write", String.valueOf(parameterPref.isWrite()));
            element.setAttribute("history", String.valueOf(parameterPref.isHistory()));
        }
	}
}
