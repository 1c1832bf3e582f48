/*
 * Plays the event manager for each subclass's tests. It starts a local ActiveMQ broker once per
 * class and, before each test, a JMS client that sends on the EvMngToReasoner topic and listens on
 * ReasonerToEvMng. Every text the service publishes is recorded in sent, and the eventManager
 * function may turn it into a reply that goes straight back. The client, the Gui and any
 * MonitorService made by start are built before each test and closed after it. The initial-state
 * file is read first and written back at the end, because tests change it.
 */
package ObvoFen;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Plays the event manager: a broker on this machine and a JMS client on the service's topics. */
public abstract class JmsPeer {
	static final String DOMAIN = "./EC files/Lissi2013/deliverable/LISSIvanKasteren.ec";
	static final File INITIAL_STATE = new File("EC files/Lissi2013/deliverable/LISSIvanKasteren/initial state.ec");
	static BrokerService broker;

	/** The event manager's side: what the service sent, and what to answer a message with. */
	final List<String> sent = new CopyOnWriteArrayList<String>();
	/**
	 * Answers nothing by default. Tests replace it before calling start, so their replies are in
	 * place when the service sends its first queries.
	 */
	volatile java.util.function.Function<String, String> eventManager = m -> null;
	Connection client;
	MessageProducer toService;
	Session producing;
	String initialState;
	Gui g;
	MonitorService ms;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.start();
		broker.waitUntilStarted();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	@Before
	public void connect() throws Exception {
		initialState = Gui.read(INITIAL_STATE);
		client = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		Session receiving = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Sending uses its own session because the listener runs on the receiving session's
		// delivery thread, and a JMS session is meant for one thread at a time. send is
		// synchronized for the same reason, since the test thread and the listener both call it.
		producing = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
		toService = producing.createProducer(producing.createTopic("EvMngToReasoner"));
		receiving.createConsumer(receiving.createTopic("ReasonerToEvMng")).setMessageListener(m -> {
			try {
				String text = ((TextMessage) m).getText();
				sent.add(text);
				String answer = eventManager.apply(text);
				if (answer != null)
					send(answer);
			} catch (JMSException e) {
				throw new IllegalStateException(e);
			}
		});
		client.start();
		g = new Gui();
	}

	@After
	public void disconnect() throws Exception {
		if (ms != null)
			ms.close();
		client.close();
		g.ui.dispose();
		// Restores the file even when a test failed midway, so the next test starts from the same
		// initial state.
		Gui.write(INITIAL_STATE, initialState);
	}

	synchronized void send(String text) throws JMSException {
		toService.send(producing.createTextMessage(text));
	}

	void start(String method) {
		ms = new MonitorService(g.ui, method);
		ms.InitializeECDomain(DOMAIN, false);
	}

	String root() {
		return g.output("Model 1");
	}
}
