package ru.seltevo.bgbilling.kernel.event;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Отправитель сообщений определённого типа события. Позволяет отослать
 * событие, а также синхронно/асинхронно получить ответ обработчиков.
 * Ответы принимаются через вызов onMessage.
 *
 */
public final class Producer extends MessageAdapter implements MessageListener {
	private static final Logger logger = Logger.getLogger(Producer.class);

	private final MessageProducer producer;
	private final ConcurrentMap<String, Object> requestMap;
	private final ConcurrentMap<String, Message> responseMap;

	/**
	 * Очередь ответов на сообщения.
	 */
	protected final TemporaryQueue replyQueue;
	private final MessageConsumer replyMc;

	/**
	 * Режим отсылки сообщений (PERSISTENT/NON_PERSISTENT).
	 */
	protected final int deliveryMode;
	/**
	 * Приоритет сообщений.
	 */
	protected final int priority;
	/**
	 * Время жизни сообщения.
	 */
	protected final long timeToLive;
	/**
	 * автоматическое подтверждение доставки сообщения.
	 */
	protected final boolean autoAcknowledge;

	/**
	 * Конструктор для использования Producer-а. Автоматически производится
	 * инициализация настроечных параметров на основе полученных данных аннотации
	 * {@link ru.seltevo.bgbilling.kernel.event.EventType}.
	 *
	 * @param session сессия со ссылкой на очередь/топик
	 * @param requestMap общая мапа сообщений запроса
	 * @param responseMap общая мапа сообщений ответа
	 * @param messageClz класс сообщения
	 * @param producer producer определённого сообщения
	 * @param topic определяем является ли топиком сообщение
	 * @throws JMSException error
	 * @throws JAXBException error
	 */
	public Producer(Session session, ConcurrentMap<String, Object> requestMap, ConcurrentMap<String, Message> responseMap,
			Class<? extends Event> messageClz, MessageProducer producer, boolean topic) throws JMSException, JAXBException {
		super(session, messageClz);
		EventType type = messageClz.getAnnotation(EventType.class);
		if (type != null) {
			this.deliveryMode = type.deliveryMode();
			this.priority = type.priority();
			this.timeToLive = type.timeToLive();
			this.autoAcknowledge = type.autoAcknowledge();
		} else {
			// Defaults when the event class has no EventType annotation: persistent delivery,
			// priority 4, no expiry (timeToLive 0).
			this.deliveryMode = DeliveryMode.PERSISTENT;
			this.priority = Message.DEFAULT_PRIORITY;
			this.timeToLive = Message.DEFAULT_TIME_TO_LIVE;
			this.autoAcknowledge = true;
		}
		this.producer = producer;
		this.requestMap = requestMap;
		this.responseMap = responseMap;
		// Only a queue producer gets a private temporary reply queue and consumer; for a topic
		// both stay null, so request methods get no replies.
		if (topic == false) {
			this.replyQueue = session.createTemporaryQueue();
			this.replyMc = session.createConsumer(replyQueue);
			this.replyMc.setMessageListener(this);
		}
		else {
			this.replyQueue = null;
			this.replyMc = null;
		}
		// Both branches above have set the fields, so the producer defaults always match the
		// values that send(Message) passes explicitly.
		this.producer.setDeliveryMode(deliveryMode);
		this.producer.setPriority(priority);
		this.producer.setTimeToLive(timeToLive);
	}

