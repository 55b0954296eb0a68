/*
 * Shows the scheduler's runtime state in two tables from one manager on the request's connection.
 * queue_table gets a row for each task returned by getTasks, marked as running with its start time
 * or as queued. periodic_table lists current periodic tasks with their id, description and amount.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskBean;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Возвращает список заданий планировщика, выполняющихся и ожидающих в очереди, а также текущие периодические задания.
 *
 */
public class ActionShowCurrentTasks extends ActionBase
{
	public void doAction()
		throws SQLException, BGException, BGException
	{
		Element queue_table = createElement(rootNode, "queue_table");
		Element queue_data = createElement(queue_table, "data");

		RunTaskDataManager rtdm = new RunTaskDataManager(con);
		List<RunTaskBean> taskDescs = rtdm.getTasks();
		for (RunTaskBean entry: taskDescs) {
			Element row = createElement(queue_data, "row");
			row.setAttribute("id", String.valueOf(entry.getId()));
			row.setAttribute("description", entry.getDescription());
			// Both status and start time follow isExecuted. A queued task gets "В очереди" and
			// "-", while a running one gets its start formatted as day.month.year
			// hours:minutes:seconds.
			row.setAttribute("status", entry.isExecuted() ? "Выполняется" : "В очереди");
			row.setAttribute("startTime",  entry.isExecuted() ? TimeUtils.format(entry.getStartTime(), "dd.MM.yyyy HH:mm:ss") : "-");
		}

		Element periodic_table = createElement(rootNode, "periodic_table");
		Element periodic_data = createElement(periodic_table, "data");

		List<RunTaskDataManager.PeriodicTaskRun> periodicDescs = rtdm.getCurrentPeriodic();
		for (RunTaskDataManager.PeriodicTaskRun entry: periodicDescs) {
			Element row = createElement(periodic_data, "row");
			row.setAttribute("id", String.valueOf(entry.id));
			row.setAttribute("description", entry.description);
			row.setAttribute("amount", String.valueOf(entry.amount));
		}
	}
}
