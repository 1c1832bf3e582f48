/*
 * Drives the reasoner's Swing window through its buttons and menus, then checks what each action
 * leaves behind: editor text, saved files, which buttons are enabled, the per-model output,
 * printed text and facts in the Jess engine. Each test gets its own window, which close() disposes
 * afterwards, and writes its files only into a JUnit temporary folder. Answers to file choosers
 * and option panes are set up before the press that opens the dialog, so in each test the answer
 * calls must come ahead of the action they serve.
 */
package ObvoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jess.ValueVector;

/** The jobs of the EC Axioms and Jess Rules tabs and of the menus. */
public class UIFrameTest {
	/**
	 * Expected last block of the sample domain's output at timepoint 3; tests match it against the
	 * end of the output after Gui.sorted, so the order in which the two facts were derived does
	 * not affect the check.
	 */
	static final String SAMPLE_T3 = "---- t = 3 ----\nHoldsAt(F1(O1,O2),3)\nHoldsAt(F1(O2,O1),3)\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new test instance for every test method, so each test starts with a window of
	 * its own.
	 */
	final Gui g = new Gui();

	@After
	public void close() {
		// Disposing the window after every test keeps windows and their state from piling up
		// across tests.
		g.ui.dispose();
	}

	@Test
	public void loadEcFileByButtonAndMenu() throws Exception {
		// The file answer is given before the press because the chooser opens during it; the
		// second file then checks that the menu item loads the same way as the button.
		Gui.answerFile(Gui.write(tmp.newFile("a.ec"), "sort: object(A)."));
		g.press("Load EC File");
		assertEquals("sort: object(A).", g.ecText().getText());
		assertTrue(g.enabled("Parse Domain"));
		Gui.answerFile(Gui.write(tmp.newFile("b.ec"), "sort: object(B)."));
		g.press("File", "Open EC File...");
		assertEquals("sort: object(B).", g.ecText().getText());
	}

	@Test
	public void saveEcFileByButtonAndMenu() throws Exception {
		g.ecText().setText("sort: object(A).");
		File a = tmp.newFile("a.ec");
		Gui.answerFile(a);
		// Tab index 0 is the EC Axioms tab, whose Save File button is pressed here; the Jess tab's
		// button is index 1 further down.
		g.pressInTab(0, "Save File");
		assertEquals("sort: object(A).", Gui.read(a));
		g.ecText().setText("sort: object(B).");
		File b = tmp.newFile("b.ec");
		Gui.answerFile(b);
		g.press("File", "Save File", "Save EC File...");
		assertEquals("sort: object(B).", Gui.read(b));
	}

	@Test
	public void parseDomainFollowsThePromptAnswer() throws Exception {
		String domain = "sort: door(HallBedroom,HallBathroom,HallToilet).\nfluent: DoorClosed(door).\nevent: Push(door).\n"
				+ "HoldsAt(DoorClosed(?d),?t) => Initiates(Push(?d),DoorClosed(?d),?t).\nNonsense(x).\n"
				+ "batch: <Lissi2013/deliverable/LISSIvanKasteren/initial state.ec>.\n";
		// One domain is parsed three times with different prompt answers: cancel produces no rules
		// and leaves Run disabled, NO produces rules without DECKT, and YES produces DECKT rules
		// and switches the root engine to DECKT.
		g.parse(domain, JOptionPane.CANCEL_OPTION);
		assertEquals("", g.ui.JessjTextArea.getText());
		assertFalse(g.enabled("Run"));

		g.parse(domain, JOptionPane.NO_OPTION);
		String rules = g.ui.JessjTextArea.getText();
		assertTrue(rules.contains("(defrule EFFECTAXIOMS::"));
		assertFalse(rules.contains("DECKT"));
		// The unparsable line Nonsense(x) still yields rules, with a warning comment in the Jess
		// text rather than a failed parse.
		assertTrue(rules.contains("; Warning! Formula Nonsense(x) is unrecognizable"));
		assertTrue(rules.contains("_HoldsAt_posDoorClosed_HallToilet_0"));
		assertTrue(g.enabled("Run"));

		// Reset empties the Jess area, so the DECKT check below can only be met by rules from the
		// YES parse.
		g.press("Reset");
		g.parse(domain, JOptionPane.YES_OPTION);
		assertTrue(g.ui.JessjTextArea.getText().contains("(defrule EFFECTAXIOMS::DECKT"));
		assertTrue(g.manager.getRootEngine().useDECKT);
	}

