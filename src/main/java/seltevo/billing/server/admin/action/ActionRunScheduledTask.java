/*
 * Puts one configured scheduler task on the run queue at once. It reads the task row by id, joined
 * with its class record, and builds a runner from the class name, parameters and module. It then
 * adds the runner through the run-task data manager and reports the task title as the message. An
 * id with no row does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.TaskBaseRunner;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;

/**
 * Запускает задание планировщика на выполнение.
 */
public class ActionRunScheduledTask extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);

		// A missing id arrives as -1, so it is rejected here together with zero and negative ids,
		// before any query runs.
		if (id <= 0) {
			throw new BGIllegalArgumentException();
		}

		String query = "SELECT "
				+ " st.id, st.params, st.class, st.module_id,"
				+ " sc.class, sc.title"
				+ " FROM scheduled_tasks AS st"
				+ " LEFT JOIN scheduled_class AS sc ON st.class_id = sc.id"
				+ " WHERE st.id=?";

		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			int taskId = rs.getInt("st.id");
			String params = rs.getString("st.params");
			// The task's own class column wins; the joined class record's name is used only when
			// that column is null.
			String className = rs.getString("st.class") != null ? rs.getString("st.class") : rs.getString("sc.class");
			String title =
					(TaskCache.getInstance().getTaskDescription(className) != null) ? TaskCache.getInstance().getTaskDescription(className) :
							rs.getString("sc.title");
			String moduleId = rs.getString("st.module_id");

			TaskBaseRunner task = null;
			try {
				task = new TaskBaseRunner(className, new Date(), taskId, params, moduleId);
			} catch (Exception e) {
				// The result set and statement are closed here because the thrown exception skips
				// the closes at the end of the method.
				rs.close();
				ps.close();
				throw new BGMessageException("Ошибка старта задания: " + title);
			}

			new RunTaskDataManager(con).addTask(task);
			setMsg("Задание \"" + title + "\" поставлено на выполнение");
		}

		rs.close();
		ps.close();
	}
}
