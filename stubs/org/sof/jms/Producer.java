/*
 * Replacement for the event manager's JMS producer (org.sof.jms.Producer), written for this
 * project on the ActiveMQ client: it opens its own connection and sends each text to a topic.
 */
package org.sof.jms;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Producer {
	private final Session session;
	private final MessageProducer producer;

	public Producer(String url, String destination, boolean persistent) throws JMSException {
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(session.createTopic(destination));
		producer.setDeliveryMode(persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
	}

	public void sendMessage(String text) throws JMSException {
		producer.send(session.createTextMessage(text));
	}
}
