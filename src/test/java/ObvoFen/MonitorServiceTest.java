/*
 * Exercises MonitorService against the JMS peer. Each test starts the service with the method name
 * "WS" or "BN" on the same domain and then feeds it events through RunLoop, the topic or the
 * console. It checks the messages the event manager received and the text of the root model, Model
 * 1. Gui.waitFor returns on timeout without failing, so the assertions after each wait are what
 * fail a slow or wrong run.
 */
package ObvoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.swing.JOptionPane;

import org.junit.Test;

import jess.ValueVector;

/** The monitoring service as ReasonerMain joins it. */
public class MonitorServiceTest extends JmsPeer {
	@Test
	public void initialStateComesFromTheEventManager() throws Exception {
		// The service queries the three door sensors in turn. Only the HallToilet query gets a
		// reply, so the initial-state file is rewritten to hold just that fluent, and the root
		// model shows it at t = 0.
		eventManager = m -> m.equals("QueryState(DoorSensors:DoorClosed(HallToilet))") ? "HoldsAt(DoorClosed(HallToilet))" : null;
		start("WS");
		assertEquals("[QueryState(DoorSensors:DoorClosed(HallBedroom)), QueryState(DoorSensors:DoorClosed(HallBathroom)), "
				+ "QueryState(DoorSensors:DoorClosed(HallToilet))]", sent.toString());
		assertEquals("HoldsAt(DoorClosed(HallToilet)),0).\n", Gui.read(INITIAL_STATE));
		assertTrue(root().contains("---- t = 0 ----\nHoldsAt(DoorClosed(HallToilet),0)\n---- t = 1 ----"));
	}

	@Test
	public void incomingMessagesAreQueuedRunOrIgnored() throws Exception {
		// The reply to the last sensor query is an event rather than a state, and it is run as the
		// first event at timepoint 0.
		eventManager = m -> m.endsWith("HallToilet))") ? "Happens(DoorOpens(Ned,HallBathroom,100))" : null;
		start("WS");
		assertTrue(root().contains("> Happens(DoorOpens(Ned,HallBathroom,100),0)"));
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// Captures printed text, flushing on each println, so the warning for an unreadable
		// message can be checked. The finally block puts System.out back even if a wait throws.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			// The unreadable message must be skipped, while the Happens message after it is still
			// run at timepoint 4 and leads the service to publish a ResetAlert at 4.
			send("Hello");
			send("Happens(DoorOpens(Ned,HallToilet,636))");
			Gui.waitFor(() -> root().contains("ChangeSystemPhaseTo(Perceive),7)"), 20000);
			Gui.waitFor(() -> sent.contains("Happens(ResetAlert(NoActivity,all,1),4)"), 20000);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Warning! Unknown message format. Ignoring message."));
		assertTrue(root().contains("> Happens(DoorOpens(Ned,HallToilet,636),4)"));
		assertTrue(sent.contains("Happens(ResetAlert(NoActivity,all,1),4)"));
	}

	@Test
	public void monitoringLoopSendsAlertsActionsAndConfidence() throws Exception {
		start("WS");
		// The event text is handed over up to the event's own closing parenthesis. It runs at 1,
		// and the service publishes a ResetAlert at 1 and asserts a confidence of 100 at 2.
		ms.RunLoop("Happens(DoorOpens(Ned,HallBathroom, 100)");
		Gui.waitFor(() -> sent.contains("Happens(ResetAlert(NoActivity,all,1),1)"), 5000);
		assertTrue(sent.contains("Happens(ResetAlert(NoActivity,all,1),1)"));
		assertTrue(root().contains("> Happens(UpdateActivityConf(Ned,TakeShower,100,DS,100),2)"));
		// The alert trigger is published as SetActiveAlert at 5, with a trailing period, and is
		// followed by the caregiver notification at 6.
		ms.RunLoop("Happens(TriggerAlert(NoActivity,240,340)");
		Gui.waitFor(() -> sent.contains("Happens(Do_NotifyCaregiver(NoActivity),6)"), 5000);
		assertTrue(sent.contains("Happens(SetActiveAlert(NoActivity,240,340),5)."));
		assertTrue(sent.contains("Happens(Do_NotifyCaregiver(NoActivity),6)"));
		// The toilet door ends the shower started at 100. Start and end times are kept per person
		// and activity, the alert holds at 7 but not at 8, and the run ends with the phase change
		// at 10.
		ms.RunLoop("Happens(DoorOpens(Ned,HallToilet,636)");
		assertEquals("{Ned,TakeShower=[100]}", ms.RecActStartTimes.toString());
		assertEquals("{Ned,TakeShower=[636]}", ms.RecActEndTimes.toString());
		assertTrue(root().contains("HoldsAt(ActiveAlert(NoActivity,240,340),7)"));
		assertFalse(root().contains("HoldsAt(ActiveAlert(NoActivity,240,340),8)"));
		assertTrue(root().endsWith("> Happens(ChangeSystemPhaseTo(Perceive),10)\n"));
	}

