/*
 * Holds the static per-user task queues shared by the shell task actions: the add action puts task
 * codes in, and the get action polls them for the current user.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Содержит общие данные для действий с очередями заданий пользователей.
 *
 */
public abstract class ActionShellTaskBase extends ActionBase {

	/**
	 * Keyed by user id, with one map for the whole server process, shared by every instance of
	 * every subclass.
	 */
	protected static Map<Integer, Queue<QueueTask>> userTaskQueue = new ConcurrentHashMap<Integer, Queue<QueueTask>>();

	//периодически удаляет из очередей устаревшие задания
	static {
		// Started once when the class loads: every 15 seconds it walks all queues and removes
		// entries older than MAX_CACHE_TIME. Exceptions are logged and the loop goes on.
		new Thread() {
			public void run ()  {
				while(true){
					try {
						for (Queue<QueueTask> queue : userTaskQueue.values()) {
							for (QueueTask task : queue) {
								if (task.isTaskExpired()) {
									queue.remove(task);
								}
							}
						}

						Thread.sleep(15 * 1000);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}.start();

	}

	protected static class QueueTask {

		/**
		 * The limit is in milliseconds. Because the sweep runs only every 15 seconds and polling
		 * does not check expiry, a task can still be handed out up to about 25 seconds after it
		 * was added.
		 */
		private static long MAX_CACHE_TIME = 10000;

		private long addTime;
		private String task;

		public QueueTask(String task) {
			addTime = System.currentTimeMillis();
			this.task = task;
		}

		public String getTask() {
			return task;
		}

		public boolean isTaskExpired() {
			if((System.currentTimeMillis()  - addTime) > MAX_CACHE_TIME) {
				return true;
			}

			return false;
		}
	}
}
