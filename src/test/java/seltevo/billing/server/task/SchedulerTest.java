package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scheduler program and its control port, the admin actions and SchedulerService; tasks run on time and at once. */
public class SchedulerTest
	extends SchedulerTestBase
{
	private static final String STATUS_SETTER = "ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter";

	/** The control commands of the running scheduler. */
	@Test
	public void controlPort()
		throws Exception
	{
		// The -e commands go to the running scheduler and print its answer.
		assertTrue( sh( "./scheduler.sh -epause" ).contains( "ok" ) );
		assertTrue( sh( "./scheduler.sh -estatus" ).contains( "TaskExecuter suspend" ) );
		assertTrue( sh( "./scheduler.sh -eresume" ).contains( "ok" ) );
		String status = sh( "./scheduler.sh -estatus" );
		assertTrue( status, status.contains( "TaskExecuter working" ) && status.contains( "Periodic tasks executed" ) );
		assertTrue( sh( "./scheduler.sh -ereload" ).contains( "ok" ) );
		assertTrue( sh( "./scheduler.sh -ejavavar" ).contains( "java.version" ) );
		assertTrue( sh( "./scheduler.sh -econpool" ).contains( "Pool trace is off" ) );
	}

	/** A task set up and run now through the admin actions applies a contract status period. */
	@Test
	public void adminActionsRunStatusSetter()
		throws Exception
	{
		sql( "DELETE FROM contract WHERE id=9101;\nDELETE FROM contract_status WHERE cid=9101;\n"
			+ "INSERT INTO contract (id, title, date1, pswd, status) VALUES (9101, 'K4-9101', '2020-01-01', 'x', 0);\n"
			+ "INSERT INTO contract_status (cid, status, date1, date2, comment) VALUES (9101, 3, '2020-02-01', NULL, 'test')" );
		// hh is the hour number, and it is stored as a mask: 1 << 3 = 8.
		String answer = admin( "module=admin&action=UpdateScheduledTask&id=new&min=0&hh=3&dm=&dw=&mm=&status=1&prior=1&module_id=0&params=&comment=K2&class_id=" + STATUS_SETTER );
		assertTrue( answer, !answer.contains( "status=\"error\"" ) );
		// The answer carries no id, so the row is found by its class and comment.
		String id = value( "SELECT MAX(id) FROM scheduled_tasks WHERE class='" + STATUS_SETTER + "' AND comment='K2'" );
		assertEquals( "8", value( "SELECT hh FROM scheduled_tasks WHERE id=" + id ) ); // hour 3 as a bit mask
		assertTrue( admin( "module=admin&action=ShowScheduledTask&id=-1" ).contains( "Установка статусов договоров" ) );
		answer = admin( "module=admin&action=RunScheduledTask&id=" + id );
		assertTrue( answer, answer.contains( "поставлено на выполнение" ) );
		// The status period inserted above has already begun and has no end, so status 3 must be
		// applied.
		assertEquals( "3", await( "SELECT status FROM contract WHERE id=9101 AND status=3", 30 ) );
		assertTrue( admin( "module=admin&action=ShowCurrentTasks" ).contains( "<queue_table>" ) );
	}

	/** SchedulerService adds a task (the scheduler reloads it at once) that runs on time, every minute, until deleted. */
	@Test
	public void serviceTaskRunsOnTime()
		throws Exception
	{
		String list = soap( "kernel.task/SchedulerService", TASK_NS, "<ns:getAvailableSchedulerTasks><moduleId>0</moduleId></ns:getAvailableSchedulerTasks>" );
		assertTrue( list, list.contains( "GlobalScriptTimer" ) && list.contains( STATUS_SETTER ) );

		// The time makes the title unique, so rows of earlier runs do not match.
		String title = "K3 " + System.currentTimeMillis();
		sql( "INSERT INTO global_script (title, script, user_id) VALUES ('" + title + "', 'print(\"on time\");', 1)" );
		String gs = value( "SELECT MAX(id) FROM global_script WHERE title='" + title + "'" );
		String answer = soap( "kernel.task/SchedulerService", TASK_NS,
			"<ns:updateTask>" + task( 0, "ru.seltevo.bgbilling.kernel.script.server.task.GlobalScriptTimer", "tids=" + gs, 1 ) + "</ns:updateTask>" );
		assertTrue( answer, answer.contains( "updateTaskResponse" ) );
		String id = value( "SELECT MAX(id) FROM scheduled_tasks WHERE params='tids=" + gs + "'" );
		assertTrue( soap( "kernel.task/SchedulerService", TASK_NS, "<ns:getSchedulerTasks><moduleId>0</moduleId></ns:getSchedulerTasks>" ).contains( "tids=" + gs ) );
		String table = "log_gscript_process_" + new java.text.SimpleDateFormat( "yyyyMM" ).format( new java.util.Date() );
		try
		{
			// 75 s covers the wait for the next minute plus the run itself.
			assertNotNull( "no run within 75 s", await( "SELECT time FROM " + table + " WHERE title='" + title + "'", 75 ) );
		}
		finally
		{
			// Deleted in finally so a failed wait does not leave the task running every minute.
			soap( "kernel.task/SchedulerService", TASK_NS, "<ns:deleteTask><taskId>" + id + "</taskId></ns:deleteTask>" );
		}
		assertEquals( null, value( "SELECT id FROM scheduled_tasks WHERE id=" + id ) );
		// the scheduler reloads at once: the deleted task is not started at the next minute
		String runs = "SELECT COUNT(*) FROM " + table + " WHERE title='" + title + "'", count = value( runs );
		// 70 s spans at least one minute boundary, so an unchanged count shows no start after the
		// delete.
		Thread.sleep( 70000 );
		assertEquals( count, value( runs ) );
	}

	/** A run request without a task is refused with the service's own message. */
	@Test
	public void runWithoutTaskIsRefused()
		throws Exception
	{
		// immediateRun with no task element.
		String answer = soap( "kernel.task/SchedulerService", TASK_NS, "<ns:immediateRun/>" );
		assertTrue( answer, answer.contains( "Task is null!" ) );
	}
}
