/*
 * Converts events to and from JMS messages for one session: events are marshalled to XML text with
 * JAXB, text messages are unmarshalled back, and other messages are read as serialized objects.
 * Each adapter builds a JAXB context for its event classes plus the three pool list classes, and
 * pools marshallers and unmarshallers so concurrent callers don't share one. Delivery mode,
 * priority and time to live come from the class's EventType annotation or from constructor
 * arguments.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import ru.seltevo.common.util.Pool;
import ru.seltevo.common.xml.JAXBUtils;

public class MessageAdapter
{
    /**
     * JAXB marshallers are not thread-safe, so each call takes its own from this pool; a
     * JAXBException while creating one becomes an AssertionError.
     */
    final class MarshallerPool extends Pool<Marshaller>
    {
        private final JAXBContext context;

        public MarshallerPool(JAXBContext context)
        {
            this.context = context;
        }

        @Override
        protected Marshaller create()
        {
            try
            {
                return context.createMarshaller();
            }
            catch (JAXBException e)
            {
                throw new AssertionError(e);
            }
        }

    }

    final class UnmarshallerPool extends Pool<Unmarshaller>
    {
        private final JAXBContext context;

        public UnmarshallerPool(JAXBContext context)
        {
            this.context = context;
        }

        @Override
        protected Unmarshaller create()
        {
            try
            {
                return context.createUnmarshaller();
            }
            catch (JAXBException e)
            {
                throw new AssertionError(e);
            }
        }

    }

    protected final Session session;

    final Class<? extends Event>[] classes;

    private final JAXBContext jaxbContext;

    private final MarshallerPool marshallers;

    private final UnmarshallerPool unmarshallers;

    protected final int deliveryMode;

    protected final int priority;

    protected final long timeToLive;

    /**
     * Contexts for single event classes, shared by all adapters; no shown code removes entries.
     */
    private static final ConcurrentMap<Class<? extends Event>, JAXBContext> JAXBCONTEXT_MAP = new ConcurrentHashMap<Class<? extends Event>, JAXBContext>();

    private static JAXBContext getJAXBContext(Class<? extends Event> clazz) throws JAXBException
    {
        JAXBContext result = JAXBCONTEXT_MAP.get(clazz);

        if (result != null)
            return result;
        else
        {
            // Slot 0 holds the event class and slots 1 to 3 the pool list classes, so a
            // single-class context also knows PoolEventList, PoolTopicEventList and
            // PoolQueueEventList.
            Class<?>[] jaxbClasses = new Class[3 + 1];

            jaxbClasses[0] = clazz;

            jaxbClasses[jaxbClasses.length - 3] = PoolEventList.class;
            jaxbClasses[jaxbClasses.length - 2] = PoolTopicEventList.class;
            jaxbClasses[jaxbClasses.length - 1] = PoolQueueEventList.class;

            result = JAXBContext.newInstance(jaxbClasses);
            // Two threads missing the cache together may each build a context; the later put
            // replaces the earlier.
            JAXBCONTEXT_MAP.put(clazz, result);

            return result;
        }
    }

    private static JAXBContext getJAXBContext(Class<?>... classes) throws JAXBException
    {
        // Copies the classes into a longer array, e.g. two classes give five slots, the last three
        // filled with the pool list classes.
        Class<?>[] jaxbClasses = Arrays.copyOf(classes, classes.length + 3);

        jaxbClasses[jaxbClasses.length - 3] = PoolEventList.class;
        jaxbClasses[jaxbClasses.length - 2] = PoolTopicEventList.class;
        jaxbClasses[jaxbClasses.length - 1] = PoolQueueEventList.class;

        return JAXBUtils.getContext(jaxbClasses);
    }

    @SuppressWarnings("unchecked")
    public MessageAdapter(Session session, Class<? extends Event> clazz) throws JAXBException
    {
        this.session = session;
        this.classes = new Class[] { clazz };
        this.jaxbContext = getJAXBContext(clazz);
        this.marshallers = new MarshallerPool(jaxbContext);
        this.unmarshallers = new UnmarshallerPool(jaxbContext);

        // Without EventType, messages are persistent with the JMS default priority and time to
        // live.
        EventType type = clazz.getAnnotation(EventType.class);
        if (type != null)
        {
            this.deliveryMode = type.deliveryMode();
            this.priority = type.priority();
            this.timeToLive = type.timeToLive();
        }
        else
        {
            this.deliveryMode = DeliveryMode.PERSISTENT;
            this.priority = Message.DEFAULT_PRIORITY;
            this.timeToLive = Message.DEFAULT_TIME_TO_LIVE;
        }
    }

    public MessageAdapter(Session session, int deliveryMode, int priority, long timeToLive, Class<?>... classes)
            throws JAXBException
    {
        this.session = session;
        this.classes = (Class<? extends Event>[]) classes;
        this.jaxbContext = getJAXBContext(classes);
        this.marshallers = new MarshallerPool(jaxbContext);
        this.unmarshallers = new UnmarshallerPool(jaxbContext);
        this.deliveryMode = deliveryMode;
        this.priority = priority;
        this.timeToLive = timeToLive;
    }

    final Message createMessage(Event e) throws JAXBException, JMSException
    {
        StringWriter sw = new StringWriter(500);

        // The marshaller is returned to the pool only after marshal completes.
        Marshaller m = marshallers.take();
        m.marshal(e, sw);
        marshallers.recycle(m);

        return session.createTextMessage(sw.toString());
    }

    @SuppressWarnings("unused")
    final Message createObjectMessage(Event e) throws JMSException
    {
        return session.createObjectMessage(e);
    }

    final Object parseMessage(Message message) throws JMSException, JAXBException
    {
        // Text is parsed as XML with this adapter's context; any other message is cast to
        // ObjectMessage and its object returned.
        if (message instanceof TextMessage)
        {
            String m = ((TextMessage) message).getText();

            Unmarshaller unm = unmarshallers.take();
            Object result = unm.unmarshal(new StringReader(m));
            unmarshallers.recycle(unm);

            return result;
        }
        else
        {
            return ((ObjectMessage) message).getObject();
        }
    }
}