	@Test
	public void resetStartsAfresh() throws Exception {
		g.parse(ReasoningTest.RELEASE, JOptionPane.NO_OPTION);
		g.run(2);
		g.press("Reset");
		assertEquals("", g.ui.JessjTextArea.getText());
		assertEquals("", g.ui.OutputjTextArea.getText());
		assertEquals(1, g.manager.poolOfEngines.size());
		assertEquals("", g.output("Model 1"));
		assertEquals(0, g.manager.ECTime.getEndtimepoint());
		assertFalse(g.enabled("Run"));
		assertTrue(g.enabled("Parse Domain"));
		// After Reset the first child of the tree's root has no children left, so no model from
		// the earlier run remains in the tree.
		assertEquals(0, ((javax.swing.tree.DefaultMutableTreeNode) ((javax.swing.tree.DefaultMutableTreeNode) Gui
				.find(g.ui.getContentPane(), javax.swing.JTree.class, x -> true).getModel().getRoot()).getChildAt(0)).getChildCount());
	}

	@Test
	public void jessFileRoundTripGivesTheSameModel() throws Exception {
		g.typeIntoEditor();
		Gui.answerPane(JOptionPane.NO_OPTION, null);
		g.press("Parse Domain");
		File clp = tmp.newFile("sample.clp");
		Gui.answerFile(clp);
		// Saves the generated rules from the Jess tab so that, after Reset, they can be reopened
		// and parsed without the EC editor.
		g.pressInTab(1, "Save File");
		g.press("Reset");
		Gui.answerFile(clp);
		g.press("File", "Open Jess File...");
		assertTrue(g.ui.JessjTextArea.getText().contains("(defrule STATECONSTRT::"));
		g.press("Parse current Jess file");
		assertTrue(g.enabled("Run"));
		g.run(3);
		// Running three timepoints from the reloaded rules must end in the same state as the
		// sample domain itself, which shows the saved rules lose nothing.
		assertTrue(Gui.sorted(g.output("Model 1")).endsWith(SAMPLE_T3));
	}

	@Test
	public void loadJessByButtonSaveByMenu() throws Exception {
		Gui.answerFile(Gui.write(tmp.newFile("a.clp"), "(defmodule X)"));
		g.press("Load Jess clp File");
		assertEquals("(defmodule X)", g.ui.JessjTextArea.getText());
		assertTrue(g.enabled("Parse current Jess file"));
		File b = tmp.newFile("b.clp");
		Gui.answerFile(b);
		g.press("File", "Save File", "Save Jess File...");
		assertEquals("(defmodule X)", Gui.read(b));
	}

	@Test
	public void flushDropsFactsOlderThanTwoTimepoints() throws Exception {
		g.parse(ReasoningTest.SAMPLE, JOptionPane.NO_OPTION);
		g.run(4);
		g.press("Flush");
		jess.Rete engine = g.manager.getRootEngine().engine;
		// After four timepoints, Flush removes the HoldsAt facts at timepoint 2 while those at 3
		// remain.
		assertFalse(engine.runQueryStar("MAIN::find-EC-facts", new ValueVector().add("HoldsAt").add(2)).next());
		assertTrue(engine.runQueryStar("MAIN::find-EC-facts", new ValueVector().add("HoldsAt").add(3)).next());
		// under destructive update the current state, parked at -1, stays
		g.press("Reset");
		g.press("Options", "Destructive Update");
		g.parse("sort: lamp(L1).\nfluent: On(lamp).\nevent: SwitchOn(lamp).\nInitiates(SwitchOn(?l),On(?l),?t).\n"
				+ "Happens(SwitchOn(L1),0).\n", JOptionPane.NO_OPTION);
		g.run(3);
		g.press("Flush");
		// One more step after Flush must still derive On(L1) at timepoint 4, which proves the
		// state kept under destructive update survives the flush.
		g.run(1);
		assertTrue(g.output("Model 1").endsWith("---- t = 4 ----\nHoldsAt(On(L1),4)\n"));
	}

	@Test
	public void kbSnapshotPrintsEveryEngine() throws Exception {
		g.parse(ReasoningTest.SAMPLE, JOptionPane.NO_OPTION);
		g.run(1);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured in a buffer and restored in finally, so a failing press cannot leave
		// later tests writing into it; the first toggle prints the KB, the second turns printing
		// off.
		System.setOut(new PrintStream(printed, true));
		try {
			g.press("Options", "Enable/Disable KB snapshot");
			g.press("Options", "Enable/Disable KB snapshot");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("KB of Model 1"));
		assertTrue(printed.toString().contains("(MAIN::fluent (name F1) (arg O2 O1))"));
		assertTrue(printed.toString().contains("Printing Jess facts has been disabled"));
	}

