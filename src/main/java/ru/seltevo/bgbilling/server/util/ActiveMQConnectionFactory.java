/*
 * Wraps the ActiveMQ connection factory behind the JMS connection factory interfaces, with
 * credentials and broker URL fixed at construction. Plain connections get a redelivery policy
 * before they are returned. Queue and topic connections come straight from the inner factory with
 * its default policy.
 */
package ru.seltevo.bgbilling.server.util;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.RedeliveryPolicy;

/**
 * Обертка на {@link org.apache.activemq.ActiveMQConnectionFactory} без функции {@link #setBrokerURL(String)}
 * с необходимыми параметрами для соединения рассчитанными для применения BGBilling.
 */
public class ActiveMQConnectionFactory
    implements ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory
{

    /**
     * Private and final, so this class offers no way to change the broker URL after construction.
     */
    private final org.apache.activemq.ActiveMQConnectionFactory factory;

    public ActiveMQConnectionFactory( String userName, String password, String brokerURL )
    {
        this.factory = new org.apache.activemq.ActiveMQConnectionFactory( userName, password, brokerURL );
    }

    @Override
    public QueueConnection createQueueConnection() throws JMSException
    {
        return factory.createQueueConnection();
    }

    @Override
    public QueueConnection createQueueConnection( String userName, String password )
        throws JMSException
    {
        return factory.createQueueConnection( userName, password );
    }

    @Override
    public TopicConnection createTopicConnection() throws JMSException
    {
        return factory.createTopicConnection();
    }

    @Override
    public TopicConnection createTopicConnection( String userName, String password )
        throws JMSException
    {
        return factory.createTopicConnection( userName, password );
    }

    @Override
    public Connection createConnection() throws JMSException
    {
        // The cast relies on the ActiveMQ factory returning ActiveMQConnection instances.
        ActiveMQConnection connection = (ActiveMQConnection)factory.createConnection();

        RedeliveryPolicy policy = connection.getRedeliveryPolicy();
        // The first redelivery waits 1000 ms. Because exponential back-off is disabled, the
        // multiplier of 5 has no effect. At most 100 redeliveries are attempted.
        policy.setInitialRedeliveryDelay( 1000 );
        policy.setBackOffMultiplier( 5d );
        policy.setUseExponentialBackOff( false );
        policy.setMaximumRedeliveries( 100 );

        return connection;
    }

    @Override
    public Connection createConnection( String userName, String password ) throws JMSException
    {
        ActiveMQConnection connection = (ActiveMQConnection)factory.createConnection( userName,
            password );

        RedeliveryPolicy policy = connection.getRedeliveryPolicy();
        // Same settings as the no-argument variant; keep both in step so that the two plain
        // connection paths behave alike.
        policy.setInitialRedeliveryDelay( 1000 );
        policy.setBackOffMultiplier( 5d );
        policy.setUseExponentialBackOff( false );
        policy.setMaximumRedeliveries( 100 );

        return connection;
    }

}
