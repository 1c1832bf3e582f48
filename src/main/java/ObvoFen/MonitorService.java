package ObvoFen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.sof.jms.Producer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MonitorService implements MessageListener {
	// file with the address and the incoming/outgoing destinations of the
	// Event Manager
	String EV_MNG_ADDRESS_FILE = new String("EvMngServiceAddress.txt");
	String DOMAIN_DEF_FILE; // file containing sensor/fluent information
	String INIT_STATE_FILE; // the initial state of the fluents
	volatile boolean PRECOMPILATION_STATE; // when it is true no actions are executed
	boolean APPEND_INITIAL_FLUENT;
	public UIFrame ui; // reference to the Event Calculus UI
	Vector output; // vector with the ec state per fluent for every simulated
					// timepont

	// data structures about the expected activities
	Vector ActivePossAct; // Vector with monitored activities that are still
							// ongoing
	Vector EndingPossAct; // Vector with monitored activities that are ending
							// now
	// data structures about recognized activities
	Hashtable RecActStartTimes; // Start times of currently recognized
								// activities
	Hashtable RecActEndTimes;
	// List of events received during precompilation
	Vector PendingEventsDuringInitialization;

	String realTime; // the timepoint
	String ConfMethodology; // WS or BN
	Connection connection = null;
	Destination destination = null;
	Session session = null;
	MessageConsumer EvMngIncoming = null;
	Producer EvMngOutgoing;
	// activate progression mode in reaction to external requests
	boolean ProgressionMode = false;
	int startProgressionTimepoint = 0;
	int numOfRulesBeforeProgressionMode = 0;
	// Collection of belief networks about activity recognition
	HashMap CollectionOfRecognitionBNs;
	// Collection of belief networks about activity composition
	HashMap CollectionOfCompositionBNs;
	// Action probabilities per timepoint of a composition BN
	String actionProbabilities;
	// Threshold above which an agent action is expected to be performed
	int THRESHOLD_ABOVE_WHICH_ACTIONS_ARE_EXPECTED = 80;

	/***
	 * Constructor of MonitorService
	 * 
	 * @param frame
	 */
	public MonitorService(UIFrame frame, String methodology) {
		// Initialize some variables
		realTime = new String();
		ConfMethodology = methodology;
		String EvMngURL = new String();
		String EvMngIncomingDest = new String();
		String EvMngOutgoingDest = new String();
		// This starts true, so events that arrive before InitializeECDomain finishes
		// AskForInitialState are queued rather than run against an unparsed domain.
		PRECOMPILATION_STATE = true;
		APPEND_INITIAL_FLUENT = false;

		ui = frame;
		output = new Vector();
		CollectionOfRecognitionBNs = new HashMap();
		CollectionOfCompositionBNs = new HashMap();
		ActivePossAct = new Vector();
		EndingPossAct = new Vector();
		RecActStartTimes = new Hashtable();
		RecActEndTimes = new Hashtable();
		PendingEventsDuringInitialization = new Vector();

		// initialize external connections
		try {
			FileInputStream fstream = new FileInputStream(EV_MNG_ADDRESS_FILE);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.replaceAll(" ", "");
				// if line starts with "IP" then read the url
				if (strLine.startsWith("IP")) {
					// Values are taken after the first ':' only, so a URL that contains colons
					// stays whole. Each prefix is matched after spaces are removed.
					EvMngURL = new String(strLine.substring(strLine
							.indexOf(":") + 1));
				} else if (strLine.startsWith("INCOMING")) {
					EvMngIncomingDest = new String(strLine.substring(strLine
							.indexOf(":") + 1));
				} else if (strLine.startsWith("OUTGOING")) {
					EvMngOutgoingDest = new String(strLine.substring(strLine
							.indexOf(":") + 1));
				}
			}
			in.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}

		System.out
				.println("----> Attemping to establish connection with the Event Manager at "
						+ EvMngURL
						+ " with "
						+ "incoming/outgoing sessions "
						+ EvMngIncomingDest + "/" + EvMngOutgoingDest);
		try {
			// Topic
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					EvMngURL);
			connection = connectionFactory.createConnection();
			// Session: send and receive messages
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Incoming messages
			destination = session.createTopic(EvMngIncomingDest);
			EvMngIncoming = session.createConsumer(destination);
			// Outgoing messages
			EvMngOutgoing = new Producer(EvMngURL, EvMngOutgoingDest, false);
			// The connection starts before the listener is registered. Incoming messages are
			// handled by onMessage on the JMS delivery thread.
			connection.start();
			receiveMessage();
		} catch (JMSException e) {
			System.out.println("JMS Initialization Error!");
			e.printStackTrace();
		}

	}

	/***
	 * Initialize the Event Calculus domain with a filepath. It loads the database, the BNs and asks for the
	 * initial state. It also runs any pending events it received once it is ready
	 * 
	 * @param filepath
	 */
	public void InitializeECDomain(String filepath, boolean epistemic) {
		// filepath must contain a '.', otherwise substring throws here, outside any try. For
		// example, "dom/home.ec" gives "dom/home/DomainDefinitions.txt".
		DOMAIN_DEF_FILE = new String(
				filepath.substring(0, filepath.lastIndexOf("."))
						+ "/DomainDefinitions.txt");
		INIT_STATE_FILE = new String(
				filepath.substring(0, filepath.lastIndexOf("."))
						+ "/initial state.ec");

		if (ConfMethodology.equalsIgnoreCase("BN")) {
			try {
				File BNgraphFolder = new File(
						filepath.substring(0, filepath.lastIndexOf("."))
								+ "/BN graphs");
				// listFiles returns null if the folder is missing. The resulting exception is
				// caught below and no BN is loaded.
				File[] listOfFiles = BNgraphFolder.listFiles();

				// for every XML file in the "BN graphs" folder
				for (int i = 0; i < listOfFiles.length; i++) {
					if (listOfFiles[i].isFile()
							&& listOfFiles[i].getName().endsWith(".xml")) {
						System.out
								.println("Uploading BN file: "
										+ listOfFiles[i].getName());
						InitializeBNs(filepath.substring(0, filepath
								.lastIndexOf("."))
								+ "/BN graphs/"
								+ listOfFiles[i].getName());
					}
				}
			} catch (Exception e) {
				System.err
						.println("Error! The \"BN graphs\" folder is not found inside "
								+ filepath.substring(0, filepath
										.lastIndexOf(".")) + ": "
								+ e.getMessage());
			}
		}
		// Until the domain is parsed, the queued events have run and the first timepoint has
		// passed, an event that arrives after the initial-state wait waits in RunLoop.
		synchronized (this) {
			// Ask for initial state
			AskForInitialState();
			// Load file and parse database
			ui.LoadECFile(filepath);
			ui.ParceECDomain(epistemic);
			// execute pending events that arrived during precompilation
			for (int i = 0; i < PendingEventsDuringInitialization.size(); i++) {
				// Queued events are replayed in arrival order only after the domain is parsed.
				// Nothing is added to the queue during replay, because precompilation has ended.
				RunLoop(PendingEventsDuringInitialization.get(i).toString());
			}
			// Progress 1 timepoint
			ui.ProgressXTimepoints(1);
		}
	}

	/***
	 * Ask the Event Manager for the initial state of the fluents declared in the domain definitions
	 */
	public void AskForInitialState() {
		String sensorName = new String("");
		// read the sensors and fluents and query their state
		try {
			FileInputStream fstream = new FileInputStream(DOMAIN_DEF_FILE);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.replaceAll(" ", "");
				// if line starts with "sensor:" then read the sensor name
				if (strLine.startsWith("sensor:")) {
					// The 7-character prefix and the line's last character are dropped. Each
					// fluent line is queried under the most recent sensor line before it.
					sensorName = new String(strLine.substring(7,
							strLine.length() - 1));
				} else if (strLine.startsWith("fluent:")) {
					sendMessage("QueryState(" + sensorName + ":"
							+ strLine.substring(7, strLine.length() - 1) + ")");
				}
			}
			in.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}

		System.out.print("Please wait for system initialization.");
		try {
			Thread.currentThread().sleep(1000);
		} catch (Exception je) {
		}
		System.out.print(".");
		try {
			Thread.currentThread().sleep(1000);
		} catch (Exception je) {
		}
		System.out.print(".");
		try {
			Thread.currentThread().sleep(1000);
		} catch (Exception je) {
		}
		System.out.print(".");
		try {
			Thread.currentThread().sleep(1000);
		} catch (Exception je) {
		}
		System.out.print(".");
		try {
			Thread.currentThread().sleep(1000);
		} catch (Exception je) {
		}
		System.out.println("OK");

		// Replies to QueryState arrive on the JMS listener thread during the fixed five-second
		// wait above. Any reply arriving after this flag drops is no longer written as initial
		// state.
		PRECOMPILATION_STATE = false;
	}

	/***
	 * Write the initial state of a fluent to the initial state file
	 * 
	 * @param fluent
	 */
	public void AssertInitialStateOfFluent(String fluent) {
		try {
			// The first write of a run truncates the file and later writes append. Each line gets
			// ",0)." added, so "HoldsAt(Light(on)" becomes "HoldsAt(Light(on),0).".
			FileWriter fw = new FileWriter(INIT_STATE_FILE,
					APPEND_INITIAL_FLUENT);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.append(fluent + ",0).\n");
			bw.close();
			APPEND_INITIAL_FLUENT = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/***
	 * Inserts an event/observation manually in the database (simulating an event received from the external
	 * world), or set a fluent. This loop goes on until the console input ends.
	 */
	public void AddEventManually() {
		while (true) {
			try {
				System.out
						.println("Send an event manually (simulated event)? (press Enter)");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						System.in));
				String data = br.readLine();
				// the console input has ended: no more manual events
				if (data == null)
					return;
				// Only an empty line opens the dialog; other console input is ignored. A cancelled
				// dialog returns null, and the resulting exception is caught so the loop goes on.
				if (data.length() == 0) {
					String newFormula = JOptionPane
							.showInputDialog(
									null,
									"New event or observation for the Monitor Service, eg. Happens(E1(O1,O2),-1).\n",
									"Happens(Event, -1).");
					if (newFormula.equalsIgnoreCase("ExitProgressionMode")) {
						if (ProgressionMode) {
							ToggleProgressionModeForXsec(0);
						}
					} else {
						// The text from the last comma onward is cut, so "Happens(E1(O1,O2),-1)."
						// becomes "Happens(E1(O1,O2)". RunLoop adds ",-1)." back.
						newFormula = newFormula.substring(0, newFormula
								.lastIndexOf(","));
						if (newFormula.startsWith("Happens(")) {
							RunLoop(newFormula);
						} else if (newFormula.startsWith("HoldsAt(")) {
							// assert directly to database
							AssertInitialStateOfFluent(newFormula);
						}
					}

				}
			} catch (Exception je) {
				System.out.println("Message: " + je.getMessage());
			}
		}
	}

	/**
	 * Main functionality of the Monitor Service. The method runs once every time a new event is received
	 * 
	 * @param event
	 *            new event/observation to check
	 */
	public synchronized void RunLoop(String event) {
		event = event.replace(" ", "");
		Vector eventArgs = getEventFluentArgs(event);
		// realTime is the last argument of the inner term of the event. It is later compared as
		// text with the third argument of ActiveAlert atoms, and RetractFactsOlderThan parses it
		// as an int.
		realTime = new String(eventArgs.elementAt(eventArgs.size() - 1)
				.toString());

		// Assert the observation at time "real" & progress at the end
		ui.AssertEventOrObservation(event + ",-1).");
		// Retract any AlertEvents lingering from previous iterations
		if (event.indexOf("TriggerAlert(") == -1)
			ui.AssertEventOrObservation("Happens(ResetAlert(NoActivity, all, 1), -1).");

		output = ui.getCurrentState();

		// Forward the ResetAlert events to the Event Manager
		for (int i = 0; i < output.size(); i++) {
			String newLine = new String();
			String newEvent = new String();
			String state;

			state = new String(output.get(i).toString());

			// Only lines ending in "\n" are examined. Text after the last newline of a state
			// element is ignored. The same holds for every line-splitting loop in this class.
			while (state.indexOf("\n") != -1) {
				newLine = state.substring(0, state.indexOf("\n"));
				state = state.substring(state.indexOf("\n") + 1);
				if (newLine.indexOf("Happens(ResetAlert(") != -1) {
					newEvent = newLine;
					// send message to the world
					sendMessage(newEvent.substring(2));
				}
			}
		}

		// progress
		ui.ProgressXTimepoints(1);

		// put system in deliberate phase
		ui.AssertEventOrObservation("Happens(ChangeSystemPhaseTo(Deliberate),-1).");
		// evaluate the state of the EC simulation after the last timepoint
		output = ui.getCurrentState();
		for (int i = 0; i < output.size(); i++) {
			String newLine = new String();
			String newEvent = new String();
			String state;
			String currentState = new String(output.get(i).toString());
			state = new String(currentState);

			// extract the already monitored PossActivities and the ones that end now
			PopulateActivityVectors(state);

			while (state.indexOf("\n") != -1) {
				newLine = state.substring(0, state.indexOf("\n"));
				state = state.substring(state.indexOf("\n") + 1);
				Vector args = getEventFluentArgs(newLine);

				// forward the alerts that are active at the current timepoint
				if (newLine.indexOf("HoldsAt(") > -1
						&& getEventFluentName(newLine).equalsIgnoreCase(
								"ActiveAlert")
						&& args.get(2).toString().equalsIgnoreCase(realTime)) {
					newEvent = newLine.substring(newLine.indexOf("(") + 1);
					newEvent = "Happens(Set" + newEvent + ".";
					sendMessage(newEvent);
				}

			} // end of while("\n" != -1)
			// assert new mental attitudes
			Vector UpdateActivityConf = new Vector();
			if (ConfMethodology.equalsIgnoreCase("WS")) {
				Vector AllPossAct = new Vector();
				AllPossAct.addAll(EndingPossAct);
				AllPossAct.addAll(ActivePossAct);
				UpdateActivityConf = WeightedSumFunction(AllPossAct, realTime);
			} else if (ConfMethodology.equalsIgnoreCase("BN")) {
				UpdateActivityConf = CalculateConfidence(ActivePossAct,
						EndingPossAct, realTime, currentState,
						RecActStartTimes, RecActEndTimes, event + ",-1).");
			} else if (ConfMethodology.equalsIgnoreCase("DS")) {
				// no confidence updates are produced for DS
			}
			// Update mental attitudes
			for (int j = 0; j < UpdateActivityConf.size(); j++) {
				// Execute: UpdateActivityConf(activity, timepoint, value)
				ui.AssertEventOrObservation(UpdateActivityConf.get(j)
						.toString());
			}
		}

		// progress
		ui.ProgressXTimepoints(1);

		// put system in act phase
		ui.AssertEventOrObservation("Happens(ChangeSystemPhaseTo(Act),-1).");

		// evaluate the state of the EC simulation after the last timepoint
		output = ui.getCurrentState();
		for (int i = 0; i < output.size(); i++) {
			String newLine = new String();
			String newEvent = new String();
			String state;

			state = new String(output.get(i).toString());

			while (state.indexOf("\n") != -1) {
				newLine = state.substring(0, state.indexOf("\n"));
				state = state.substring(state.indexOf("\n") + 1);
				// if the new atom indicates the start of a new recognized
				// activity
				if (newLine.startsWith("HoldsAt(RecActivityStartTime(")) {
					// first get the parameters and store it in the hashmap
					// "RecActStartTimes"
					Vector args = getEventFluentArgs(newLine);
					String actKey = new String(args.get(0).toString() + ","
							+ args.get(1)); // act name, act type
					if (!RecActStartTimes.containsKey(actKey))
						RecActStartTimes.put(actKey, new Vector());
					// Start and end times are keyed by "name,type". Each time is stored once per
					// key, and entries are never removed here.
					int startTime = Integer.parseInt(args.get(3).toString());
					if (!((Vector) RecActStartTimes.get(actKey))
							.contains(startTime))
						((Vector) RecActStartTimes.get(actKey)).add(startTime);
				}
				// if the new atom indicates the end time of a new recognized
				// activity
				else if (newLine.startsWith("HoldsAt(RecActivityEndTime(")) {
					// first get the parameters and store it in the hashmap
					// "RecActEndTimes"
					Vector args = getEventFluentArgs(newLine);
					String actKey = new String(args.get(0).toString() + ","
							+ args.get(1)); // act name, act type
					if (!RecActEndTimes.containsKey(actKey))
						RecActEndTimes.put(actKey, new Vector());
					int endTime = Integer.parseInt(args.get(3).toString());
					if (!((Vector) RecActEndTimes.get(actKey)).contains(endTime))
						((Vector) RecActEndTimes.get(actKey)).add(endTime);
				} else if (newLine.indexOf("Happens(Do_") > -1) {
					// send message to the world
					newEvent = newLine.substring(2);
					sendMessage(newEvent);
				}
				// for HoldsAt atoms do not assert them to database
			}
		}

		//progress
		ui.ProgressXTimepoints(1);
		//put the system in perceive mode
		ui.AssertEventOrObservation("Happens(ChangeSystemPhaseTo(Perceive),-1).");
	}

	/***
	 * Listen to incoming messages from the Event Manager
	 */
	public void receiveMessage() {
		try {
			// Set an asynchronous message listener
			EvMngIncoming.setMessageListener(this);
		} catch (JMSException e) {
			System.out.println("Message receive Error!");
			e.printStackTrace();
		}
	}

	/***
	 * Main function that receives incoming messages
	 */
	public void onMessage(Message msg) {
		try {
			TextMessage textmessage = (TextMessage) msg;
			String newEventOrFluent = textmessage.getText();
			System.out.println("===> Received message:" + newEventOrFluent);
			// A new event or observation is received
			if (newEventOrFluent.startsWith("Happens(")) {
				// run the event calculus loop
				if (!PRECOMPILATION_STATE)
					RunLoop(newEventOrFluent);
				else
					PendingEventsDuringInitialization.add(newEventOrFluent);
			}
			// A set fluent message is received
			else if (newEventOrFluent.startsWith("HoldsAt(")
					|| newEventOrFluent.startsWith("~HoldsAt(")) {
				newEventOrFluent = newEventOrFluent.replace(" ", "");
				// directly assert the state of the fluent as initial state
				// if system is in precompilation state
				if (PRECOMPILATION_STATE && !newEventOrFluent.startsWith("~")) {
					// assert directly to database
					AssertInitialStateOfFluent(newEventOrFluent);
				}
			}
			// These messages are sent by the user interface
			else if (newEventOrFluent.startsWith("ExitProgressionMode") && ProgressionMode) {
				ToggleProgressionModeForXsec(0);
			} else
				// message format not understood, ignore message
				System.out.println("Warning! Unknown message format. Ignoring message.");
		} catch (JMSException e) {
			System.out.println("Error in receiving incoming event!");
			e.printStackTrace();
		}
	}

	/***
	 * Close the JMS connection
	 */
	public void close() {
		try {
			connection.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Send a message to the Event Manager
	 * 
	 * @param msg
	 *            message
	 */
	public void sendMessage(String msg) {
		System.out.println("===> Sending message to EvMngService: " + msg);
		try {
			EvMngOutgoing.sendMessage(msg);
		} catch (Exception e) {
			System.out.println("Message cannot be sent!");
			e.printStackTrace();
		}
	}

	/***
	 * The Weighted Sum algorithm takes as input the list of all monitored activities
	 * and outputs Confidence Update messages
	 * 
	 * @param realTime
	 *            The current timepoint
	 * @return the UpdateActivityConf events
	 */
	public Vector WeightedSumFunction(Vector ListOfPossActivities,
			String realTime) {
		Hashtable rewards = new Hashtable();
		Vector DSOutput = new Vector();

		for (int j = 0; j < ListOfPossActivities.size(); j++) {
			Vector args = getEventFluentArgs(ListOfPossActivities.get(j)
					.toString());
			// Rows with "DS" as the third argument are skipped. PopulateActivityVectors rewrites
			// those with "-" as the id, which is not a number, so the parseInt below would fail on
			// them.
			if (!args.get(2).toString().equalsIgnoreCase("DS")) {
				String key = new String(args.get(0).toString() + ","
						+ args.get(1).toString());
				if (rewards.containsKey(key)) {
					// the actual value of this user should be incremented with
					// the new confidence value
					int[] values = (int[]) rewards.get(key);
					values[0] += Integer.parseInt(args.get(3).toString());
					values[1]++;
				} else {
					// initialize the key, with the passed reward
					int[] values = new int[2];
					values[0] = Integer.parseInt(args.get(3).toString());
					values[1] = 1;
					rewards.put(key, values);
				}
			}
		}
		// END OF LOOP FOR POSSIBLE ACTIVITIES
		// now for every value that its key is a different activity, produce the
		// UpdateConfidence output
		Enumeration listOfKeys = rewards.keys();
		while (listOfKeys.hasMoreElements()) {
			String key = listOfKeys.nextElement().toString();
			int[] finalValue = (int[]) rewards.get(key);

			String newActivityUpdate = new String("Happens(UpdateActivityConf("
					+ key + "," + realTime + "," + "DS,"
					+ CalculateReward(finalValue[0], finalValue[1])
					+ "),-1).");
			DSOutput.add(newActivityUpdate);
		}
		// END FOR CALCULATING REWARDS AND PRODUCING ACTIVITY UPDATES
		return DSOutput;
	}

	// helper function to add values of the hashtable with Confidence Updates
	public int CalculateReward(int sum, int amount) {
		// linear function with max 100
		return Math.round((5 - ((float) sum / amount)) * 25);
	}

	/***
	 * Look for concluded activities that ended more than timeInSec timepoints ago and repeat
	 * the search from the latest of them. Nothing is retracted yet.
	 * @param timeInSec 
	 * 		The age in timepoints
	 */
	public void RetractFactsOlderThan(int timeInSec) {
		boolean stop = false;
		int timepoint=0;
		// Example: with realTime 50 and timeInSec 10, the deadline is 40.
		int deadline = Integer.parseInt(realTime) - timeInSec;
		int flag = 0;
		output = ui.getCurrentState();
		for (int i = 0; i < output.size(); i++) {
			String newLine = new String();
			String state;

			state = new String(output.get(i).toString());
			// stop persists across state elements. The first end time past the deadline ends the
			// whole scan, not just the current element.
			while (!stop && state.indexOf("\n") != -1) {
				newLine = state.substring(0, state.indexOf("\n"));
				state = state.substring(state.indexOf("\n") + 1);
				// find the latest activity end time before the deadline
				if (newLine.startsWith("HoldsAt(RecActivityEndTime(")) {
					Vector args = getEventFluentArgs(newLine);
					int tmp = Integer.parseInt(args.get(3).toString());
					// flag starts at 0, so only end times above 0 are kept.
					if(tmp > deadline)
						stop = true;
					else if(tmp > flag){
						flag = tmp;
						// The timepoint is the outer argument, read between the last ',' and the
						// last ')'. The call recurses with it as the new age only when it is above
						// 0.
						timepoint = Integer.parseInt(newLine.substring(newLine.lastIndexOf(",") + 1, newLine.lastIndexOf(")")));
					}
				}
			}
		}
		if(timepoint>0)
			RetractFactsOlderThan(timepoint);
	}

	/***
	 * Extract from the current state a vector of all PossActivity elements currently in the
	 * monitoring process and a vector with PossActivity elements that end now
	 * 
	 * @param state
	 *            The current state of all fluents
	 */
	public void PopulateActivityVectors(String state) {
		Vector ActivitiesThatEndNow = new Vector();
		String newLine = new String();
		String newEvent = new String();

		// Both vectors are replaced on every call. RunLoop calls this once per state element, so
		// only the last element's activities are left for the confidence step.
		ActivePossAct = new Vector();
		EndingPossAct = new Vector();

		while (state.indexOf("\n") != -1) {
			newLine = state.substring(0, state.indexOf("\n"));
			state = state.substring(state.indexOf("\n") + 1);
			// if the atom indicates a possible actuator activity
			if (newLine.startsWith("HoldsAt(PossActivity(")) {
				// actuator, activity type, possible performer, Id
				Vector args = getEventFluentArgs(newLine);

				// if activity is the output of a DS component
				if (args.get(2).toString().equalsIgnoreCase("DS")) {
					// replace the Id argument with "-"
					newEvent = new String("HoldsAt(PossActivity("
							+ args.get(0).toString() + ","
							+ args.get(1).toString() + ",DS,-),0)");
					ActivePossAct.add(newEvent);
				} else {
					ActivePossAct.add(newLine);
				}
			} else if (newLine.startsWith("HoldsAt(PossActivityEndTime(")) {
				ActivitiesThatEndNow.add(newLine);
			}
		} // end of while("\n" != -1)
		// Fill the EndingPossAct vector
		for (int i = 0; i < ActivitiesThatEndNow.size(); i++) {
			Vector args = getEventFluentArgs(ActivitiesThatEndNow.get(i)
					.toString());
			for (int j = 0; j < ActivePossAct.size(); j++) {
				// actuator, activity type, possible performer, Id
				Vector argsPoss = getEventFluentArgs(ActivePossAct.get(j)
						.toString());
				// if actuator and activity of the argument (which is the name of the activity) is the same as the ongoing
				// moved activity to the EndingPossAct
				if (args.get(0).toString()
						.equalsIgnoreCase(argsPoss.get(0).toString())
						&& args.get(1).toString().equalsIgnoreCase(
								argsPoss.get(1).toString())) {
					// Every active entry whose actuator and activity match an ending fluent,
					// ignoring case, is moved. j is decremented so the element that shifts into
					// slot j after the removal is not skipped.
					EndingPossAct.add(ActivePossAct.get(j).toString());
					ActivePossAct.remove(j);
					j--;
				}
			}
		}

	}

	/***
	 * Utility function, return the name of an event/fluent from an event/fluent formula
	 * 
	 * @param event
	 * @return
	 */
	public String getEventFluentName(String event) {
		event = event.replace(" ", "");
		// remove everything before the first '('
		event = event.substring(event.indexOf("(") + 1);
		// then remove everything that appears after the second '('
		return event.substring(0, event.indexOf("("));
	}

	/***
	 * Utility function, return a Vector of all arguments in an event/fluent formula
	 * 
	 * @param event
	 * @return
	 */
	public Vector getEventFluentArgs(String event) {
		// The result holds only the arguments of the inner term; the outer term's last argument is
		// dropped. For example, "HoldsAt(PossActivity(A,B,DS,3),5)" gives [A, B, DS, 3], without
		// the 5. Spaces are removed first. Splitting stops at the first ')', so an argument that
		// contains its own parentheses is cut there.
		event = event.replace(" ", "");
		// remove everything before the first '('
		event = event.substring(event.indexOf("(") + 1);
		// then keep the text between the second '(' and the first ')'
		String args = new String(event.substring(event.indexOf("(") + 1, event
				.indexOf(")") + 1));
		Vector listOfArgs = new Vector();
		// The closing ')' kept from the substring marks the last argument. Once it is added, args
		// shrinks to ")" (length 1) and the loop ends.
		while (args.length() > 1) {
			int pos = args.indexOf(",");
			if (pos != -1) {
				listOfArgs.add(args.substring(0, pos));
				args = args.substring(pos + 1);
			} else {
				listOfArgs.add(args.substring(0, args.length() - 1));
				args = args.substring(args.indexOf(")"));
			}
		}
		return listOfArgs;
	}

	/***
	 * Enter or exit progression mode, local simulated monitoring that ends after a certain amount of time/timepoints
	 * @param timepoints
	 * 		The leap of timepoints
	 */
	public synchronized void ToggleProgressionModeForXsec(int timepoints) {
		if (!ProgressionMode) {
			// propagate to get system ready for progression mode
			// get the time bounds for the progression mode
			startProgressionTimepoint = ui.engManager.ECTime.getTimepoint();
			// The timepoint and rule serial number are saved before progressing, so on exit the
			// rules and facts added from this point on can be removed.
			numOfRulesBeforeProgressionMode = ui.engManager.rootEngine.ruleSerialNum-1;
			// Progress 1 timepoint
			ui.ProgressXTimepoints(1);
			System.out.println("----> Entering Progression Mode for "
					+ timepoints + " sec at timepoint "
					+ startProgressionTimepoint);
			ProgressionMode = true;
			sendMessage("EnterProgressionMode(" + timepoints + ")");
		}
		else
		{
			System.out.println("----> Exiting Progression Mode, returning to timepoint " + startProgressionTimepoint);
			ProgressionMode = false;
			try
			{
				//delete all recently imported jess rules (declaring new fluents & actions after this timepoint)
				Iterator itr = ui.engManager.rootEngine.engine.listDefrules();
				while(itr.hasNext())
				{
					String rule = new String(itr.next().toString());
					if(rule.indexOf("_")!=-1 && rule.indexOf("STATECONSTRT::")!=-1)
					{
						// The serial number is read between "::" and the first '_' of the rule
						// text. Only rules numbered above the saved count are removed, and the
						// serial counter is decremented once for each removed rule.
						int ruleNum = Integer.parseInt(rule.substring(rule.indexOf("::")+2, rule.indexOf("_")));
						if(ruleNum > numOfRulesBeforeProgressionMode)
						{
							ui.engManager.rootEngine.engine.removeDefrule(rule.substring(8));
							ui.engManager.rootEngine.ruleSerialNum-=1;
						}
					}
				}
			}
			catch(Exception je)
			{
				System.out.println("Error in removing Jess rules!");
				je.printStackTrace();
			}						
			//Retract the state of fluents and events that took place after the start of progression mode
			ui.RetructEngineAtTimepoint(startProgressionTimepoint);
			
		}
	}

	/***
	 * Using a XML file that contains Belief Network data, create the Belief Networks for activity recognition
	 * and activity composition
	 * 
	 */
	public void InitializeBNs(String XMLfile) {
		System.out.print("----> Configuring Belief Network Parameters....");
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new File(XMLfile));
			doc.getDocumentElement().normalize();
		
			NodeList listOfBNNodesInXML = doc.getElementsByTagName("beliefNetwork");

			for (int i = 0; i < listOfBNNodesInXML.getLength(); i++) {
				Node BNnode = listOfBNNodesInXML.item(i);
				Element xmlBNElement = (Element) BNnode;
				// Each beliefNetwork element needs BNtype, actuator and activity children. A
				// missing one throws, and the Throwable handler below stops parsing the rest of
				// the file.
				String typeOfBN = new String(xmlBNElement.getElementsByTagName(
						"BNtype").item(0).getTextContent());
				String actuatorOfBN = new String(xmlBNElement
						.getElementsByTagName("actuator").item(0)
						.getTextContent());
				String activityOfBN = new String(xmlBNElement
						.getElementsByTagName("activity").item(0)
						.getTextContent());
				BNetwork newBN = new BNetwork(xmlBNElement);

				// Store the Belief Network to the hashtable
				if (typeOfBN.equalsIgnoreCase("activity_recognition"))
					CollectionOfRecognitionBNs.put(actuatorOfBN + ","
							+ activityOfBN, newBN);
				else if (typeOfBN.equalsIgnoreCase("activity_composition"))
					CollectionOfCompositionBNs.put(actuatorOfBN + ","
							+ activityOfBN, newBN);
			}
		} catch (SAXParseException err) {
			System.out.println("** Parsing error" + ", line "
					+ err.getLineNumber() + ", uri " + err.getSystemId());
			System.out.println(" " + err.getMessage());
		} catch (SAXException e) {
			Exception x = e.getException();
			((x == null) ? e : x).printStackTrace();
		}

		catch (Throwable t) {
			t.printStackTrace();
		}

		// This is printed even after an error above.
		System.out.println("OK");
	}

	/***
	 * Main Belief Network calculation function
	 * 
	 * @param ActivePA
	 *            All ongoing activities (actions currently performed/observed by actuators)
	 * @param EndingPA
	 *            All activities that recently ended
	 * @param realTime
	 *            The current timepoint
	 * @param currentState
	 *            The current ec state
	 * @param RAStartT
	 *            All starttimes of recognized activities
	 * @param RAEndT
	 *            All endtimes of recognized activities
	 * @param occurredEvent
	 * 		The event received from the "OnMessage" listener
	 * @return A Vector containing: a) all Confidence Value Updates for ongoing activities (ActivePA) b) all
	 *         Confidence Value Updates for ending activities (EndingPA)
	 */
	public Vector CalculateConfidence(Vector ActivePA, Vector EndingPA,
			String realTime, String currentState, Hashtable RAStartT,
			Hashtable RAEndT, String occurredEvent) {
		// The realTime parameter shadows the field. PrintActivityCompositionProbabilities reads
		// the field instead, and the two are equal only when this is called from RunLoop.
		Vector DSOutput = new Vector();
		// ////////////////////////////////////
		// First check the EndingActivities
		// ////////////////////////////////////
		// Collect the distinct "actuator,activity" keys
		Set keys = new HashSet();
		for (int i = 0; i < EndingPA.size(); i++) {
			String line = new String(EndingPA.elementAt(i).toString());
			// The key is the text after "PossActivity(" (13 characters) up to the first comma,
			// followed by the next argument. For example,
			// "HoldsAt(PossActivity(Robot,Clean,DS,-),0)" gives "Robot,Clean".
			String whichactuator = new String(line.substring(line
					.indexOf("PossActivity(") + 13, line.indexOf(",")));
			line = line.substring(line.indexOf(",") + 1);
			String whichactuatortype = new String(line.substring(0, line
					.indexOf(",")));
			keys.add(whichactuator + "," + whichactuatortype);
		}
		// Now iterate through this set and call the "CalculateProbability"
		// belief network functions for every activity
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = new String(iterator.next().toString());
			String newActivityUpdate = new String(
					"Happens(UpdateActivityConf(" + key + "," + realTime + ","
							+ "DS,");
			// if there is a pointer to a belief network for this activity
			if (CollectionOfRecognitionBNs.containsKey(key)) {
				int confidenceValue = ((BNetwork) CollectionOfRecognitionBNs
						.get(key)).calculateActivityProbability(realTime,
						currentState, RAStartT, RAEndT, occurredEvent);
				newActivityUpdate = newActivityUpdate.concat(confidenceValue
						+ "");
				// reset the hashmap that counts the frequency of events
				((BNetwork) CollectionOfRecognitionBNs.get(key)).eventFrequency = new HashMap();
				// A recognition confidence of 80 or more marks the activity as just ended at
				// realTime. The value is added to the caller's table (RecActEndTimes when called
				// from RunLoop) without the duplicate check RunLoop uses.
				if (confidenceValue >= 80) {
					// this activity has just ended
					if (!RAEndT.containsKey(key))
						RAEndT.put(key, new Vector());
					((Vector) RAEndT.get(key)).add(Integer
							.parseInt(realTime));
				}
			} else {
				// the collection of recognition belief networks does not
				// contain the activity (think of a new non-declared activity)
				newActivityUpdate = newActivityUpdate.concat("0");
			}
			newActivityUpdate = newActivityUpdate.concat("),-1).");
			System.out
					.println("Probabilistic Estimation component sends: "
							+ newActivityUpdate);
			DSOutput.add(newActivityUpdate);
		} // end of while(iter.hasNext())
		
		//produce a list of the current action probabilities and send them to the ec engine as expected action facts
		PrintActivityCompositionProbabilities(keys, currentState, RAStartT,
				RAEndT, occurredEvent, true);		
		
		// ////////////////////////////////////
		// Then check the ActivePossibleActivities
		// ////////////////////////////////////
		// Collect the distinct "actuator,activity" keys
		keys = new HashSet();
		for (int i = 0; i < ActivePA.size(); i++) {
			String line = new String(ActivePA.elementAt(i).toString());
			String whichactuator = new String(line.substring(line
					.indexOf("PossActivity(") + 13, line.indexOf(",")));
			line = line.substring(line.indexOf(",") + 1);
			String whichactuatortype = new String(line.substring(0, line
					.indexOf(",")));
			keys.add(whichactuator + "," + whichactuatortype);
		}
		// Now iterate through this set and call the "CalculateProbability"
		// belief network functions for every activity
		iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = new String(iterator.next().toString());
			String newActivityUpdate = new String(
					"Happens(UpdateActivityConf(" + key + "," + realTime + ","
							+ "DS,");
			// if there is a pointer to a belief network for this activity
			if (CollectionOfRecognitionBNs.containsKey(key)) {
				newActivityUpdate = newActivityUpdate
						.concat(((BNetwork) CollectionOfRecognitionBNs.get(key))
								.calculateActivityProbability(realTime,
										currentState, RAStartT, RAEndT,
										occurredEvent)
								+ "");
			} else {
				// the collection of recognition belief networks does not
				// contain the activity (think of a new non-declared activity)
				newActivityUpdate = newActivityUpdate.concat("0");
			}
			newActivityUpdate = newActivityUpdate.concat("),-1).");
			System.out
					.println("Probabilistic Estimation component sends: "
							+ newActivityUpdate);
			DSOutput.add(newActivityUpdate);
		} // end of while(iter.hasNext())
		
		//produce a list of the current action probabilities and send them to the ec engine as expected action facts
		PrintActivityCompositionProbabilities(keys, currentState, RAStartT,
				RAEndT, occurredEvent, false);
		return DSOutput;
	}

	/***
	 * Assert the actions whose probability surpasses the threshold as expected actions to the Event Calculus Engine
	 * 
	 * @param keys
	 * 		A set containing all activity kinds
	 * @param currentState
	 * 		The current state of fluents
	 * @param RAStartT
	 * 		recognized activity start times
	 * @param RAEndT
	 * 		recognized activity end times
	 * @param occurredEvent
	 * 		the event/observation occuring at that point in time
	 * @param EraseListOfPerformedActions
	 * 		erase or not the observed actions
	 */
	public void PrintActivityCompositionProbabilities(Set keys, String currentState,
			Hashtable RAStartT, Hashtable RAEndT, String occurredEvent, boolean EraseListOfPerformedActions)
	{
		actionProbabilities = new String();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = new String(iterator.next().toString());
			
			// if there is a pointer to a belief network for this activity
			if (CollectionOfCompositionBNs.containsKey(key)) {
				((BNetwork) CollectionOfCompositionBNs.get(key))
						.calculateActivityProbability(realTime,
								currentState, RAStartT, RAEndT,
								occurredEvent);
				//delete the list
				if(EraseListOfPerformedActions)
					((BNetwork) CollectionOfCompositionBNs.get(key)).ResetListOfActionsToMonitor();
				// actionProbabilities accumulates over all keys of this call. It is reset at the
				// start of each call, so getActionProbabilities returns the text from the most
				// recent call, which in CalculateConfidence is the one for the active keys.
				// only this network's actions, so those of earlier keys are not asserted again
				String expectedActions = new String(((BNetwork) CollectionOfCompositionBNs
						.get(key)).getActionProbabilities());
				actionProbabilities = actionProbabilities.concat(expectedActions);
				String newLine = new String();
				while (expectedActions.indexOf("\n") != -1) {
					newLine = expectedActions.substring(0, expectedActions
							.indexOf("\n"));
					expectedActions = expectedActions
							.substring(expectedActions.indexOf("\n") + 1);
					//for every expected action that has a probability above THRESHOLD_ABOVE_WHICH_ACTIONS_ARE_EXPECTED
					if(Integer.parseInt(newLine.substring(newLine.indexOf("=")+1, newLine.lastIndexOf(".")))>THRESHOLD_ABOVE_WHICH_ACTIONS_ARE_EXPECTED)
					{
						String actionID = new String(newLine.substring(newLine.indexOf("(")+1, newLine.indexOf("|")));
						ui.AssertEventOrObservation("Happens(ExpectedAction(DS,"+actionID+"),-1).");
					}
				}
			} // end of if the activity is contained in the belief networks
			// for action composition...
		} // end of while loop which iterates through all the activity types
		// that may be performed by the actuators
	}
	
	/**
	 * Returns null until PrintActivityCompositionProbabilities has run once.
	 */
	public String getActionProbabilities(){
		return actionProbabilities;
	}
}
