package com.torneno.cache.persist;

import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * Publishes notices on JMS topics whose messages are not kept: only subscribers connected at the
 * time of sending get them. The broker runs in this process and starts with the first notice.
 */
public final class TransientTopic {

  private static final Logger LOG = Logger.getLogger(TransientTopic.class);

  /**
   * In-process broker with no message store and no JMX; its messages are gone when it stops.
   */
  private static final String BROKER_URL = "vm://local?broker.persistent=false&broker.useJmx=false";

  private static Connection connection;

  private TransientTopic() {
  }

  /**
   * Sends the entries of the map as one map message on the named topic.
   */
  public static void put(String topicName, Map<String, ?> entries) throws InvalidJMSDestinationException, JMSException {
    // One session per call, not transacted, and closed in finally even when sending fails; the
    // connection stays open.
    Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
    try {
      Topic topic;
      try {
        topic = session.createTopic(topicName);
      } catch (InvalidDestinationException e) {
        throw new InvalidJMSDestinationException(topicName, e);
      }
      MapMessage message = session.createMapMessage();
      for (Map.Entry<String, ?> entry : entries.entrySet()) {
        // JMS map messages take only primitive wrappers, String and byte[]; any other value throws
        // MessageFormatException.
        message.setObject(entry.getKey(), entry.getValue());
      }
      MessageProducer producer = session.createProducer(topic);
      producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      producer.send(message);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Sent " + entries + " on topic " + topicName);
      }
    } finally {
      session.close();
    }
  }

  private static synchronized Connection getConnection() throws JMSException {
    // The vm broker lives as long as a connection to it is open, so this one is kept.
    if (connection == null) {
      // The field is set only after start() succeeds, so a failed start leaves it null and the
      // next call tries again.
      Connection newConnection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
      newConnection.start();
      connection = newConnection;
    }
    return connection;
  }
}
