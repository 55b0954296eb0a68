package seltevo.billing.server.admin.errorlog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.AlarmTask;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DefaultAlarmTask;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.util.MailMsg;

/**
 * Alarms of the server processes (server, scheduler, loader, applications).
 * <ul>
 * <li>{@link #initSender(DefaultServerSetup)} gives the configuration; mails go to mail.to.email
 * through mail.smtp.host from mail.from.email (see {@link MailMsg});</li>
 * <li>{@link #registerAlarmTask(AlarmTask)} runs the task's check every 10 seconds in a daemon
 * thread (a {@link DefaultAlarmTask} gets the setup and logger first);</li>
 * <li>{@link #needAlarmSend(String, long, long)} throttles alarms of one key: true when no alarm
 * of that key went out within the interval before the given time (interval 0 - always);</li>
 * <li>{@link #sendAlarm(AlarmErrorMessage, long)} logs the alarm and mails it in the background.</li>
 * </ul>
 */
public class AlarmSender
{
	private static final Logger log = Logger.getLogger( AlarmSender.class );

	/** Period of the registered alarm tasks, milliseconds. */
	private static final long TASK_PERIOD = 10000;

	private static volatile DefaultServerSetup setup;

	/** Key - time of the last alarm of this key. */
	private static final Map<String, Long> lastSendTime = new ConcurrentHashMap<String, Long>();

	/**
	 * A copy-on-write list lets a task be added while a round is running; the new task joins from
	 * the next round.
	 */
	private static final List<AlarmTask> tasks = new CopyOnWriteArrayList<AlarmTask>();

	/**
	 * Created once, on the first registration, under the class lock of registerAlarmTask.
	 */
	private static ScheduledExecutorService taskExecutor;

	/** Mails are sent one by one outside the caller's thread; at most 1000 wait. */
	private static final ExecutorService mailExecutor = new ThreadPoolExecutor( 1, 1, 0L, TimeUnit.MILLISECONDS,
		new LinkedBlockingQueue<Runnable>( 1000 ), new DaemonThreadFactory( "AlarmSender-mail" ), new ThreadPoolExecutor.DiscardOldestPolicy() );

	private AlarmSender()
	{
	}

	public static void initSender( DefaultServerSetup setup )
	{
		AlarmSender.setup = setup;
	}

	public static synchronized void registerAlarmTask( final AlarmTask task )
	{
		// Register tasks after initSender; before it, a DefaultAlarmTask receives a null setup.
		if( task instanceof DefaultAlarmTask )
		{
			( (DefaultAlarmTask)task ).registerTask( setup, Logger.getLogger( task.getClass() ) );
		}

		tasks.add( task );

		if( taskExecutor == null )
		{
			taskExecutor = new ScheduledThreadPoolExecutor( 1, new DaemonThreadFactory( "AlarmSender-tasks" ) );
			// With a fixed delay a slow round pushes the next one back and rounds never overlap.
			// The first round starts 10 s after the first registration.
			taskExecutor.scheduleWithFixedDelay( new Runnable()
			{
				@Override
				public void run()
				{
					for( AlarmTask alarmTask : tasks )
					{
						// Each task is caught on its own, so one failure neither skips the rest
						// nor lets an exception end the schedule.
						try
						{
							alarmTask.doTask();
						}
						catch( Throwable e )
						{
							log.error( "Alarm task " + alarmTask.getClass().getName() + " failed: " + e.getMessage(), e );
						}
					}
				}
			}, TASK_PERIOD, TASK_PERIOD, TimeUnit.MILLISECONDS );
		}
	}

	/**
	 * True if an alarm of this key may go out at the given time: none was sent yet, the interval
	 * is not positive or more than the interval has passed since the last one. A true answer
	 * reserves the key for the interval, so concurrent callers do not send the same alarm twice.
	 */
	public static boolean needAlarmSend( String key, long time, long interval )
	{
		// A null key is never throttled and nothing is recorded for it.
		if( key == null )
		{
			return true;
		}

		// The lock makes the check and the put one step; the concurrent map alone would let two
		// callers both pass.
		synchronized( lastSendTime )
		{
			Long last = lastSendTime.get( key );
			// Example: last=1000, interval=60000. Then time=30000 gives false, and time=61000
			// gives true and stores 61000. A time before last, such as after a clock step back,
			// gives true and resets last.
			if( interval > 0 && last != null && time - last < interval && time >= last )
			{
				return false;
			}
			lastSendTime.put( key, time );
			return true;
		}
	}

	/**
	 * Logs the alarm and mails it to the alarm address (mail.to.email). Without a setup, an SMTP
	 * host or an address the alarm is only logged.
	 */
	public static void sendAlarm( final AlarmErrorMessage message, final long time )
	{
		if( message == null )
		{
			return;
		}

		if( message.getKey() != null )
		{
			// The time is stored here as well, so an alarm sent without needAlarmSend still starts
			// its interval.
			lastSendTime.put( message.getKey(), time );
		}

		log.error( "ALARM [" + message.getKey() + "] " + message.getSubject() + "\n" + message.getText(), message.getThrowable() );

		// A local copy of the volatile field, so the check and the mail task use the same setup.
		final DefaultServerSetup setup = AlarmSender.setup;
		if( setup == null )
		{
			log.warn( "AlarmSender is not initialized, alarm is not mailed" );
			return;
		}

		// The mail settings are read for each alarm, so a change applies to the next one.
		final String to = setup.get( Setup.KEY_MAIL_TO_EMAIL, null );
		if( Utils.isBlankString( to ) || Utils.isBlankString( setup.get( Setup.KEY_MAIL_SMTP_HOST, null ) ) )
		{
			log.debug( "Alarm is not mailed: " + Setup.KEY_MAIL_TO_EMAIL + " or " + Setup.KEY_MAIL_SMTP_HOST + " not set" );
			return;
		}

		// One mail thread sends in order. When 1000 mails are waiting, the oldest waiting one is
		// dropped for this one. The threads are daemons, so queued mails are lost at exit.
		mailExecutor.execute( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					new MailMsg( setup ).sendMessage( to, message.getSubject(), buildText( message, time ) );
				}
				catch( Exception e )
				{
					log.error( "Alarm mail not sent: " + e.getMessage(), e );
				}
			}
		} );
	}

	private static String buildText( AlarmErrorMessage message, long time )
	{
		StringBuilder text = new StringBuilder( 200 );
		// SimpleDateFormat is not thread-safe, so a new one is made for each mail; it uses the
		// default time zone.
		text.append( new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( new Date( time ) ) ).append( "\n" );
		String appName = System.getProperty( "app.name" );
		if( appName != null )
		{
			text.append( "Application: " ).append( appName ).append( "\n" );
		}
		text.append( "\n" );
		if( message.getText() != null )
		{
			text.append( message.getText() );
		}
		if( message.getThrowable() != null )
		{
			StringWriter writer = new StringWriter();
			message.getThrowable().printStackTrace( new PrintWriter( writer ) );
			text.append( "\n\n" ).append( writer );
		}
		return text.toString();
	}

	private static class DaemonThreadFactory
		implements ThreadFactory
	{
		private final String name;

		private DaemonThreadFactory( String name )
		{
			this.name = name;
		}

		@Override
		public Thread newThread( Runnable r )
		{
			// Every thread of one factory gets the same name; each executor here uses one thread.
			Thread thread = new Thread( r, name );
			thread.setDaemon( true );
			return thread;
		}
	}
}
