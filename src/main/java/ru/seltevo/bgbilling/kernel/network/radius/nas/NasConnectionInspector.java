package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.inspectors.PodNasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorCisco;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorCisco36x;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorHuaweiExpert;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorMPD;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorMsRRAS;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorPPPD;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorUSRoboticsNetServer;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.ScriptNasConnectionInspector;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

/**
 * Инспектор сессий, рулит активными сессиями в NAS.
 * 
 * В {@link NasConnectionInspector#runImpl} есть два основных очереди:
 * 
 * {@link NasConnectionInspector#killQueue} и {@link NasConnectionInspector#modifyQueue} которые обрабатываются придоритетно и 
 * добавляются методами {@link NasConnectionInspector#kill(NasConnection)} и  {@link NasConnectionInspector#modify(NasConnection)}.
 * Если включена проверка сессий, они периодически проверяются в {@link NasConnectionInspector#runImpl} вызовом метода
 * {@link NasConnectionInspector#sendCheckRequest(NasConnection)}.
 * 
 * Важно: Все запросы к NAS выполняются в рамках одного потока.<br>
 */
public abstract class NasConnectionInspector
{
	private static final Logger logger = Logger.getLogger( NasConnectionInspector.class );

	/**
	 * Budget of requests sent to the NAS per cycle. Kills take it first, then modifies, then
	 * retries, and whatever is left goes to session checks.
	 */
	private static final int REQUESTS_IN_BLOCK = 10;
	
	/**
	 * Пауза после завершения цикла {@link NasConnectionInspector#runImpl} чтобы не загружать NAS заданиями
	 */
	protected static final int SLEEP = 500;

	/**
	 * Параметры конфигурации сервера
	 */
	protected final DefaultServerSetup setup;
	/**
	 * IP адрес NAS
	 */
	protected final InetAddress nasIPAddress;
	
	/**
	 * Сколько раз пытаться разорвать соединение
	 */
	private final int killRetries;
	/**
	 * Время ожидания ответа на запрос разрыва соединения в мс
	 */
	private final int killTimout;
	
	private int modifyRetries;
	private int modifyTimout;
	
	/**
	 * Флаг работы, при {@code false} процессор останавливается
	 */
	private volatile boolean run = true;
	/**
	 * Активные сессий, ключом является значение порта сессии
	 */
	private final Map<String, ? extends NasConnection<?>> connections;
	/**
	 * Очередь с сессиями для сброса
	 */
	protected final BlockingQueue<NasConnection<?>> killQueue;
	/**
	 * Очередь с сессиями для переконфигурации
	 */
	protected final BlockingQueue<NasConnection<?>> modifyQueue;
	
	/**
	 * Value array per connection: [0] time of the last send in ms, [1] retries already made, [2]
	 * request id from the first send. A retry keeps the id in [2], because the id returned by a
	 * resend is discarded.
	 */
	private final ConcurrentMap<NasConnection<?>, long[]> killMap = new ConcurrentHashMap<NasConnection<?>, long[]>();
	private final ConcurrentMap<NasConnection<?>, long[]> modifyMap = new ConcurrentHashMap<NasConnection<?>, long[]>();
	
	protected final Random random = new Random();
	
	/**
	 * Настройки NAS к которому привязан этот инспектор
	 */
	protected Nas<?, ?, ?> nas;
	
	/**
	 * Проверять ли сессии?
	 */
	private final boolean check;
	
	/**
	 * Итератор по сессиям для проверки
	 */
	private Iterator<? extends NasConnection<?>> checkIterator;
	/**
	 * Kept across cycles so checking resumes where the previous cycle ran out of budget, instead
	 * of restarting from the first session.
	 */
	private NasConnection<?> lastCheck;
	/**
	 * Session count taken when the iterator was created. It scales the check interval for the
	 * whole pass, even if the map grows or shrinks meanwhile.
	 */
	private int checkSize;
	
	/**
	 * Через сколько секунд повторно проверять состояния соединения с NAS, настраивается параметром 'nas.inspector.sleep_time'
	 */
	private int checkSleepTime;

	/**
	 * Слушатели событий {@link NasConnectionListener}
	 */
	private final CopyOnWriteArraySet<NasConnectionListener> listeners = new CopyOnWriteArraySet<NasConnectionListener>();