	@Test
	public void uiInfoOffKeepsDerivationsOutOfTheOutput() throws Exception {
		g.parse(ReasoningTest.SAMPLE, JOptionPane.NO_OPTION);
		// With UI Info off, two runs add nothing to the model output; turning it back on lets the
		// next run's facts appear again.
		g.press("Options", "Enable/Disable UI Info");
		g.run(2);
		assertEquals("", g.output("Model 1"));
		g.press("Options", "Enable/Disable UI Info");
		g.run(1);
		assertTrue(g.output("Model 1").contains("HoldsAt(F1(O1,O2),3)"));
	}

	@Test
	public void destructiveUpdateConvertsTheKbAndKeepsTheState() throws Exception {
		g.parse(ReasoningTest.SAMPLE, JOptionPane.NO_OPTION);
		g.run(2);
		g.press("Options", "Destructive Update");
		g.run(1);
		// Switching to destructive update after timepoint 2 must not lose state: the next run
		// still shows the t = 2 facts followed by those at t = 3.
		assertTrue(Gui.sorted(g.output("Model 1")).endsWith("HoldsAt(F1(O2,O1),2)\n" + SAMPLE_T3));
		// Switching back converts the KB again, and reasoning carries on to timepoint 4 with both
		// fluents.
		g.press("Options", "Destructive Update");
		g.run(1);
		assertTrue(Gui.sorted(g.output("Model 1")).endsWith("---- t = 4 ----\nHoldsAt(F1(O1,O2),4)\nHoldsAt(F1(O2,O1),4)\n"));
	}

	@Test
	public void destructiveUpdateIsSwitchedOffByPastTimepoints() throws Exception {
		g.press("Options", "Destructive Update");
		// The Destructive Update checkbox is taken as the first JCheckBoxMenuItem found in menu
		// index 1.
		JCheckBoxMenuItem item = Gui.find(g.ui.getJMenuBar().getMenu(1), JCheckBoxMenuItem.class, x -> true);
		assertTrue(item.isSelected());
		g.ecText().setText("sort: object(O1,O2).\nfluent: F1(object,object).\nevent: E1(object).\n"
				+ "HoldsAt(F1(?o1,?o2),?t1) ^ {?t1 = (?t - 1)} => Initiates(E1(?o2),F1(?o2,?o1),?t).");
		g.typeIntoEditor();
		Gui.answerPane(JOptionPane.NO_OPTION, null);
		// Two pane answers are queued in order: NO for the parse prompt, then OK for the warning
		// dialog, whose title is captured for the assertion.
		java.util.concurrent.atomic.AtomicReference<String> warning = Gui.answerPane(JOptionPane.OK_OPTION, null);
		g.press("Parse Domain");
		assertEquals("Destructive KB Update", warning.get());
		// A domain that refers to ?t - 1 needs past timepoints, so parsing it clears the checkbox
		// and disables it.
		assertFalse(item.isSelected());
		assertFalse(item.isEnabled());
	}

	@Test
	public void helpDialogsOpen() throws Exception {
		// Each pair holds a Help menu item and the title its dialog is expected to have.
		String[][] items = { { "Interface...", "UI Features" }, { "Tips and Tricks...", "Syntactical Guidelines" },
				{ "About EC Jess Reasoner", "About DEC-Jess Reasoner" } };
		for (String[] item : items) {
			java.util.concurrent.atomic.AtomicReference<String> title = Gui.answerPane(JOptionPane.OK_OPTION, null);
			g.press("Help", item[0]);
			assertEquals(item[1], title.get());
		}
	}

	@Test
	public void exitAndClosingEndTheProgram() throws Exception {
		// This security manager turns any System.exit call into a SecurityException that carries
		// the status; it overrides checkPermission to allow everything else, so that installing it
		// does not break the rest of the test.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			assertEquals("exit 0", exitMessage(() -> g.press("File", "Exit")));
			// Both the menu's Exit item and a WINDOW_CLOSING event sent on the event thread must
			// exit with status 0.
			assertEquals("exit 0", exitMessage(
					() -> Gui.onEdt(() -> g.ui.dispatchEvent(new WindowEvent(g.ui, WindowEvent.WINDOW_CLOSING)))));
		} finally {
			// Removing the security manager in finally keeps exit blocking from reaching later
			// tests.
			System.setSecurityManager(null);
		}
	}

	interface Action {
		void run() throws Exception;
	}

	private static String exitMessage(Action a) throws Exception {
		try {
			a.run();
		} catch (InvocationTargetException e) {
			// The SecurityException arrives wrapped in an InvocationTargetException, so its cause
			// holds the "exit N" text.
			return e.getCause().getMessage();
		}
		// An action that returns normally gives "no exit", so the assertion fails with a readable
		// message instead of passing silently.
		return "no exit";
	}
}
