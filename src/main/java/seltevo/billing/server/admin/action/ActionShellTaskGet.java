package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.Queue;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Возвращает очередное задание из очереди текущего пользователя.
 * Формат ответа:
 * <pre>{@code
 *
 * <data task="Код задания"/>
 * }</pre>
 * если заданий нет, атрибут task не задается.
 *
 */
public class ActionShellTaskGet extends ActionShellTaskBase {

	public void doAction() throws SQLException, BGException {

		Queue<QueueTask> userTasks = userTaskQueue.get(userID);

		if(userTasks != null) {
			// poll removes the head, so each task is returned once, oldest first. Expiry is not
			// checked here, only by the sweep.
			QueueTask task = userTasks.poll();

			if (task != null) {
				rootNode.setAttribute("task", task.getTask());
			}
		}
	}

}