	/**
	 * @param setup {@link #setup}
	 * @param nasIPAddress {@link #nasIPAddress}
	 * @param secret секрет соединения с NAS
	 * @param connections кэш сессий
	 * @param params параметры конфигурации NAS
	 * @param old предыдущий инспектор, его очереди используются повторно
	 */
	protected NasConnectionInspector( DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old )
	{
		this.setup = setup;
		this.nasIPAddress = nasIPAddress;
		this.connections = connections;
		// Session checking runs only when dialup.workmode is 2. Any other value, including the
		// default 1, disables it.
		this.check = params.getInt( "dialup.workmode", 1 ) == 2;
		this.checkSleepTime = params.getInt( "nas.inspector.sleep_time", 60 );
		// сколько раз пытаться сбросить соединение и время ожидания ответа от NAS
		this.killRetries = params.getInt( "nas.inspector.kill.max_messages", params.getInt( "nas.inspector.snmp.kill.max_messages", 5 ) );
		// Configured in seconds and stored in ms, e.g. the default 10 gives 10000.
		this.killTimout = params.getInt( "nas.inspector.kill.max_wait", 10 ) * 1000;
		this.modifyRetries = params.getInt( "nas.inspector.coa.retries", 3 );
		this.modifyTimout = params.getInt( "nas.inspector.coa.timeout", 5 ) * 1000;

		// Reusing the previous inspector's queues keeps connections queued for kill or modify when
		// the inspector is recreated. Entries already sent and waiting in killMap or modifyMap are
		// not carried over.
		if( old != null )
		{
			this.killQueue = old.killQueue;
			this.modifyQueue = old.modifyQueue;
		}
		else
		{
			this.killQueue = new LinkedBlockingQueue<NasConnection<?>>();
			this.modifyQueue = new LinkedBlockingQueue<NasConnection<?>>();
		}
		
		// слушатель, отправляющий оповещения о неудачном сбросе или переконфигурации сессий
		this.addListener( new NasConnectionListener()
		{
			@Override
			public void notKilled( NasConnection<?> con )
			{
				final String key = "radius.dialup.error.session.drop";
				final long time = System.currentTimeMillis();

				// At most one alarm per key every 10000 ms, so a burst of failed kills produces a
				// single alarm.
				if( AlarmSender.needAlarmSend( key, time, 10000 ) )
				{
					StringBuilder message = new StringBuilder();
					message.append( "Не удалось разорвать сессию: " ).append( con.session.toString() ).append( " после " ).append( killRetries );
					message.append( " попыток сброса. Количество попыток" ).append( " сброса настраивается переменной 'nas.inspector.kill.max_messages' конфигурации" )
							.append( " NASа, интервал между попытками в секундах - 'nas.inspector.sleep_time'." );
					AlarmSender.sendAlarm( new AlarmErrorMessage(key, "Не удалось разорвать сессию DialUp модуля", message.toString()), time );
				}
			}
			@Override
			public void notModified( NasConnection<?> con )
			{
				final String key = "radius.dialup.coa.not.answer";
				final long time = System.currentTimeMillis();

				// Same 10-second throttle, keyed by the same string as key.
				if( AlarmSender.needAlarmSend( "radius.dialup.coa.not.answer", time, 10000 ) ) {
					// The cast assumes the session of every modified connection is a
					// DialUpSessionRealtime.
					DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
					StringBuilder message = new StringBuilder();
					message.append( "Не получен ответ на " ).append( modifyRetries ).append( " CoA запросов.\n" );
					message.append( "\n Свойства соединения не были изменены. Количество повторых запросов" ).append( " задается переменной 'nas.inspector.coa.retries' " )
							.append( "конфигурации NASа, интервал в секундах между попытками -" )
							.append( " 'nas.inspector.coa.timeout'.\n" );
					message.append( "User-Name: " ).append( session.getLoginName() ).append( "; Acct-Session-Id: " )
							.append( session.getAcctSessionId() ).append( "; Nas-Port: " ).append( session.getNasPort() );

					AlarmSender.sendAlarm( new AlarmErrorMessage(key, "Не получены ответы на CoA запросы",
										message.toString()), time );
				}
			}
		} );
	}
	
