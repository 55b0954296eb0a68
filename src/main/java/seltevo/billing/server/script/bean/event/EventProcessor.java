package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptMachine;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.logging.NestedContext;

/**
 * Процессор обработки событий. Посылает события на обработку всем скриптам.
 */
@Deprecated
public class EventProcessor extends Thread
{
    /**
     * Запуск процессора обработки событий
     * @param processMode Режим запуска:
     * - true - обрабатывать события, больше ничего
     * - false - только посылать события, но не обрабатывать
     */
	public static void initProcessor(DefaultServerSetup setup, boolean processMode)
	{
		// Replaces any earlier processor without stopping its thread, so a second call with
		// processMode true leaves two threads polling the same queue.
		processor = new EventProcessor(setup, processMode);
	}

	/**
	 * Получение экземпляра процессора
	 */
	public static EventProcessor getProcessor()
	{
		return processor;
	}

	protected static EventProcessor processor;

	private Logger log = Logger.getLogger("script");

	private DefaultServerSetup setup;

	private boolean logFunctionProcess = false;

	/**
	 * Конструктор процессора обработки событий
	 * @param processMode Режим запуска:
	 * - true - обрабатывать события, больше ничего
	 * - false - только посылать события, но не обрабатывать
	 */
	protected EventProcessor(DefaultServerSetup setup, boolean processMode)
	{
		this.setup = setup;

		// Any positive value turns on per-function logging; it is read once here, so a later
		// config change needs a new processor.
		logFunctionProcess = setup.getInt("log.function.process", 0) > 0;

		// When processMode is false the thread is never started: addEvent still queues events, but
		// this instance never consumes them.
		if (processMode)
		{
			start();
		}
	}

	/**
	 * Добавляет событие в очередь на обработку
	 * @param event Событие
	 */
	public void addEvent(Event event)
	{
		// Queued events are stored as Java-serialized bytes, so every Event subclass and all its
		// field types must be Serializable and stay compatible until the queue is drained.
		log.info("Add event to queue " + event.toString());

		Connection con = setup.getDBConnectionFromPool();
		try
		{
			String query = "INSERT INTO script_event_queue (event) VALUES (?)";
			PreparedStatement ps = con.prepareStatement(query);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(event);
			ps.setBytes(1, bos.toByteArray());
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			// A failed insert is printed and dropped; the caller gets no signal that the event was
			// never queued.
			ex.printStackTrace();
			return;
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Обработка событий по потоку
	 */
	@Override
	public void run()
	{
		NestedContext.push("script");

		log.info("Starting event processor...");

		// начинаем обработку событий
		while(true)
		{
			boolean wasEvent = false;
			Event event = null;
			Connection con = setup.getDBConnectionFromPool();
			try
			{
				// Takes only the oldest row per pass, so events are handled one at a time in
				// insertion order.
				String query = "SELECT id, event FROM script_event_queue ORDER BY id LIMIT 1";
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(query);
				while(rs.next())
				{
					wasEvent = true;
					int id = rs.getInt(1);
					log.info("Found event id=" + id);

					// Deserialization or processing errors are logged here so the DELETE below
					// still runs; a bad row is discarded rather than retried forever.
					try
					{
						ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2)));
						event = (Event) ois.readObject();

						processEvent(con, event);
					}
					catch(Exception ex)
					{
						log.error(ex.getMessage(),ex);
					}

					// The row is deleted only after processing, so a crash in between makes the
					// event run again on restart.
					Statement st2 = con.createStatement();
					query = "DELETE FROM script_event_queue WHERE id=" + id;
					st2.executeUpdate(query);
					st2.close();
				}
				rs.close();
				st.close();

			}
			catch(Exception ex)
			{
				log.error(ex.getMessage(),ex);
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}

			try
			{
				// Sleeps only when the queue was empty, so a backlog drains without pauses.
				if(!wasEvent)
				{
					sleep(1000);
				}
			}
			catch(InterruptedException ex)
			{
			}
		}
	}

	/**
	 * Функция передачи события всем скриптам и синхронной обработки события
	 * @param event Событие
	 */
	@Deprecated
	public final boolean processEvent(Event event)
	{
		// "no" is the sentinel for "no specific module"; it only changes the log text.
		return processEvent(event, "no");
	}

	/**
	 * Функция передачи события всем скриптам и синхронной обработки события
	 * @param con
	 * @param event Событие
	 */
	public final boolean processEvent(Connection con, Event event)
	{
		return processEvent(con, event, "no");
	}

	/**
	 * Функция передачи события всем скриптам и синхронной обработки события для указанного модуля системы
	 * @param event
	 * @param mid
	 */
	@Deprecated
	public final boolean processEvent(Event event, String mid)
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			return processEvent(con, event, mid);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Функция передачи события всем скриптам и синхронной обработки события для указанного модуля системы
	 * @param event
	 * @param mid
	 */
	public final boolean processEvent(Connection con, Event event, String mid)
	{
		// Pushed here and popped in finally, so the logging context stays balanced even when
		// processing throws.
		NestedContext.push("script");
		boolean result = true;

		try
		{
			result = processContractEvent(con, event, mid);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			// On error the result stays true, so callers cannot tell a failure from success by the
			// return value.
			return result;
		}
		finally
		{
			NestedContext.pop();
		}

		return result;
	}

	private boolean processContractEvent(Connection con, Event event, String mid)
	{
		boolean result = true;
		int cid = event.getContractId();
		log.info("Process event cid:" + cid + "; event:" + event.toString()
				+ ("no".equals(mid) ? "" : "; for mid: " + mid));

		// Only scripts bound to the contract as of the current time receive the event.
		List<ContractScript> scriptList = (new ContractScriptManager(con)).getContractScriptList(cid, new GregorianCalendar());
		for (ContractScript contractScript : scriptList)
		{
			if (log.isDebugEnabled())
				log.debug("Process event with user script ID: " + contractScript.getScriptId());

			// получаем все процедуры обработки событий в скрипте
			List<Function> functionList = (new FunctionManager(con)).getEventProcessFunctions(contractScript.getScriptId(),
					event.getModuleId(), event.getPluginId(), event.getTypeId());

			for (Function f : functionList)
			{
				ScriptMachine machine = ScriptMachineManager.getManager().getScriptForFunction(f);
				try
				{
					// A failure in one function is printed and skipped; the remaining functions
					// and scripts still run.
					machine.runScript(setup, event, logFunctionProcess);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return result;
	}

}