	@Test
	public void beliefNetworksGiveConfidenceAndExpectedActions() throws Exception {
		// With "BN" the confidences come from the belief networks instead: 83 after the bathroom
		// door and 95 after the toilet door, together with an expected action.
		start("BN");
		ms.RunLoop("Happens(DoorOpens(Ned,HallBathroom,100)");
		assertTrue(root().contains("> Happens(UpdateActivityConf(Ned,TakeShower,100,DS,83),2)"));
		assertTrue(root().contains("> Happens(ExpectedAction(DS,TurnOnShower),2)"));
		ms.RunLoop("Happens(DoorOpens(Ned,HallToilet,636)");
		assertTrue(root().contains("> Happens(UpdateActivityConf(Ned,TakeShower,636,DS,95),5)"));
		assertEquals("{Ned,TakeShower=[636]}", ms.RecActEndTimes.toString());
		// each composition network's expected actions are asserted once
		java.util.Set<String> keys = new java.util.LinkedHashSet<String>(java.util.Arrays.asList("K1", "K2"));
		for (String key : keys)
			ms.CollectionOfCompositionBNs.put(key, new BNetwork(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.File(RulesTest.BN + "TakeShowerBNComposition.xml")).getDocumentElement()));
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			ms.PrintActivityCompositionProbabilities(keys, "", new java.util.Hashtable(), new java.util.Hashtable(), "Happens(DoorOpens(Ned,HallBathroom,700),-1).", false);
		} finally {
			System.setOut(out);
		}
		// Splitting on the marker gives one more piece than there are matches. A result of 3
		// therefore means exactly two asserts, one for each key, even though both keys map to the
		// same network.
		assertEquals(3, printed.toString().split("Asserting: Happens\\(ExpectedAction\\(DS,TurnOnShower\\)").length);
	}

	@Test
	public void progressionModeIsEnteredAndLeft() throws Exception {
		start("WS");
		// The rule count taken after this first event is the baseline that leaving progression
		// mode must restore.
		ms.RunLoop("Happens(DoorOpens(Ned,HallBedroom,0)");
		int rules = rules();
		// Entering the mode for 30 seconds is announced to the event manager and lets later events
		// add rules. The peer's ExitProgressionMode must then retract to timepoint 4, remove those
		// rules, and leave no HoldsAt fact at 5 in the root engine.
		ms.ToggleProgressionModeForXsec(30);
		assertTrue(ms.ProgressionMode);
		Gui.waitFor(() -> sent.contains("EnterProgressionMode(30)"), 5000);
		assertTrue(sent.contains("EnterProgressionMode(30)"));
		ms.RunLoop("Happens(DoorOpens(Ned,HallBathroom,100)");
		assertTrue(rules() > rules);
		send("ExitProgressionMode");
		Gui.waitFor(() -> root().contains("---- Retracting to timepoint 4 ----"), 10000);
		assertFalse(ms.ProgressionMode);
		assertEquals(rules, rules());
		assertEquals(4, g.manager.ECTime.getTimepoint());
		assertFalse(g.manager.rootEngine.engine.runQueryStar("MAIN::find-EC-facts", new ValueVector().add("HoldsAt").add(5)).next());
		assertTrue(root().contains("---- Retracting to timepoint 4 ----"));
	}

	@Test
	public void consoleEventsRunTheLoopOrSetTheInitialState() throws Exception {
		start("WS");
		Gui.Console console = new Gui.Console();
		java.io.InputStream in = System.in;
		System.setIn(console);
		try {
			Thread loop = new Thread(ms::AddEventManually);
			loop.setDaemon(true);
			loop.start();
			Gui.answerPane(JOptionPane.OK_OPTION, "Happens(DoorOpens(Ned,HallBathroom,700),-1).");
			console.type("");
			Gui.waitFor(() -> sent.contains("Happens(ResetAlert(NoActivity,all,1),1)"), 20000);
			Gui.waitFor(() -> root().contains("ChangeSystemPhaseTo(Perceive),4)"), 20000);
			// A HoldsAt text with timepoint -1 rewrites the initial-state file with timepoint 0.
			// The file is polled because the write happens on the loop thread.
			Gui.answerPane(JOptionPane.OK_OPTION, "HoldsAt(DoorClosed(HallToilet),-1).");
			console.type("");
			Gui.waitFor(() -> !initialState.equals(read()), 10000);
			assertEquals("HoldsAt(DoorClosed(HallToilet),0).\n", read());
			ms.ToggleProgressionModeForXsec(10);
			// Typed at the console, ExitProgressionMode leaves the mode just as the JMS message
			// does, and the clock ends at timepoint 4.
			Gui.answerPane(JOptionPane.OK_OPTION, "ExitProgressionMode");
			console.type("");
			Gui.waitFor(() -> !ms.ProgressionMode, 10000);
			assertFalse(ms.ProgressionMode);
			assertEquals(4, g.manager.ECTime.getTimepoint());
		} finally {
			System.setIn(in);
		}
	}

	int rules() {
		int n = 0;
		// The loop header advances the iterator, so the body only counts.
		for (Iterator<?> it = g.manager.rootEngine.engine.listDefrules(); it.hasNext(); it.next())
			n++;
		return n;
	}

	/**
	 * Any failure to read gives an empty string, so a polling waitFor keeps trying instead of
	 * throwing.
	 */
	private static String read() {
		try {
			return Gui.read(INITIAL_STATE);
		} catch (Exception e) {
			return "";
		}
	}
}