	/**
	 * Создание экземпляра инспектора сессий, согласно переданных данных
	 * @param className имя реализации
	 * @param setup данные настройки сервера
	 * @param nasIPAddress IP адрес NAS
	 * @param secret секретный ключ NAS
	 * @param connections кэш сессий
	 * @param params параметры конфигурации NAS
	 * @param old предыдущий инспектор, его очереди используются повторно
	 * 
	 * @return новый инспектор
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static NasConnectionInspector newInstance( String className, DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<Object, ?> connections, ParameterMap params, NasConnectionInspector old )
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// Legacy class names, including the numbered Type aliases, are mapped to current classes
		// first. Any other name is loaded as given and must extend this class.
		Class<? extends NasConnectionInspector> clazz = Class.forName( wrapInspectorClassName( className ) ).asSubclass( NasConnectionInspector.class );
		// The implementation must declare a public constructor with exactly this parameter list,
		// otherwise NoSuchMethodException is thrown.
		Constructor<? extends NasConnectionInspector> constr = clazz.getConstructor( RadiusSetup.class, InetAddress.class, byte[].class, Map.class, ParameterMap.class, NasConnectionInspector.class );
		return constr.newInstance( setup, nasIPAddress, secret, connections, params, old );
	}
	
	/**
	 * Преобразование старого имени обработчика NAS в новое
	 * @param clazz старое имя класса
	 * @return новое имя
	 */
	private static String wrapInspectorClassName( final String clazz )
	{
		if( "seltevo.billing.server.processor.PoDNASConnectionInspector".equals( clazz ) )
		{
			return PodNasConnectionInspector.class.getName();
		}
		else if( "seltevo.billing.server.processor.ScriptNASConnectionInspector".equals( clazz ) )
		{
			return ScriptNasConnectionInspector.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorMPD".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType5".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorMPD.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorPPPD".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType2".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorPPPD.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorCisco".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType3".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorCisco.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorCisco36x".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType1".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorCisco36x.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorHuaweiExpert".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType4".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorHuaweiExpert.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorMsRRAS".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType7".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorMsRRAS.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorUSRoboticsNetServer".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType6".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorUSRoboticsNetServer.class.getName();
		}
		else if( "seltevo.billing.server.processor.WiFiConnectionInspector".equals( clazz ) )
		{
			return "ru.seltevo.bgbilling.kernel.network.radius.inspectors.WiFiConnectionInspector";
		}
		return clazz;
	}

	/**
	 * Добавление слушателя событий {@link NasConnectionListener}
	 * @param l слушатель
	 */
	public void addListener( final NasConnectionListener l )
	{
		listeners.add( l );
	}
	
	/**
	 * Удаление слушателя
	 * @param l слушатель
	 */
	public void removeListener( final NasConnectionListener l )
	{
		listeners.remove( l );
	}
	
	protected abstract void sendCheckRequest( NasConnection<?> con );
	
	/**
	 * Returns the request id used to match the NAS reply. -1 means the request is not tracked, so
	 * it is never retried or reported as failed.
	 */
	protected abstract long sendKillRequest( NasConnection<?> con );
	
	/**
	 * By default a modify is sent as a kill request. Subclasses override this to send a real
	 * reconfiguration.
	 */
	protected long sendModifyRequest( NasConnection<?> con ) { return sendKillRequest( con ); }
	
