/*
 * Wraps one JMS MessageConsumer on a topic or a queue and passes each event to a list of
 * registered listeners; the consumer is itself an EventListener whose notify calls those listeners
 * in order. The listener list is copy-on-write: each change builds a new ArrayList under
 * listenersMutex and swaps it into a volatile field, so notify walks a stable snapshot without
 * locking. Queue consumers keep a reply producer so subclasses can answer requests through
 * trySendReply, and topic consumers have none. Events arrive either asynchronously through the
 * message listener or through the receive methods, and close and destroy release different
 * resources.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.xml.bind.JAXBException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Подписчик на событие. Исключительно для внутреннего использования в EventProcessor.
 */
abstract class AbstractConsumer extends MessageAdapter implements MessageListener, EventListener<Event> {
    protected final EventProcessor eventProcessor;
    protected final String applicationName;
    final int moduleId;
    final int pluginId;
    final String query;
    final boolean noLocal;
    private final Object listenersMutex = new Object();
    /**
     * Once published, a list is replaced and never changed in place, so a reader that takes the
     * reference once sees a consistent list while other threads add or remove.
     */
    private volatile ArrayList<EventListener<? super Event>> listeners = new ArrayList<>();
    final boolean topic;
    final String destination;
    final MessageConsumer mc;
    /**
     * Non-null only for queue consumers; it is created with a null destination so each reply can
     * go to the message's own JMSReplyTo.
     */
    private final MessageProducer replyProducer;
    protected final EventListenerContext eventListenerContext;

    /**
     * Picks topic or queue from the explicit queue flag and never registers this object as the
     * message listener, so messages come only through the receive methods unless other code sets a
     * listener on mc.
     */
    @SuppressWarnings("unchecked")
    public AbstractConsumer(EventProcessor eventProcessor, Session session, int moduleId, int pluginId, String destination, String query, boolean queue, boolean noLocal, int deliveryMode, int priority, long timeToLive, Class<?>... clazz) throws JMSException, JAXBException {
        super(session, deliveryMode, priority, timeToLive, clazz);
        this.eventProcessor = eventProcessor;
        applicationName = eventProcessor.applicationName;
        eventListenerContext = new EventListenerContext(eventProcessor.setup, eventProcessor.applicationName);
        eventListenerContext.init();
        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.query = query;
        this.noLocal = noLocal;
        this.destination = destination;
        if (queue) {
            topic = false;
            mc = createConsumer(destination, query, noLocal, false);
        } else {
            topic = true;
            mc = createConsumer(destination, query, noLocal, true);
        }
        if (!topic) {
            this.replyProducer = session.createProducer(null);
            replyProducer.setDeliveryMode(deliveryMode);
            replyProducer.setPriority(priority);
        } else {
            replyProducer = null;
        }
    }

    /**
     * Derives queue versus topic from the event class: subclasses of QueueEvent read from a queue
     * and any other class from a topic. noLocal comes from the EventType and is false when type is
     * null. When setMessageListener is true, JMS delivers messages asynchronously to this object's
     * onMessage.
     */
    @SuppressWarnings("unchecked")
    public AbstractConsumer(EventProcessor eventProcessor, Session session, Class<? extends Event> clazz, EventType type, int moduleId, int pluginId, String destination, String query, boolean setMessageListener) throws JMSException, JAXBException {
        super(session, clazz);
        this.eventProcessor = eventProcessor;
        applicationName = eventProcessor.applicationName;
        eventListenerContext = new EventListenerContext(eventProcessor.setup, eventProcessor.applicationName);
        eventListenerContext.init();
        boolean noLocal = type != null && type.noLocal();
        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.query = query;
        this.noLocal = noLocal;
        this.destination = destination;
        if (QueueEvent.class.isAssignableFrom(clazz)) {
            topic = false;
            mc = createConsumer(destination, query, noLocal, false);
        } else {
            topic = true;
            mc = createConsumer(destination, query, noLocal, true);
        }
        if (setMessageListener) {
            mc.setMessageListener(this);
        }
        if (!topic) {
            this.replyProducer = session.createProducer(null);
            replyProducer.setDeliveryMode(deliveryMode);
            replyProducer.setPriority(priority);
        } else {
            replyProducer = null;
        }
    }

    int listenersCount() {
        synchronized (listenersMutex) {
            return listeners.size();
        }
    }

