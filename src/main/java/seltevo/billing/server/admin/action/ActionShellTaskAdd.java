/*
 * Appends a task code to one user's queue in the shared per-user map, creating that queue on first
 * use. A blank task code, or a user id not above zero, is rejected with an illegal-argument
 * exception.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Добавляет задание в очередь пользователя.
 * <br><br>
 * <br><br><table border=1>
 * <caption>Параметры</caption>
 * <tr><th>Код    <th>Описание
 * <tr><td>task   <td>код задания
 * <tr><td>user_id<td>идентификатор целевого пользователя
 * </table>
 *
 */
public class ActionShellTaskAdd extends ActionShellTaskBase {

	public void doAction() throws SQLException, BGException {

		String task = getParameter("task");
		int userId = getIntParameter("user_id", 0);

		if(!Utils.isBlankString(task) && userId > 0) {

			Queue<QueueTask> userQueue = userTaskQueue.get(userId);

			if(userQueue == null) {
				userQueue = new ConcurrentLinkedQueue<QueueTask>();
				userTaskQueue.put(userId, userQueue);
			}

			// The entry is stamped with the current time, so the background sweep drops it once it
			// is older than the expiry limit.
			userQueue.add(new QueueTask(task));

		} else {
			throw new BGIllegalArgumentException();
		}
	}

}