	/**
	 * Основной цикл процессора
	 */
	protected void runImpl()
	{
		while( run )
		{
			try
			{
				// сейчас
				final long milliseconds = System.currentTimeMillis();
				// за цикл отправляем не более 10 запросов, сначала на сброс и переконфигурацию, остаток - на проверку
				int packetCount = REQUESTS_IN_BLOCK;
				
				List<NasConnection<?>> toKill = new ArrayList<NasConnection<?>>();
				
				// drainTo takes at most packetCount items and returns how many it moved, so the
				// budget shrinks only by what was actually taken.
				packetCount -= killQueue.drainTo( toKill, packetCount );
				
				// если в очереди имеются соединения для сброса, созадем для них запросы с заданным идентификатором
				for( NasConnection<?> con: toKill )
				{
					// Every drained connection is sent even if that exhausts the budget. Retries
					// and checks then get nothing this cycle.
					long id = sendKillRequest( con );
					if( id != -1 )
					{
						// A new entry starts with zero retries and a timestamp of now. A second
						// kill for the same connection replaces the earlier entry.
						killMap.put( con, new long[] { milliseconds, 0, id } );
					}
				}

				List<NasConnection<?>> toModify = new ArrayList<NasConnection<?>>();
				
				packetCount -= modifyQueue.drainTo( toModify, packetCount );
				
				// если в очереди имеются соединения для переконфигурации, созадем для них запросы с заданным идентификатором
				for( NasConnection<?> con: toModify )
				{
					long id = sendModifyRequest( con );
					if( id != -1 )
					{
						modifyMap.put( con, new long[] { milliseconds, 0, id } );
					}
				}

				// повторяем запросы на сброс без ответа, возвращается оставшееся количество запросов
				packetCount = checkKill( milliseconds, packetCount );
				// тоже проверяем данные переконфигурации
				packetCount = checkModified( milliseconds, packetCount );
				
				// а теперь проверяем данные
				if( check && packetCount > 0 )
				{
					// если цикл только начался
					if( checkIterator == null )
					{
						// сколько сессий в работе
						checkSize = connections.size();
						// и инициализируем итератор
						checkIterator = connections.values().iterator();
					}
					
					// A connection left over from the previous cycle is examined again. If it was
					// just sent, its lastUpdate is now, so it is skipped rather than sent twice.
					if( lastCheck == null )
					{
						// если начало, получаем значение из итератора
						lastCheck = checkIterator.hasNext() ? checkIterator.next(): null;
					}
					
					// множитель = lg(размер/100), не меньше 1
					int multiplier = Math.max( 1, (int)Math.round( Math.log10( checkSize / 100 ) ) );
					
					while( lastCheck != null )
					{
						// если время повторной проверки прошло обновляем запись
						if( lastCheck.lastUpdate + multiplier * checkSleepTime * 1000 <= milliseconds )
						{
							lastCheck.lastUpdate = milliseconds;
							
							sendCheckRequest( lastCheck );
							// если количество запросов на проверку подошло к концу выходим из цикла
							if( --packetCount <= 0 )
							{
								break;
							}
						}
						
						// если есть еще данные в наборе берем следуюшую
						lastCheck = checkIterator.hasNext() ? checkIterator.next(): null;
					}
					// если итератор закончил работу переинициализируем его
					if( lastCheck == null )
					{
						// A null iterator makes the next cycle snapshot the session count again
						// and start a new pass over the map.
						checkIterator = null;
					}
				} 
				// пауза между циклами
				onIdle();
			}
			catch ( Throwable t )
			{
				// Any error is logged and the loop continues, so one failing request does not stop
				// the inspector thread.
				logger.error( t.getMessage(), t );
			}
		}

		// после остановки дожидаемся завершения всех запросов на сброс сессий
		do
		{
			try
			{
				final long milliseconds = System.currentTimeMillis();

				int packetCount = REQUESTS_IN_BLOCK;
				
				// повторяем запросы на сброс без ответа
				packetCount = checkKill( milliseconds, packetCount );
				
				onIdle();
			}
			catch ( Throwable t )
			{
				logger.error( t.getMessage(), t );
			}
		}
		while( killMap.size() > 0 );
		// Runs on the inspector thread only after the loop has finished, so listeners are not
		// cleared while a kill can still report failure.
		preDestroy();
	}
	
	protected void onIdle() throws InterruptedException
	{
		Thread.sleep( SLEEP );
	}
	
	private int checkKill( final long milliseconds, int packetCount )
	{
		// если активность на разрыв соединений есть то пытаемся сбросить
		for( Iterator<Map.Entry<NasConnection<?>, long[]>> iter = killMap.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry<NasConnection<?>, long[]> e = iter.next();
			NasConnection<?> con = e.getKey();
			long[] value = e.getValue();
			// A connection that has stopped counts as killed. Its entry is dropped without any
			// event.
			if( con.getStatus() == NasConnection.Status.stopped )
			{
				iter.remove();
				continue;
			}
			
			// если время ожидания ответа истекло
			if( milliseconds - value[0] > killTimout )
			{
				// если последняя попытка
				if( value[1] >= killRetries - 1 )
				{
					// генерируем событие на неудачность и удаляем элемент из списка
					notKilled( con );
					// The iterator of a ConcurrentHashMap allows removal while fireModified or
					// fireNotKilled change the map from other threads.
					iter.remove();
				}
				else
				{
					// если еще нет - отправляем запрос
					value[0] = milliseconds;
					value[1]++;
					sendKillRequest( con );
					// и вычитаем сколько отослали, если конечно опять уложились
					if( --packetCount <= 0 )
					{
						break;
					}
				}
			}
		}
		return packetCount;
	}
	
