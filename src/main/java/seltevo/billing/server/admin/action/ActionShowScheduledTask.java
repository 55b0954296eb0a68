/*
 * Lists configured scheduler tasks, either all of them or those of one module, as item rows with
 * the attributes f0 to f11. It then adds to the table the task count from the run-task data
 * manager. Each row's class name falls back from the task's own column to the joined class record,
 * and its title from the task cache description to the class record's title. Schedule fields are
 * unpacked from packed numbers, and the module id becomes a plugin name, the kernel label or a
 * module title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.common.Utils;

/**
 * Возвращает сведения о настроенных заданиях планировщика.
 * <br><br>
 * id - идентификатор модуля для отбора заданий, -1 - все задания
 *
 * <br><br><table border=1>
 * <caption>Элемент item</caption>
 * <tr><th>Field<th>Name    <th> Comment
 * <tr><td>f0   <td>task_id <td> код задания
 * <tr><td>f1   <td>task    <td> название задания
 * <tr><td>f2   <td>comment <td> комментарий
 * <tr><td>f3   <td>dates   <td> интервал дат, когда можно исполнять задачу
 * <tr><td>f4   <td>mm      <td> месяцы.
 * <tr><td>f5   <td>dm      <td> дни месяца.
 * <tr><td>f6   <td>dw      <td> дни недели.
 * <tr><td>f7   <td>hh      <td> часы.
 * <tr><td>f8   <td>min     <td> минуты.
 * <tr><td>f9   <td>module  <td> название модуля.
 * <tr><td>f10  <td>status  <td> состояние "работает"/"не работает".
 * <tr><td>f11  <td>prior   <td> приоритет - "минимальный"/"нормальный"/"максимальный";
 * </table>
 *
 */
public class ActionShowScheduledTask extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
        // With no id parameter the default "-1" selects all tasks; a blank id produces no table
        // element at all.
        String id = getParameter("id", "-1");

        if(Utils.notBlankString(id)) {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            StringBuilder query = new StringBuilder("SELECT"
                    + " st.id, st.mm, st.hh, st.dm, st.dw, st.min, st.date1, st.date2,"
                    + " st.status, st.class_id, st.class, st.module_id, st.prior, st.comment,"
                    + " sc.class, sc.title"
                    + " FROM scheduled_tasks AS st"
                    + " LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id");

            boolean filterByModule = !id.equals("-1");
            // Any value other than "-1" filters by module_id. The id is bound as a string, so ids
            // with the "p" prefix are matched as well as numeric ones.
            if (filterByModule) {
                query.append(" WHERE st.module_id=?");
            }

            PreparedStatement ps = con.prepareStatement(query.toString());
            if (filterByModule) {
                ps.setString(1, id);
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Element element = createElement(data, "item");
                element.setAttribute("f0", rs.getString("st.id"));

                String classId = rs.getString("st.class");
                // Unlike the run action, a blank class string also falls back to the class
                // record's name, not only null.
                if (Utils.isBlankString(classId)) {
                    classId = rs.getString("sc.class");
                }

                String taskDescription = TaskCache.getInstance().getTaskDescription(classId);
                if (Utils.isBlankString(taskDescription)) {
                    taskDescription = rs.getString("sc.title");
                }

                element.setAttribute("f1", taskDescription);
                element.setAttribute("f2", rs.getString("st.comment"));
                element.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate("st.date1"), rs.getDate("st.date2")));
                // The second argument is 1 for months, month days and week days, and 0 for hours
                // and minutes.
                element.setAttribute("f4", Utils.unpackValues(rs.getLong("st.mm"), 1));
                element.setAttribute("f5", Utils.unpackValues(rs.getLong("st.dm"), 1));
                element.setAttribute("f6", Utils.unpackValues(rs.getLong("st.dw"), 1));
                element.setAttribute("f7", Utils.unpackValues(rs.getLong("st.hh"), 0));
                element.setAttribute("f8", Utils.unpackValues(rs.getLong("st.min"), 0));

                String moduleName = "";
                String moduleId = rs.getString("st.module_id");
                if(!Utils.isBlankString(moduleId)) {
                    // An id starting with "p" names a plugin: the "p" is stripped and the rest is
                    // parsed as its UID, so "p12" looks up plugin 12. "0" is shown as the kernel,
                    // and any other id is parsed as a module id for the module cache. A blank id
                    // leaves the name empty.
                    if (moduleId.startsWith("p")) {
                        moduleName = BGPluginManagerServer.getManager_2().getPluginByUID(Integer.valueOf(moduleId.replace("p", ""))).getName();
                    } else if (moduleId.equals("0")) {
                        moduleName = "Ядро";
                    } else {
                        moduleName = ModuleCache.getInstance().getModule(Integer.valueOf(moduleId)).getTitle();
                    }
                }

                element.setAttribute("f9", moduleName);
                // Only status 1 counts as running. For priority, 0 is minimal, 1 is normal and any
                // other value is maximal.
                element.setAttribute("f10", rs.getInt("st.status") == 1 ? "работает" : "не работает");
                element.setAttribute("f11", (rs.getInt("st.prior") == 0 ? "минимальный" : (rs.getInt("st.prior") == 1 ? "нормальный" : "максимальный")));
            }

            rs.close();
            ps.close();

            // The count is read after the result set is closed and is stored as the run_count
            // attribute of the table element.
            int runCount = new RunTaskDataManager(con).getTaskCount();
            table.setAttribute("run_count", String.valueOf(runCount));
        }
    }
}