	/*
	 * Вызываем в случае ответа на сообщение.
	 */
	public void onMessage(Message message) {
		try {
			String correlationId = message.getJMSCorrelationID();
			// remove makes each correlation id answered at most once; a second reply for the same
			// id finds null and is only logged.
			Object o = requestMap.remove(correlationId);
			if (o instanceof Message) {
				this.responseMap.put(correlationId, message);
				// будим ожидающий запрос и ждём, пока он заберёт ответ
				synchronized(o) {
					o.notify();
					while (this.responseMap.get(correlationId) == message) {
						o.wait();
					}
					// Two-argument remove drops the entry only if it is still this reply, so it is
					// a no-op when the waiter already took it.
					this.responseMap.remove(correlationId, message);
				}
			} else
			if (o instanceof AsyncAnswer<?>) {
				String ex = message.getStringProperty("bg:ex");
				if (ex != null) {
					ex += ": " + message.getStringProperty("bg:ex.message");
					logger.error("Exception occured in event listener - " + ex);
					((AsyncAnswer<?>)o).setException(new EventProcessorException(ex));
				} else {
					try {
						((AsyncAnswer<Object>)o).set(parseMessage(message));
					} catch (Exception pex) {
						((AsyncAnswer<?>)o).setException(pex);
						throw pex;
					}
				}
			} else {
				logger.warn("Null request on queue event response!");
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Закрываем продьюсер и используемую очередь ответов.
	 * @throws JMSException error
	 */
	public void close() throws JMSException {
		this.producer.close();
		if (replyMc != null) this.replyMc.close();
		if (replyQueue != null) this.replyQueue.delete();
	}

	/**
	 * Отсылает событие по указанному топику или в очередь.
	 * @param message сообщение
	 * @throws JMSException error
	 */
	public void send(Message message) throws JMSException {
		this.producer.send(message, deliveryMode, priority, timeToLive);
	}

	public void send(Message message, long timeToLive) throws JMSException {
		this.producer.send(message, deliveryMode, priority, timeToLive);
	}

	public void send(Message message, int priority, long timeToLive) throws JMSException {
		this.producer.send(message, deliveryMode, priority, timeToLive);
	}


	/**
	 * Позволяет получить синхронный ответ от обработчика/ов очереди сообщений.
	 * @param correlationId id сообщения
	 * @param message сообщение
	 * @return ответ
	 * @throws JMSException error
	 * @throws InterruptedException error
	 * @throws JAXBException error
	 * @throws EventProcessorException error
	 */
	public Object request(String correlationId, Message message) throws JMSException, InterruptedException, JAXBException, EventProcessorException {
		// The request must be registered before sending, otherwise a fast reply would find no
		// entry in requestMap and be dropped.
		requestMap.put(correlationId, message);
		Message response;
		// Sending inside the monitor ensures onMessage cannot notify before this thread is in
		// wait, because onMessage needs the same lock.
		synchronized (message) {
			producer.send(message);
			while ((response = responseMap.remove(correlationId)) == null) {
				message.wait();
			}
			// Releases onMessage if it is waiting on the same message object.
			message.notify();
		}
		// The loop above only ends once a reply has been taken, so response is not null here.
		String ex = response.getStringProperty("bg:ex");
		if (ex != null) {
			ex += ": " + response.getStringProperty("bg:ex.message");
			logger.error("Exception occured in event listener - " + ex);
			throw new EventProcessorException(ex);
		}
		return parseMessage(response);
	}

	/**
	 * Позволяет получить синхронный ответ от обработчика/ов очереди сообщений.
	 * @param correlationId id сообщения
	 * @param message сообщение
	 * @param timeout время ожидания ответа
	 * @return ответ
	 * @throws JMSException error
	 * @throws JAXBException error
	 * @throws EventProcessorException error
	 */
	public Object request(String correlationId, Message message, long timeout) throws JMSException, JAXBException, InterruptedException, EventProcessorException {
		requestMap.put(correlationId, message);
		Message response;
		synchronized (message) {
			// The message expires after half the wait time; for example, timeout 10000 gives a TTL
			// of 5000 ms.
			producer.send(message, deliveryMode, priority, timeout/2);
			message.wait(timeout);
			response = responseMap.remove(correlationId);
			// On timeout the pending entry is removed so a late reply is logged as unmatched
			// instead of blocking onMessage.
			if (response == null && !requestMap.remove(correlationId, message)) {
				while ((response = responseMap.remove(correlationId)) == null) {
					message.wait();
				}
			}
			message.notify();
		}
		if (response != null) {
			String ex = response.getStringProperty("bg:ex");
			if (ex != null) {
				ex += ": " + response.getStringProperty("bg:ex.message");
				logger.error("Exception occured in event listener - " + ex);
				throw new EventProcessorException(ex);
			}
			return parseMessage(response);
		}
		// null means no reply arrived within timeout.
		return null;
	}


	/**
	 * Placeholder task; an AsyncAnswer is completed only through set or setException from
	 * onMessage, never by running it.
	 */
	static private final Callable<?> callable = new Callable<Object>() {
		@Override
		public Object call() throws Exception {
			throw new UnsupportedOperationException();
		}
	};
	final class AsyncAnswer<Q> extends FutureTask<Q> {
		final String correlationId;
		public AsyncAnswer(String correlationId) {
			super((Callable<Q>)callable);
			this.correlationId = correlationId;
		}
		protected void setException(Throwable t) {
			super.setException(t);
		}
		protected void set(Q v) {
			super.set(v);
		}
		
		/**
		 * Cancelling also removes the pending entry so a later reply is not delivered to a
		 * cancelled future.
		 */
		public boolean cancel(boolean mayInterruptIfRunning) {
			requestMap.remove(correlationId);
			return super.cancel(mayInterruptIfRunning);
		}
		
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}

	/**
	 * Позволяет получить асинхронный ответ от обработчика/ов очереди сообщений.
	 * @param correlationId id сообщения
	 * @param message сообщение
	 * @param timeout время ожидания ответа
	 * @return ответ
	 * @throws JMSException error
	 * @throws JAXBException error
	 * @throws EventProcessorException error
	 */
	public <Q extends Event> Future<Q> requestAsync(String correlationId, Message message, long timeout) throws JMSException, JAXBException, InterruptedException, EventProcessorException {
		AsyncAnswer<Q> result = new AsyncAnswer<>(correlationId);
		requestMap.put(correlationId, result);
		// There is no local timeout; a reply that never arrives leaves the entry in requestMap
		// until cancel is called.
		producer.send(message, deliveryMode, priority, timeout/2);
		return result;
	}
}