	private int checkModified( final long milliseconds, int packetCount )
	{
		// если есть соединения, ожидающие переконфигурации, повторяем запросы
		for( Iterator<Map.Entry<NasConnection<?>, long[]>> iter = modifyMap.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry<NasConnection<?>, long[]> e = iter.next();
			NasConnection<?> con = e.getKey();
			long[] value = e.getValue();
			if( con.getStatus() == NasConnection.Status.stopped )
			{
				iter.remove();
				continue;
			}
			
			// если время ожидания ответа истекло
			if( milliseconds - value[0] > modifyTimout )
			{
				// если последняя попытка
				if( value[1] >= modifyRetries - 1 )
				{
					// генерируем событие на неудачность и удаляем элемент из списка
					for( NasConnectionListener l: listeners )
					{
						l.notModified( con );
					}
					iter.remove();
				}
				else
				{
					// если еще нет - отправляем запрос
					value[0] = milliseconds;
					value[1]++;
					sendModifyRequest( con );
					// и вычитаем сколько отослали, если конечно опять уложились
					if( --packetCount <= 0 )
					{
						break;
					}
				}
			}
		}
		return packetCount;
	}
	
	/**
	 * После получения ответа о переконфигурации соединения
	 * @param con соединение
	 * @param id идентификатор запроса
	 */
	protected final void fireModified( final NasConnection<?> con, final long id )
	{
		// берем запись из мапы и удаляем ее
		long[] value = modifyMap.get( con );
		
		// если таковая имеется
		if( value != null && value[2] == id )
		{
			// The conditional remove drops the entry only if it is still the same array. An entry
			// created meanwhile by a newer modify survives.
			modifyMap.remove( con, value );
		}
	}
	
	/**
	 * Генерируем событие на неудачность сброса
	 * 
	 * @param nasPort по ключу находим соединение и убираем его из ожидающих сброса
	 */
	protected final void fireNotKilled( final String nasPort )
	{
		NasConnection<?> con = connections.get( nasPort );
		// The entry is removed only if this call actually reported the failure. This avoids
		// clearing a kill state that was already handled.
		if( con != null && notKilled( con ) )
		{
			killMap.remove( con );
		}
	}

	private final boolean notKilled( NasConnection<?> con )
	{
		// Synchronized together with the isKill check, so checkKill on the inspector thread and
		// fireNotKilled from a reply thread cannot both report the same connection.
		synchronized ( this  )
		{
			// если сессия все еще ждет сброса
			if( con.isKill() )
			{
				// сбрасываем ему этот флаг
				con.notKill();
				for( NasConnectionListener l: listeners )
				{
					l.notKilled( con );
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Отправка команды разрыва соединения
	 * @param con соединение которое нужжно разорвать
	 */
	public void kill( NasConnection<?> con )
	{
		// Only queues the connection. The request is sent by the inspector thread, which keeps all
		// NAS traffic on that one thread.
		killQueue.add( con );
	}
	
	/**
	 * Отправка команды переконфигурации соединения
	 * @param con соединение
	 */
	public void modify( NasConnection<?> con )
	{
		modifyQueue.add( con );
	}
	
	protected void init( Nas<?, ?, ?> nas )
	{
		this.nas = nas;
		
		// создаем поток обработчика запросов
		new Thread( "nas-con-insp-" + getClass().getSimpleName() + "-" + nas.getNasIdentifier() )
		{
			@Override
			public void run()
			{
				runImpl();
			}
		}.start();
	}

	/**
	 * Возвращает IP адрес NAS.
	 * 
	 * @return {@link #nasIPAddress}.
	 */
	public InetAddress getHost()
	{
		return nasIPAddress;
	}
	
	/**
	 * Остановка процессора
	 */
	public final void destroy()
	{
		// The flag is volatile, so the running loop sees it and stops after its current cycle.
		this.run = false;
	}
	
	protected void preDestroy()
	{
		listeners.clear();
	}
}
