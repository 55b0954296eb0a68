/*
 * Publishes events to JMS topics and queues and routes incoming messages to registered listeners,
 * all over one JMS connection held by a singleton built on first use. Registering a listener
 * builds a key from the event class name and a message selector that merges module or plugin
 * filters, then reuses or creates one consumer per key; local events skip JMS and go to a separate
 * local processor. Publishing and request/reply use a per-class producer, stamp each message with
 * an identifier property and the application name, and match replies by a random hex correlation
 * id kept in shared request and response maps. A lock serializes listener changes and shutdown. A
 * static queue holds events that failed to send because the connection broke, and the next
 * instance built republishes them.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.CommitableHandler;
import ru.seltevo.common.worker.ThreadContext;

public class EventProcessor {
	static final Logger logger = Logger.getLogger(EventProcessor.class);

	/**
	 * Null when listeners run without a pool. setThreadCount replaces the whole field, so shutdown
	 * copies it to a local before use.
	 */
	volatile ExecutorService executor = null;

	// count > 0 - listeners are processed on a separate executor; zero or less disables it
	public final void setThreadCount(int count, int queue) {
		if (count > 0)
			executor = EventListenerThreadContext.newExecutorService(this, count, queue);
		else
			executor = null;

		// Recorded even when it turns the executor off, so threadCount may be zero or negative.
		this.threadCount = count;
	}

	/**
	 * addListener0 keys this map by "BG.Event." plus the class name, with " WHERE " and the
	 * selector added when there is one, e.g. "BG.Event.a.B WHERE moduleId=3". Each key holds one
	 * consumer that carries all listeners for that key.
	 */
	private final ConcurrentMap<String, AbstractConsumer> consumers = new ConcurrentHashMap<>();
	/**
	 * Keyed by "BG.Event." plus the event class name. A producer is created on the first publish
	 * or request for that class and reused afterwards.
	 */
	private final ConcurrentMap<String, Producer> producers = new ConcurrentHashMap<>();
	/**
	 * Stamped on every outgoing message as the "bg:app" string property.
	 */
	final String applicationName;
	// int property set on every outgoing message
	private final String commonIdentifierName;
	/**
	 * Zero whenever commonIdentifierName is null. In that case no identifier property is set.
	 */
	private final int commonIdentifierValue;
	/**
	 * newInstance0 creates every session from this connection. The constructor starts it only
	 * after any carried-over consumers are attached.
	 */
	private final Connection con;
	/**
	 * newInstance0 creates the producer, consumer and consumer-sync sessions with AUTO_ACKNOWLEDGE
	 * and the two acknowledge sessions with CLIENT_ACKNOWLEDGE. Listener consumers share
	 * consumerSession or acknowledgeConsumerSession, and sync consumers use the sync ones.
	 */
	final Session producerSession;
	private final Session consumerSession;
	private final Session acknowledgeConsumerSession;
	private final Session acknowledgeConsumerSyncSession;
	private final Session consumerSyncSession;
	volatile int threadCount;
	final Setup setup;

	/**
	 * Handles LocalEvent types in-process. It is built around the previous instance's local
	 * processor, so local listeners survive a reconnect.
	 */
	private final LocalEventProcessor local;

	/**
	 * Held by listener add and remove and by shutdown, so a registration cannot interleave with
	 * consumers being closed.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Written only under lock in shutdown. Once it is true, addListener0 refuses new listeners.
	 */
	private volatile boolean shutdown = false;

	/**
	 * True when setup "mq.syncAcknowledgeFix" is above 0 (default 1). Each acknowledging sync
	 * consumer then gets its own CLIENT_ACKNOWLEDGE session instead of the shared one.
	 */
	public final boolean syncAcknowledgeFix;

	/**
	 * Builds an InitialContext with the Apache naming factory and returns the java:comp/env
	 * subcontext. Callers treat a NamingException as a signal to fall back to Setup values.
	 */
	static Context getEnv() throws NamingException {
		Hashtable<String, String> params = new Hashtable<>();
		params.put("java.naming.factory.initial", "org.apache.naming.java.javaURLContextFactory");
		params.put("java.naming.factory.url.pkgs", "org.apache.naming");
		Context ctx = new InitialContext(params);
		return (Context) ctx.lookup("java:comp/env");
	}

	/**
	 * Stores the sessions, resolves the identifier property and wraps the previous local
	 * processor. It then re-creates the previous instance's consumers on the new sessions, starts
	 * the connection and republishes parked events.
	 */
	private EventProcessor(Setup setup, Connection con, Session producerSession,
			Session consumerSession, Session acknowledgeSession,
			Session consumerSyncSession, Session acknowledgeSyncSession, int threadCount, int threadQueue, 
			ConcurrentMap<String, AbstractConsumer> consumers, LocalEventProcessor local) throws BGException {
		this.con = con;
		this.producerSession = producerSession;
		this.consumerSession = consumerSession;
		this.acknowledgeConsumerSession = acknowledgeSession;
		this.consumerSyncSession = consumerSyncSession;
		this.acknowledgeConsumerSyncSession = acknowledgeSyncSession;


		setThreadCount(threadCount, threadQueue);
		this.setup = setup;
		this.applicationName = SetupParam.getApplicationName();
		this.syncAcknowledgeFix = setup.getInt("mq.syncAcknowledgeFix", 1) > 0;

		// JNDI is tried first: "commonIdentifierName" holds a name, and the entry under that name
		// holds the Integer value. On failure, Setup supplies the name and then the value from
		// "commonIdentifierValue", else from a key equal to the name, else 0. Example: name "x"
		// with only x=5 in setup gives 5.
		String commonIdentifierName = null;
		Integer commonIdentifierValue = 0;
		try {
			Context ctx = getEnv();
			commonIdentifierName = (String) ctx.lookup("commonIdentifierName");
			commonIdentifierValue = (Integer) ctx.lookup(commonIdentifierName);

		} catch (NamingException e) {
			// If only the second lookup failed, the JNDI name is kept and just the value comes
			// from Setup.
			if (commonIdentifierName == null)
				commonIdentifierName = setup.get("commonIdentifierName", null);
			if (commonIdentifierName != null)
				commonIdentifierValue = setup.getInt("commonIdentifierValue", setup.getInt(commonIdentifierName, 0));
		}
		// A null value, for example an entry bound to null, clears the name, so no identifier
		// property is stamped.
		if (commonIdentifierName == null || commonIdentifierValue == null) {
			this.commonIdentifierName = null;
			this.commonIdentifierValue = 0;
		} else {
			this.commonIdentifierName = commonIdentifierName;
			this.commonIdentifierValue = commonIdentifierValue;
		}

		this.local = new LocalEventProcessor(setup, applicationName, local);
		try {
			// Each old consumer is rebuilt against this instance's sessions with the same
			// destination, selector, delivery mode, priority, time to live and event classes.
			// Acknowledging consumers also keep their localSession flag.
			if (consumers != null) {
				for (Map.Entry<String, AbstractConsumer> e : consumers.entrySet()) {
					AbstractConsumer c = e.getValue();
					String query = c.mc.getMessageSelector();
					// Here the key always contains " WHERE " followed by the selector read back
					// from the old JMS consumer.
					String key = c.destination + " WHERE " + query;
					if (c instanceof AcknowledgeConsumer) {

						this.consumers.put(key, new AcknowledgeConsumer(this,
								acknowledgeConsumerSession, c.moduleId, c.pluginId, c.destination,
								query, !c.topic, c.noLocal, c.deliveryMode, c.priority, c.timeToLive, 
								((AcknowledgeConsumer) c).localSession, c.classes));
					} else {
						this.consumers.put(key, new Consumer(this,
								this.consumerSession, c.moduleId, c.pluginId, c.destination, query,
								!c.topic, c.noLocal, c.deliveryMode, c.priority, c.timeToLive, c.classes));
					}
				}
			}

			// Under JMS, nothing is delivered until the connection starts, so every carried-over
			// consumer is in place before messages flow.
			con.start();
		} catch (JMSException e) {
			throw new BGException(e);
		} catch (JAXBException e) {
			throw new BGException(e);
		}

		// These are events that publish parked after an EOF on the old connection. If they hit EOF
		// again here, publish parks them once more instead of throwing.
		List<Event> pending = new ArrayList<>();
		unsentQueue.drainTo(pending);
		for (Event e : pending)
			publish(e);
	}

	/**
	 * These overloads fill in a null query and -1 ids. Both ids below zero leave the query
	 * unfiltered in getQuery.
	 */
	public <E extends Event> void addListener(EventListener<? super E> l,
			Class<E> clazz) throws BGException {
		addListener(l, clazz, (String) null);
	}

	public <E extends Event> void addListener(EventListener<? super E> l,
			Class<E> clazz, String query) throws BGException {
		addListener(l, clazz, -1, -1, query);
	}

	public <E extends Event> void addListener(EventListener<? super E> l,
			Class<E> clazz, int moduleId, String query) throws BGException {
		addListener(l, clazz, moduleId, -1, query);
	}

	public <E extends Event> void addListener(EventListener<? super E> l,
			Class<E> clazz, int moduleId, int pluginId, String query)
			throws BGException {
		// With update false, the listener is always appended and never replaces an existing one.
		addListener0(l, clazz, moduleId, pluginId, query, false);
	}

	/**
	 * Заменяет ранее добавленный listener для события и фильтра.
	 * Если замена не проведена, listener добавляется.
	 * 
	 * @param l
	 * @param clazz
	 * @param moduleId
	 * @param pluginId
	 * @param query
	 * @return true - замена listener'а проведена,
	 * 			false - listener добавлен.
	 * @throws BGException
	 */
	public <E extends Event> boolean updateListener(
			EventListener<? super E> l, Class<E> clazz, int moduleId,
			int pluginId, String query) throws BGException {
		// Passes update true, so addListener0 first tries listenerUpdate on the consumer for this
		// key.
		return addListener0(l, clazz, moduleId, pluginId, query, true);
	}

	/**
	 * Заменяет ранее добавленный listener для события без фильтра.
	 * Если замена не проведена, listener добавляется.
	 * 
	 * @param l
	 * @param clazz
	 * @return true - замена listener'а проведена,
	 * 			false - listener добавлен.
	 * @throws BGException
	 */
	public <E extends Event> boolean updateListener(EventListener<? super E> l,
			Class<E> clazz) throws BGException {
		return updateListener(l, clazz, (String) null);
	}

	/**
	 * Заменяет ранее добавленный listener для события и фильтра.
	 * Если замена не проведена, listener добавляется.
	 * 
	 * @param l
	 * @param clazz
	 * @param query
	 * @return true - замена listener'а проведена,
	 * 			false - listener добавлен.
	 * @throws BGException
	 */
	public <E extends Event> boolean updateListener(
			EventListener<? super E> l, Class<E> clazz, String query)
			throws BGException {
		return updateListener(l, clazz, -1, -1, query);
	}

	/**
	 * Заменяет ранее добавленный listener для события и фильтра.
	 * Если замена не проведена, listener добавляется.
	 * 
	 * @param l
	 * @param clazz
	 * @param moduleId
	 * @param query
	 * @return true - замена listener'а проведена,
	 * 			false - listener добавлен.
	 * @throws BGException
	 */
	public <E extends Event> boolean updateListener(
			EventListener<? super E> l, Class<E> clazz, int moduleId,
			String query) throws BGException {
		return updateListener(l, clazz, moduleId, -1, query);
	}
	
	/**
	 * Returns query unchanged when both ids are negative. moduleId wins over pluginId when both
	 * are positive. Example: moduleId 3, pluginId 7, query "a=1" gives "moduleId=3 AND (a=1)".
	 * With moduleId -1, pluginId 7 and no query, it gives "pluginId=7".
	 */
	static String getQuery(int moduleId, int pluginId, String query) {
		if (moduleId < 0 && pluginId < 0)
			return query;
		String q = null;
		if (moduleId > 0)
			q = "moduleId="+moduleId;
		else if (pluginId > 0)
			q = "pluginId="+pluginId;
			
		if (query == null)
			query = q;
		else
			query = q + " AND (" + query + ")";
		
		return query;
	}
	
	/**
	 * Builds the same key that addListener0 uses, so callers can pass it in removeListener's
	 * exceptKeys. Example: class a.B with moduleId 3 and no query gives "BG.Event.a.B WHERE
	 * moduleId=3".
	 */
	public static <E extends Event> String getKey(Class<E> clazz, int moduleId,
			int pluginId, String query) {
		query = getQuery(moduleId, pluginId, query);

		if (query!=null)
			return "BG.Event." + clazz.getName() + " WHERE " + query;
		else
			return "BG.Event." + clazz.getName();
	}

	/**
	 * Returns true only when update is set and an existing listener was replaced. Every other
	 * successful path adds the listener and returns false.
	 */
	private <E extends Event> boolean addListener0(EventListener<? super E> l,
			Class<E> clazz, int moduleId, int pluginId, String query, boolean update)
			throws BGException {
		lock.lock();
		try {
			if (shutdown) {
				throw new BGMessageException("Event processor is shutdown");
			}
			// Local events never pass through a JMS selector, so a query is refused. moduleId and
			// pluginId are handed to the local processor as they are.
			if (isLocalEvent(clazz)) {
				if (query != null)
					throw new IllegalArgumentException(
							"Can't apply listener query to local events!");
				return this.local.addListener(l, clazz, moduleId, pluginId, update);
			}

			// Only logged. The query is still merged into the selector below.
			if (isPoolEvent(clazz) && query != null) {
				logger.debug("Appling listener query to pool event "+clazz+"!");
			}

			try {
				query = getQuery(moduleId, pluginId, query);

				String name = "BG.Event."
					+ clazz.getName();
				String key;
				if (query != null)
					key = name + " WHERE " + query;
				else
					key = name;
				AbstractConsumer consumer = getConsumer(clazz, moduleId, pluginId, query, key, name);

				// When update finds nothing to replace, control falls through to the add path.
				if (update && consumer.listenerUpdate((EventListener) l))
				{
					if (logger.isDebugEnabled())
						logger.debug("Updated listener "+l+" to "+key);
					return true;
				}
				
				logger.debug("Add " + l + " to " + key);
				// System listeners go to the head of the consumer's list; all others are appended.
				if (l instanceof SystemEventListener)
					consumer.listenerAddFirst((EventListener) l);
				else
					consumer.listenerAdd((EventListener) l);

			} catch (JMSException e) {
				throw new BGException(e);
			} catch (JAXBException e) {
				throw new BGException(e);
			}
		} finally {
			lock.unlock();
		}
		return false;
	}

	private AbstractConsumer getConsumer(Class<? extends Event> clazz,
			int moduleId, int pluginId, String query, String key, String name)
			throws JMSException, JAXBException {
		AbstractConsumer consumer = consumers.get(key);
		if (consumer == null) {
			EventType type = clazz.getAnnotation(EventType.class);
			AbstractConsumer newConsumer;
			if (type == null || type.autoAcknowledge())
				newConsumer = new Consumer(this,
						consumerSession, clazz, type, moduleId, pluginId, name,
						query, true);
			else
				newConsumer = new AcknowledgeConsumer(this,
						acknowledgeConsumerSession, clazz, type, moduleId, pluginId,
						name, query, true, false);

			// If another thread stored a consumer first, that one is used. The one just built is
			// closed and destroyed, so each key keeps a single open JMS consumer.
			consumer = consumers.putIfAbsent(key, newConsumer);
			if (consumer == null)
				consumer = newConsumer;
			else
			{
				newConsumer.close();
				newConsumer.destroy();
			}
		}
		return consumer;
	}

	/**
	 * Works out the same key as addListener0 and creates the consumer if absent, without taking
	 * the lock and without attaching any listener. putIfAbsent alone settles concurrent creation.
	 */
	AbstractConsumer getConsumer(Class<? extends Event> clazz, int moduleId, int pluginId, String query)
			throws JMSException, JAXBException {
		query = getQuery(moduleId, pluginId, query);

		String name = "BG.Event." + clazz.getName();
		String key;
		if (query != null)
			key = name + " WHERE " + query;
		else
			key = name;

		AbstractConsumer consumer = consumers.get(key);
		if (consumer == null) {
			EventType type = clazz.getAnnotation(EventType.class);
			AbstractConsumer newConsumer;
			if (type == null || type.autoAcknowledge())
				newConsumer = new Consumer(this,
						consumerSession, clazz, type, moduleId, pluginId, name,
						query, true);
			else
				newConsumer = new AcknowledgeConsumer(this,
						acknowledgeConsumerSession, clazz, type, moduleId, pluginId,
						name, query, true, false);

			consumer = consumers.putIfAbsent(key, newConsumer);
			if (consumer == null)
				consumer = newConsumer;
			else
			{
				newConsumer.close();
				newConsumer.destroy();
			}
		}
		return consumer;
	}

	AbstractConsumer newSyncConsumer(
			Class<? extends Event> clazz, int moduleId, int pluginId, String query)
			throws JMSException, JAXBException {

		query = getQuery(moduleId, pluginId, query);

		String name = "BG.Event."
				+ clazz.getName();
		AbstractConsumer newConsumer;

		EventType type = clazz.getAnnotation(EventType.class);
		if (type == null || type.autoAcknowledge())
			newConsumer = new Consumer(this,
					consumerSyncSession, clazz, type, moduleId, pluginId, name, query,
					false);
		else
			if (syncAcknowledgeFix) {
				// a separate session for each acknowledge sync consumer
				Session acknowledgeConsumerSyncSession = con.createSession(false,
						Session.CLIENT_ACKNOWLEDGE);
				newConsumer = new AcknowledgeConsumer(this,
						acknowledgeConsumerSyncSession, clazz, type, moduleId, pluginId, name,
						query, false, true);
			} else
				newConsumer = new AcknowledgeConsumer(this,
						this.acknowledgeConsumerSyncSession, clazz, type, moduleId,
						pluginId, name, query, false, false);

		return newConsumer;
	}

	/**
	 * Uses an explicit destination, giving the name "BG.Event." plus destination. The
	 * autoAcknowledge argument, not an annotation, picks the consumer type, and the classes are
	 * passed as given.
	 */
	AbstractConsumer newSyncConsumer(String destination, int moduleId, int pluginId, String query,
			boolean autoAcknowledge, boolean noLocal, int deliveryMode, int priority, long timeToLive, @SuppressWarnings("unchecked") Class<? extends Event>... clazz)
			throws JMSException, JAXBException {

		query = getQuery(moduleId, pluginId, query);
		String name = "BG.Event."+ destination;

		if (!autoAcknowledge)
			if (syncAcknowledgeFix) {
				// a separate session for each acknowledge sync consumer
				Session acknowledgeConsumerSyncSession = con.createSession(false,
						Session.CLIENT_ACKNOWLEDGE);
				return new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession,
						moduleId, pluginId, name, query, true, noLocal, deliveryMode, priority, timeToLive, true,
						clazz);
			} else
				return new AcknowledgeConsumer(this,
						this.acknowledgeConsumerSyncSession, moduleId, pluginId, name, query, true,
						noLocal, deliveryMode, priority, timeToLive, false, clazz);
		return new Consumer(this, consumerSyncSession, moduleId, pluginId,
				name, query, true, noLocal, deliveryMode, priority, timeToLive, clazz);
	}

	/**
	 * An empty exception set means every consumer key is checked.
	 */
	public void removeListener(EventListener<?> l) throws BGException {
		removeListener(l, Collections.<String>emptySet());
	}

	/**
	 * The listener is removed from the local processor and from each consumer whose key is not in
	 * exceptKeys. A consumer left with no listeners is dropped from the map and closed, so a later
	 * addListener for that key builds a new one.
	 */
	public void removeListener(EventListener<?> l, Collection<String> exceptKeys) throws BGException {
		lock.lock();
		try {
			local.removeListener(l, exceptKeys);
			try {
				Iterator<Map.Entry<String, AbstractConsumer>> iter = consumers
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, AbstractConsumer> e = iter.next();
					AbstractConsumer consumer = e.getValue();
					if (!exceptKeys.contains(e.getKey()) && consumer.listenerRemove(l)
							&& consumer.listenersCount() == 0) {
						iter.remove();
						consumer.close();
					}
				}
			} catch (JMSException e) {
				throw new BGException(e);
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Static so parked events outlive the instance whose connection failed. It holds at most 65536
	 * events, and put blocks while it is full.
	 */
	private static final LinkedBlockingQueue<Event> unsentQueue = new LinkedBlockingQueue<Event>(65536);
	
	/**
	 * A PoolEventList is sent under its element class, so batches share a destination with single
	 * events of that class. QueueEvent types get a queue; all others get a topic.
	 */
	private final Producer getProducer(Event e) throws JMSException, JAXBException {
		Class<? extends Event> clazz;
		if (e instanceof PoolEventList)
			clazz = ((PoolEventList<?>) e).clazz;
		else
			clazz = e.getClass();
		String name = "BG.Event."
				+ clazz.getName();

		Producer producer = producers.get(name);

		if (producer == null) {
			Producer newProducer;
			
			if (QueueEvent.class.isAssignableFrom(clazz)) {
				newProducer = new Producer(producerSession, requestMap, responseMap, clazz,
						producerSession.createProducer(producerSession.createQueue(name)), false);
			} else {
				newProducer = new Producer(producerSession, requestMap, responseMap, clazz,
						producerSession.createProducer(producerSession.createTopic(name)), true);
			}
			// The losing duplicate from a concurrent first use is closed, leaving one producer per
			// class.
			producer = producers.putIfAbsent(name, newProducer);
			if (producer == null)
				producer = newProducer;
			else
				newProducer.close();
		}
		return producer;
	}

	private static boolean isLocalEvent(Class<? extends Event> clazz) {
		return LocalEvent.class.isAssignableFrom(clazz);
	}

	private static boolean isLocalEvent(Event e) {
		return e instanceof LocalEvent;
	}
	
	private static boolean isPoolEvent(Class<? extends Event> clazz) {
		return PoolEvent.class.isAssignableFrom(clazz);
	}

	/**
	 * The event is published only when the handler commits. If the handler never commits, nothing
	 * is sent.
	 */
	public final void publishAfterCommit(CommitableHandler context, final Event e) {
		context.addCommitable(new Commitable() {
			public final void commit() throws Exception {
				publish(e);
			}
		});
	}

	/**
	 * Uses the CommitableHandler bound to the current thread's ThreadContext.
	 */
	public final void publishAfterCommit(final Event e) {
		ThreadContext.get(CommitableHandler.class).addCommitable(new Commitable() {
			public final void commit() throws Exception {
				publish(e);
			}
		});
	}

	/**
	 * "bg:app" is set after prepareMessage, so the application name replaces any value the event
	 * put there. A timeToLive of 0 or less uses the producer's default.
	 */
	public final void publish(Event e, long timeToLive) throws BGException {
		if (isLocalEvent(e))
			throw new IllegalArgumentException(
					"Can't publish local events(" + e.getClass().getName()
							+ ")! Use request()");			

		// Tags log lines with "mq". The finally block pops it on every path.
		NestedContext.push("mq");
		if (logger.isDebugEnabled())
			logger.debug("Publish: " + e);

		try {
			Producer producer = getProducer(e);
			Message message = producer.createMessage(e);
			if (commonIdentifierName != null)
				message.setIntProperty(commonIdentifierName, commonIdentifierValue);
			e.prepareMessage(message);
			message.setStringProperty("bg:app", applicationName);
			if (timeToLive > 0)
				producer.send(message, timeToLive);
			else
				producer.send(message);
		} catch (JMSException ex) {
			// An EOF cause is taken to mean the connection dropped. The event is parked for the
			// next instance and the method returns normally, so the caller sees no error. Any
			// other JMS failure is wrapped.
			if (ex.getCause() instanceof EOFException)
			{
				logger.warn("There is problem with MQ connection! "+ex.getMessage());
				try
				{
					logger.debug("Add event to wait queue...");
					unsentQueue.put(e);
				}
				catch(InterruptedException e1)
				{
					// Restores the interrupt flag. The event was not parked, so it is dropped.
					Thread.currentThread().interrupt();
					logger.error(e1.getMessage(), e1);
				}
				return;
			}
			throw new BGException(ex);
		} catch (Exception ex) {
			throw new BGException(ex);
		} finally {
			NestedContext.pop();
		}
	}

	public final void publish(Event e) throws BGException {
		publish(e, -1);
	}

	/**
	 * Supplies 16 random bytes per call, which are hex-encoded into a correlation id.
	 */
	private final Random random = new Random();
	
	/**
	 * Shared with every Producer and keyed by correlation id. request and requestAsync remove
	 * their entry themselves when sending fails.
	 */
	private final ConcurrentMap<String, Message> responseMap = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, Object> requestMap = new ConcurrentHashMap<>();

	static {
		// Registered once at class load. It shuts down whatever instance the holder has, and
		// errors are only printed.
		Shutdown.addOnShutdown(new Shutdown.OnShutdown() {

			@Override
			public void onShutdown() {
				EventProcessor processor = InstanceHolder.processor;
				if (processor != null) {
					try {
						processor.shutdown();
					} catch (JMSException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						Thread.interrupted();
						e.printStackTrace();
					}
				}				
			}});		
	}

	/**
	 * Passes timeout 0, so the untimed producer.request is used. A non-blank error on an
	 * ErrorReturnableEvent reply is then raised as BGMessageException.
	 */
	public final <Q extends QueueEvent> Q request(Q e) throws BGException {
		Q result = request(e, 0L);
		processError(result);
		return result;
	}

	/**
	 * A null or blank error means success. Replies that are not ErrorReturnableEvent are never
	 * checked.
	 */
	private void processError(final Event e) throws BGException {
		if (e instanceof ErrorReturnableEvent)
		{
			String error = ((ErrorReturnableEvent) e).getError();
			if (Utils.notBlankString(error)) {
				throw new BGMessageException(error);
			}
		}
	}

	/**
	 * Local events are answered in-process by the local processor, and timeout is ignored for
	 * them. Otherwise the reply goes to the producer's replyQueue under a fresh correlation id. A
	 * positive timeout selects the timed request.
	 */
	public final <Q extends Event> Q request(Q e, long timeout)
			throws EventProcessorException {
		if (isLocalEvent(e))
			return local.request(e);			

		NestedContext.push("mq");
		if (logger.isDebugEnabled())
			logger.debug("Request, timeout " + timeout + " : " + e);

		String correlationId = null;
		try {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			correlationId = Utils.bytesToHexString(bytes);

			Producer producer = getProducer(e);
			Message message = producer.createMessage(e);
			if (commonIdentifierName != null)
				message.setIntProperty(commonIdentifierName, commonIdentifierValue);
			e.prepareMessage(message);
			message.setStringProperty("bg:app", applicationName);
			message.setJMSReplyTo(producer.replyQueue);
			message.setJMSCorrelationID(correlationId);
			if (timeout > 0)
				return (Q) producer.request(correlationId, message, timeout);
			return (Q) producer.request(correlationId, message);
		} catch (Exception ex) {
			// Clears any entry the producer may have registered, so a failed request leaves
			// nothing in the shared maps.
			if (correlationId != null) {
				requestMap.remove(correlationId);
				responseMap.remove(correlationId);
			}
			throw new EventProcessorException(ex);
		} finally {
			NestedContext.pop();
		}
	}

	/**
	 * The assert is checked only when assertions are enabled. Waiting happens through the returned
	 * Future, not here.
	 */
	public <Q extends Event> Future<Q> requestAsync(Q e, long timeout)
			throws EventProcessorException {
		assert timeout>0;
		if (isLocalEvent(e))
			throw new IllegalArgumentException("Can't requestAsync local events! Use request()");			
		
		NestedContext.push("mq");
		String correlationId = null;
		try {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			correlationId = Utils.bytesToHexString(bytes);

			Producer producer = getProducer(e);
			Message message = producer.createMessage(e);
			if (commonIdentifierName != null)
				message.setIntProperty(commonIdentifierName, commonIdentifierValue);
			e.prepareMessage(message);
			message.setStringProperty("bg:app", applicationName);
			message.setJMSReplyTo(producer.replyQueue);
			message.setJMSCorrelationID(correlationId);
			return producer.requestAsync(correlationId, message, timeout);
		} catch (Exception ex) {
			if (correlationId != null) {
				requestMap.remove(correlationId);
				responseMap.remove(correlationId);
			}
			throw new EventProcessorException(ex);
		} finally {
			NestedContext.pop();
		}
	}

	/**
	 * Initialized on first access to the holder, which builds the instance from the JNDI
	 * connection factory with no previous instance. It holds null if that failed.
	 */
	static class InstanceHolder {
		static volatile EventProcessor processor = newInstance((EventProcessor) null);
	}

	/**
	 * Runs the task on its own thread and waits in 4-second slices, logging each timeout and
	 * waiting again. It returns only once the task ends; a task failure gives null.
	 */
	private static EventProcessor newInstance(FutureTask<EventProcessor> task) {
		new Thread(task, "EventProcessor-init").start();
		while (true) {
			try {
				return task.get(4, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				logger.error("Problem with MQ connection! Timeout connecting to the MQ broker!");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return null;
			}
		}
	}

	/**
	 *    Создание EventProcessor на основе ConnectionFactory
	 * @param connectionFactory - фабрика соединений
	 * @return EventProcessor, null в случае ошибки
	 */
	protected static EventProcessor newInstance(final ConnectionFactory connectionFactory) {
		// No exception listener is set and nothing carries over. Any exception from newInstance0
		// fails the task, and newInstance then returns null.
		FutureTask<EventProcessor> task = new FutureTask<EventProcessor>(new Callable<EventProcessor>() {
			public EventProcessor call() throws Exception {
				NestedContext.push("mq");
				EventProcessor instance = null;
				instance = EventProcessor.newInstance0(null, connectionFactory, null);
				return instance;
			}
		});
		return newInstance(task);
	}
		
	/**
	 * Looks up "mq/connectionFactory" in JNDI. Passing a previous instance carries over its
	 * consumers and local listeners. Any Throwable is logged inside the task, which then completes
	 * with null.
	 */
	private static EventProcessor newInstance(final EventProcessor eventProcessor) {
		FutureTask<EventProcessor> task = new FutureTask<EventProcessor>(
				new Callable<EventProcessor>() {
					public EventProcessor call() throws Exception {
						NestedContext.push("mq");
						EventProcessor instance = null;
						try {
							Context ctx = getEnv();
							
							ConnectionFactory connectionFactory = (ConnectionFactory) ctx.lookup("mq/connectionFactory");
							
							// Asynchronous connection errors call onFault first and are then
							// logged.
							instance = EventProcessor.newInstance0(eventProcessor, connectionFactory, new ExceptionListener() {
								@Override
								public void onException(JMSException ex) {
									onFault();
									logger.error(ex.getMessage(), ex);
								}
							});
						} catch (Throwable t) {
							if (t.getCause() instanceof EOFException)
								onFault();
							// Pushes an empty nested context just for this log line.
							NestedContext.push("");
							try {
								logger.error(t.getMessage(), t);
							} finally {
								NestedContext.pop();
							}
						}						
						return instance;
					}
		});
		return newInstance(task);
	}

	/**
	 * Reads event.process.thread.count (default 1) and event.process.thread.queue (default 8) from
	 * the JNDI Setup. It then creates the connection and five non-transacted sessions and hands
	 * them to the constructor.
	 */
	static EventProcessor newInstance0(EventProcessor eventProcessor, ConnectionFactory connectionFactory, ExceptionListener exceptionListener)
		throws JMSException, BGException {
		logger.info("Init EventProcessor MQ connection factory...");
		
		Setup setup = null;
		int threadCount = 0;
		int threadQueue = 8;
		
		try {
			Context ctx = getEnv();
			setup = (Setup) ctx.lookup("Setup");
			
			threadCount = setup.getInt("event.process.thread.count", 1);
			threadQueue = setup.getInt("event.process.thread.queue", 8);
		} catch (NamingException e) {
			logger.error(e.getMessage(), e);
		}
	
		// The exception listener is attached right after the connection is created, before any
		// session exists.
		Connection con = connectionFactory.createConnection();
		if (exceptionListener != null)
			con.setExceptionListener(exceptionListener);

		Session producerSession = con.createSession(false,
				Session.AUTO_ACKNOWLEDGE);
		Session consumerSession = con.createSession(false,
				Session.AUTO_ACKNOWLEDGE);
		Session acknowledgeConsumerSession = con.createSession(false,
				Session.CLIENT_ACKNOWLEDGE);
		Session consumerSyncSession = con.createSession(false,
				Session.AUTO_ACKNOWLEDGE);
		Session acknowledgeConsumerSyncSession = con.createSession(false,
				Session.CLIENT_ACKNOWLEDGE);

		// Handing over the previous instance's maps lets the constructor re-create its consumers
		// and local listeners on the new connection.
		if (eventProcessor != null)
			return new EventProcessor(setup, con, producerSession,
					consumerSession, acknowledgeConsumerSession, consumerSyncSession,
					acknowledgeConsumerSyncSession, threadCount, threadQueue,
					eventProcessor.consumers, eventProcessor.local);
		else
			return new EventProcessor(setup, con, producerSession,
					consumerSession, acknowledgeConsumerSession, consumerSyncSession,
					acknowledgeConsumerSyncSession, threadCount, threadQueue, null, null);
	}

	static void onFault() {
	}

	/**
	 * Covers JMS consumers only. A class listened to under several keys appears once per key.
	 */
	public List<Class<? extends Event>> getListeningEvents() {
		List<Class<? extends Event>> events = new ArrayList<>();
		for (AbstractConsumer c : consumers.values())
			for (Class<? extends Event> clazz : c.classes)
				events.add(clazz);
		return events;
	}

	/**
	 * The same walk as getListeningEvents, keeping only QueueEvent types.
	 */
	public List<Class<? extends Event>> getListeningQueueEvents() {
		List<Class<? extends Event>> events = new ArrayList<>();
		for (AbstractConsumer c : consumers.values())
			for (Class<? extends Event> clazz : c.classes)
				if (QueueEvent.class.isAssignableFrom(clazz))
					events.add(clazz);
		return events;
	}

	/**
	 * Unlike the two lists above, this also includes the local processor's keys.
	 */
	public List<EventKey> getListeningEventKeys() {
		List<EventKey> events = new ArrayList<>();
		for (AbstractConsumer c : consumers.values())
			for (Class<? extends Event> clazz : c.classes) {
				EventKey key = new EventKey(clazz, c.moduleId, c.pluginId, c.query);
				events.add(key);
			}

		events.addAll(local.getListeningEventKeys());
		return events;
	}

	/**
	 * The first call triggers holder initialization and blocks until the broker connects or setup
	 * fails. It may return null.
	 */
	public static final EventProcessor getInstance() {
		return InstanceHolder.processor;
	}

	/**
	 * pluginId is always -1. The topic and queue variants differ only in the publisher class they
	 * build.
	 */
	public <E extends PoolEvent> PoolEventPublisher<E> newPoolEventPublisher(Class<E> clazz, int moduleId) {
		return new PoolTopicEventPublisher<E>(this, clazz, moduleId, -1);
	}

	public <E extends PoolEvent> PoolEventPublisher<E> newPoolEventPublisher(Class<E> clazz, int moduleId, int capacity, long delay) {
		return new PoolTopicEventPublisher<E>(this, clazz, moduleId, -1, capacity, delay);
	}

	public <E extends PoolQueueEvent> PoolEventPublisher<E> newPoolQueueEventPublisher(Class<E> clazz, int moduleId) {
		return new PoolQueueEventPublisher<E>(this, clazz, moduleId, -1);
	}

	public <E extends PoolQueueEvent> PoolEventPublisher<E> newPoolQueueEventPublisher(Class<E> clazz, int moduleId, int capacity, long delay) {
		return new PoolQueueEventPublisher<E>(this, clazz, moduleId, -1, capacity, delay);
	}

	/**
	 * The flag is set first under the lock, so no listener can be added during or after teardown.
	 * Consumers are then closed, the executor is shut down and sessions are closed.
	 */
	public void shutdown() throws JMSException, InterruptedException {

		lock.lock();
		try {
			shutdown = true;

			logger.info("Shutdown EventProcessor...");
		
			Iterator<AbstractConsumer> iter = consumers.values().iterator();
			while (iter.hasNext()) {
				AbstractConsumer consumer = iter.next();
				// Each consumer leaves the map before it is closed, so the map never holds a
				// closed consumer.
				iter.remove();
				consumer.close();
			}
		
			ExecutorService executor = this.executor;
			if (executor != null) {
				executor.shutdown();
				executor.awaitTermination(0, TimeUnit.SECONDS);
			}
			producerSession.close();
			consumerSession.close();
			acknowledgeConsumerSession.close();
			
		} finally {
			lock.unlock();
		}
	}		
}
