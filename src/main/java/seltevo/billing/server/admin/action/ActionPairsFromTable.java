package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Действие для получения таблиц с парами ключ-значение.
 * <br><br>
 * table - название таблицы.<br>
 * mid - идентификатор таба модуля, если задан, то будет дополнен названию таблицы в виде <код таблицы>_<код таба>.
 *
 * <br><br><table border=1>
 * <caption>Команда list</caption>
 * <tr><td colspan=3 align=center>List</td></tr>
 * <tr><td colspan=1>item<td colspan=2>
 * <tr><th>Field<th>Name<th>Comment
 * <tr><td>id   <td>Id <td>идентификатор пары
 * <tr><td>value<td>Value<td>значение поля value
 * </table>
 *
 */
public class ActionPairsFromTable extends ActionBase
{
	/**
	 * Serves a key-value list from a database table, or from module setup when no such table
	 * exists, and edits table rows by command.
	 */
	public void doAction()
		throws SQLException, BGException
	{
		String table = getParameter("table");
		// The suffix is added before the name is checked, so table "options" with mid 3 is looked
		// up as "options_3".
		if (mid > 0) {
			table += "_" + mid;
		}
		String title = getParameter("title");
		// Any command other than list, add, delete or rename does nothing and reports no error.
		String command = getParameter("command", "list");
		//поле для вывода опций, если не задано, то выводится поле title
		String titleColumn = getParameter("title_column", "title");
		//имя поля подставляется в запрос, поэтому допускаются только символы идентификатора
		if (!titleColumn.matches("\\w+")) {
			titleColumn = "title";
		}

		//имя таблицы подставляется в запрос, поэтому допускаются только символы идентификатора
		if (table != null && table.matches("\\w+") && ServerUtils.tableExists(con, table)) {
			//список актуальных опций
			if(command.equals("list")) {
				Element list = createElement(rootNode, "list");

				// Both the shown value and the sort order come from titleColumn. The table must
				// also have an id column.
				String query = "SELECT id, "+ titleColumn +" FROM " + table + " ORDER BY " + titleColumn;

				PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery();

				while(rs.next()) {
					Element item = createElement(list, "item");
					item.setAttribute("id", rs.getString(1));
					item.setAttribute("value", rs.getString(2));
				}
				rs.close();
				ps.close();
			}
			//добавление опции
			else if(command.equals("add")) {
				// add and rename always write the title column, whatever title_column says.
				String query = "INSERT INTO " +  table + " ( title ) VALUES (?) ";

				PreparedStatement ps = con.prepareStatement(query);
				ps.setString(1, title);
				ps.executeUpdate();

				// This must follow the insert on the same connection, so that the generated id
				// belongs to this row.
				int id = ServerUtils.lastInsertId(con);
				rootNode.setAttribute("id", String.valueOf(id));
			}
			//удаление опции
			else if(command.equals("delete")) {
				// A missing or non-positive id makes delete, and likewise rename, do nothing.
				int id = getIntParameter("id", -1);
				if(id > 0) {
					String query = "DELETE FROM " + table + " WHERE id=?";
					PreparedStatement ps = con.prepareStatement(query);
					ps.setInt(1, id);
					ps.executeUpdate();
				}
			}
			//переименование опции
			else if(command.equals("rename")) {
				int id = getIntParameter("id", -1);
				if(id > 0 && title != null) {
					String query = "UPDATE " + table + " SET title=? WHERE id=?";
					PreparedStatement ps = con.prepareStatement(query);
					ps.setString(1, title);
					ps.setInt(2, id);
					ps.executeUpdate();
				}
			}
		}
		else {
			// Names that fail the identifier check, or that name no existing table, end up here.
			tariffDetail(table, command, title);
		}

		// This runs for every command and for both branches.
		ServerUtils.prepareElementToSerialize(rootNode);
	}

	/**
	 * Выводит опции для дополнительных параметров тарифного плана (tariff.detail).
	 *
	 * @param table
	 * @return true - если требуемые опции выведены на вывод, иначе false;
	 */
	private boolean tariffDetail(String table, String command, String title)
	{
		// startsWith rather than equals, so a name with a mid suffix still matches.
		if (table != null && table.startsWith("tariff_detail_cost_type")) {

			Element list = createElement(rootNode, "list");

			for (Map.Entry<String, String> e : moduleSetup.sub("tariff_detail.cost_type.").entrySet()) {
				// Keys that do not parse to a positive number are skipped.
				int id = Utils.parseInt(e.getKey(), 0);
				if (id > 0) {
					Element item = createElement(list, "item");
					item.setAttribute("id", String.valueOf(id));
					item.setAttribute("value", e.getValue());
				}
			}

			return true;
		}

		return false;
	}
}
