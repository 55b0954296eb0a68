/*
 * A consumer that acknowledges a message only after its listeners have run and the listener
 * context has committed, and that asks the session to redeliver when any step fails. onMessage is
 * the asynchronous JMS entry point. onMessage0 is the per-message step, and other callers can run
 * it with their own context and listener. When localSession marks the session as owned by this
 * consumer, close also closes the session.
 */
package ru.seltevo.bgbilling.kernel.event;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.seltevo.common.worker.ThreadContext;

/**
 * Подписчик на событие.
 */
final class AcknowledgeConsumer extends AbstractConsumer implements MessageListener {
    private static final Logger logger = Logger.getLogger(AcknowledgeConsumer.class);

    public final boolean localSession;

    @SuppressWarnings("unchecked")
    public AcknowledgeConsumer(EventProcessor eventProcessor, Session session, Class<? extends Event> clazz, EventType type, int moduleId, int pluginId, String destination, String query, boolean setMessageListener, boolean localSession) throws JMSException, JAXBException {
        super(eventProcessor, session, clazz, type, moduleId, pluginId, destination, query, setMessageListener);
        this.localSession = localSession;
    }

    @SuppressWarnings("unchecked")
    public AcknowledgeConsumer(EventProcessor eventProcessor, Session session, int moduleId, int pluginId, String destination, String query, boolean queue, boolean noLocal, int deliveryMode, int priority, long timeToLive, boolean localSession, Class<?>... clazz) throws JMSException, JAXBException {
        super(eventProcessor, session, moduleId, pluginId, destination, query, queue, noLocal, deliveryMode, priority, timeToLive, clazz);
        this.localSession = localSession;
    }

    public void onMessage(Message message) {
        // This consumer's context replaces the thread context while the message is handled and is
        // swapped back afterwards only if a context existed before. The context is recycled after
        // every message, whether it succeeded or failed.
        ThreadContext parentContext = ThreadContext.get();
        try {
            ThreadContext.set(eventListenerContext);
            onMessage0(message, eventListenerContext, this);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (parentContext != null) {
                ThreadContext.set(parentContext);
            }
            eventListenerContext.recycle();
        }
    }

    /**
     * The order matters. Commit comes before acknowledge, so a failed commit leaves the message
     * unacknowledged and session.recover makes the provider redeliver it. The reply is sent only
     * after acknowledgement. Any failure returns false instead of throwing.
     */
    @Override
    protected boolean onMessage0(Message message, EventListenerContext ctx, EventListener<Event> listener) {
        try {
            Event e = (Event) parseMessage(message);
            // The JMS message ID is stored on the event so later processing can recognise the same
            // message when it comes again.
            e.messageID = message.getJMSMessageID();
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Caught ").append(message.getStringProperty("bg:app")).append(":").append(e).toString());
            }
            listener.notify(e, ctx);
            ctx.commit();
            message.acknowledge();
            trySendReply(message, e, null);
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            try {
                session.recover();
            } catch (JMSException ex2) {
                logger.error(ex2.getMessage(), ex2);
            }
            return false;
        }
    }

    @Override
    public void close() throws JMSException {
        super.close();
        if (localSession) {
            session.close();
        }
    }
}