    /**
     * Update unique listener
     */
    boolean listenerUpdate(EventListener<? super Event> l) {
        // Replaces the first element equal to l with l itself, so a new instance that equals an
        // old one takes its place and position; when no equal element exists it returns false and
        // adds nothing.
        synchronized (listenersMutex) {
            ArrayList<EventListener<? super Event>> listeners = this.listeners;
            int index = listeners.indexOf(l);
            if (index >= 0) {
                ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners);
                newListeners.set(index, l);
                this.listeners = newListeners;
                return true;
            }
            return false;
        }

    }

    /**
     * Appends l even when an equal listener is already present, so the same listener can be
     * notified twice.
     */
    void listenerAdd(EventListener<? super Event> l) {
        synchronized (listenersMutex) {
            ArrayList<EventListener<? super Event>> listeners = this.listeners;
            ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners.size());
            newListeners.addAll(listeners);
            newListeners.add(l);
            this.listeners = newListeners;
        }
    }

    /**
     * Removes only the first equal occurrence, and the copy is published even when nothing was
     * removed.
     */
    boolean listenerRemove(EventListener<?> l) {
        synchronized (listenersMutex) {
            ArrayList<EventListener<? super Event>> listeners = this.listeners;
            ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners);
            boolean result = newListeners.remove(l);
            this.listeners = newListeners;
            return result;
        }
    }

    void listenerAddFirst(EventListener<? super Event> l) {
        synchronized (listenersMutex) {
            ArrayList<EventListener<? super Event>> listeners = this.listeners;
            ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners.size());
            newListeners.add(l);
            newListeners.addAll(listeners);
            this.listeners = newListeners;
        }
    }

    /**
     * query is a JMS message selector that the provider applies; noLocal asks the provider not to
     * deliver messages published on this connection.
     */
    protected MessageConsumer createConsumer(String destination, String query, boolean noLocal, boolean topic) throws JMSException {
        if (topic) {
            return session.createConsumer(session.createTopic(destination), query, noLocal);
        } else {
            return session.createConsumer(session.createQueue(destination), query, noLocal);
        }
    }


    protected abstract boolean onMessage0(Message message, EventListenerContext ctx, EventListener<Event> listener) throws JMSException, JAXBException, BGException;

    /**
     * Replies only for QueueEvent instances that carry a JMSReplyTo. The response copies the
     * correlation ID so the requester can match it, names this application in bg:app and, when ex
     * is given, stores its class and message in bg:ex and bg:ex.message.
     */
    protected final void trySendReply(Message message, Event e, Exception ex) throws JMSException, JAXBException {
        if (e instanceof QueueEvent) {
            Destination jmsReplyTo = message.getJMSReplyTo();
            if (jmsReplyTo != null) {
                Message response = createMessage(e);
                response.setJMSCorrelationID(message.getJMSCorrelationID());
                response.setStringProperty("bg:app", applicationName);
                if (ex != null) {
                    response.setStringProperty("bg:ex", ex.getClass().getName());
                    response.setStringProperty("bg:ex.message", ex.getMessage());
                }
                // The reply lives for the request's original lifetime plus 5 seconds: with
                // timestamp 1000 and expiration 31000 it gets 30000 + 5000 = 35000 ms. A request
                // without an expiration gets a reply that never expires. Replies are always sent
                // PERSISTENT, whatever delivery mode the producer was set to.
                long expire = message.getJMSExpiration();
                if (expire > 0) {
                    replyProducer.send(jmsReplyTo, response, DeliveryMode.PERSISTENT, priority, Math.max(expire - message.getJMSTimestamp(), 0) + 5000);
                } else {
                    replyProducer.send(jmsReplyTo, response, DeliveryMode.PERSISTENT, priority, 0);
                }
            }
        }
    }

    /**
     * Stops consumption and destroys the listener context but leaves the reply producer open;
     * destroy closes the producer.
     */
    public void close() throws JMSException {
        mc.close();
        eventListenerContext.destroy();
    }

    public void destroy() throws JMSException {
        if (replyProducer != null) {
            replyProducer.close();
        }
    }

    /**
     * Blocks until a message arrives. Any failure, including a parse error, is wrapped in
     * BGException. The cast to E is unchecked, so a wrong type only shows at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <E extends Event> E receive() throws BGException {
        try {
            Message message = mc.receive();
            return (E) parseMessage(message);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Returns null when no message arrives within timeout milliseconds.
     */
    @SuppressWarnings("unchecked")
    public <E extends Event> E receive(long timeout) throws BGException {
        try {
            Message message = mc.receive(timeout);
            if (message == null) {
                return null;
            }
            return (E) parseMessage(message);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends Event> E receiveNoWait() throws BGException {
        try {
            Message message = mc.receiveNoWait();
            if (message == null) {
                return null;
            }
            return (E) parseMessage(message);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Walks the snapshot read once, so listeners added or removed during the loop take effect with
     * the next event; an exception from one listener stops the remaining ones from being called.
     */
    @Override
    public void notify(Event e, EventListenerContext ctx) throws BGException {
        ArrayList<EventListener<? super Event>> listeners = this.listeners;
        for (int i = 0, size = listeners.size(); i < size; ++i) {
            listeners.get(i).notify(e, ctx);
        }
    }
}
