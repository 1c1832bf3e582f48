/*
 * Drives UIFrame through Gui without JMS. Each test writes Event Calculus text into the editor,
 * parses it while answering the DECKT prompt, and runs a number of timepoints. It then compares
 * the text the manager keeps for a model in its output pool. The samples cover initiating,
 * terminating and releasing effects, and state constraints and sense data that drop models. They
 * also cover events added later, showing only changes, the formula kinds the parser turns into
 * Jess rules, and DECKT knowledge clauses. Lines within one timepoint are compared after sorting,
 * since their order is not fixed.
 */
package ObvoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the Output tab, the formula kinds the parser knows, and the DECKT option. */
public class ReasoningTest {
	/**
	 * F1(O2,O1) holds at 0, and with ?o1 = O2 and ?o2 = O1 the effect axiom lets E1(O1) at 1
	 * initiate F1(O1,O2). Both F1 facts therefore hold from 2 on.
	 */
	static final String SAMPLE = "sort: object(O1,O2).\nfluent: F1(object,object).\nevent: E1(object).\n"
			+ "HoldsAt(F1(?o1, ?o2),?t) ^ {?o1 <> ?o2} => Initiates(E1(?o2), F1(?o2, ?o1), ?t).\nHoldsAt(F1(O2,O1), 0).\nHappens(E1(O1),1).\n";
	/**
	 * E2(O2) at 2 terminates every F1 whose first argument is O2, so F1(O2,O1) is gone from 3
	 * while F1(O1,O2) stays.
	 */
	static final String TERMINATE = SAMPLE + "event: E2(object).\nTerminates(E2(?o1),F1(?o1,?o2),?t).\nHappens(E2(O2),2).\n";
	/**
	 * E3 releases F2 for both objects at 1, and the constraint forbids F2(O1) and F2(O2) together.
	 * The run branches into clones that disagree on each F2 fact.
	 */
	static final String RELEASE = "sort: object(O1,O2).\nfluent: F2(object).\nevent: E3(object).\nReleases(E3(?o),F2(?o),?t).\n"
			+ "HoldsAt(F2(O1),?t) => ~HoldsAt(F2(O2),?t).\nHappens(E3(O1),1).\nHappens(E3(O2),1).\n";
	/**
	 * Push opens D1 only if D1 is not locked. No facts or events are given, so each test adds them
	 * as observations.
	 */
	static final String DOOR = "sort: door(D1).\nfluent: Open(door).\nfluent: Locked(door).\nevent: Push(door).\n"
			+ "~HoldsAt(Locked(?d),?t) => Initiates(Push(?d),Open(?d),?t).\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A fresh frame and manager per test; Gui's constructor also clears dialog answers left queued
	 * by an earlier test.
	 */
	final Gui g = new Gui();

	@After
	public void close() {
		g.ui.dispose();
	}

	@Test
	public void runShowsTheSampleModel() throws Exception {
		// Typing enables Parse Domain, and the NO_OPTION answer is queued before the press so it
		// is waiting when the DECKT prompt opens.
		g.typeIntoEditor();
		Gui.answerPane(JOptionPane.NO_OPTION, null);
		g.press("Parse Domain");
		// Sets the timepoint count for Run to 3, matching the output expected up to t = 3.
		Gui.find(g.ui.getContentPane(), JTextField.class, x -> true).setText("3");
		g.press("Run");
		assertEquals(Gui.sorted("---- Domain Predicates ----\n---- t = 0 ----\nHoldsAt(F1(O2,O1),0)\n---- t = 1 ----\n"
				+ "HoldsAt(F1(O2,O1),1)\n> Happens(E1(O1),1)\n---- t = 2 ----\nHoldsAt(F1(O2,O1),2)\nHoldsAt(F1(O1,O2),2)\n"
				+ "---- t = 3 ----\nHoldsAt(F1(O2,O1),3)\nHoldsAt(F1(O1,O2),3)\n"), Gui.sorted(g.output("Model 1")));
		// (?s) lets .* cross line breaks, so only the parsing-time line and the reasoning-time
		// line are fixed.
		assertTrue(g.output("Models produced").matches("(?s)Parsing time is \\d+ msec.\n.*Reasoning time from timepoint t=0 to t=3 is .*"));
	}

	@Test
	public void terminatesEndsAFluentFromTheNextTimepoint() throws Exception {
		g.parse(TERMINATE, JOptionPane.NO_OPTION);
		g.run(3);
		assertTrue(Gui.sorted(g.output("Model 1")).endsWith("---- t = 2 ----\n> Happens(E2(O2),2)\nHoldsAt(F1(O1,O2),2)\n"
				+ "HoldsAt(F1(O2,O1),2)\n---- t = 3 ----\nHoldsAt(F1(O1,O2),3)\n"));
	}

	@Test
	public void releasedFluentsBranchAndInconsistentModelsAreDropped() throws Exception {
		g.parse(RELEASE, JOptionPane.NO_OPTION);
		g.run(2);
		List<String> names = new ArrayList<String>();
		for (Object e : g.manager.poolOfEngines)
			names.add(((ReasonerEngine) e).getName());
		// Releasing at 1 gives Model 1 two clones, named after it with the timepoint in
		// parentheses and a serial. The root keeps no F2 fact.
		assertEquals("[Model 1, Model 1.(2)1, Model 1.(2)2]", names.toString());
		String one = g.output("Model 1.(2)1"), two = g.output("Model 1.(2)2");
		assertTrue(one.contains("HoldsAt(F2(O1),2)") != two.contains("HoldsAt(F2(O1),2)"));
		assertTrue(one.contains("HoldsAt(F2(O2),2)") != two.contains("HoldsAt(F2(O2),2)"));
		assertFalse(g.output("Model 1").contains("HoldsAt(F2("));
		// selecting a model in the tree shows its output
		JTree tree = Gui.find(g.ui.getContentPane(), JTree.class, x -> true);
		// The tree root's first child is Model 1, and its two children are the clones. Selecting
		// the second one must put that clone's output into the Output text area.
		DefaultMutableTreeNode model1 = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
		assertEquals(2, model1.getChildCount());
		Gui.onEdt(() -> tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) model1.getChildAt(1)).getPath())));
		assertEquals(two, g.ui.OutputjTextArea.getText());
		// a predicate that does not hold keeps a state constraint from dropping the clone
		g.press("Reset");
		// Here the constraint also needs Near, which holds only for O2. For O1 it never fires, so
		// the clone holding F2(O1) alongside G(O1) is kept.
		g.parse("sort: object(O1,O2).\nfluent: F2(object).\nfluent: G(object).\npredicate: Near(object).\nPredicate(Near(O2)).\n"
				+ "event: E3(object).\nReleases(E3(?o),F2(?o),?t).\nHoldsAt(F2(?a),?t) ^ Near(?a) => ~HoldsAt(G(?a),?t).\n"
				+ "HoldsAt(G(O1),0).\nHappens(E3(O1),1).\n", JOptionPane.NO_OPTION);
		g.run(2);
		assertTrue(g.output("Model 1.(2)1").contains("HoldsAt(F2(O1),2)"));
		// the root dropped after branching: its clone still runs to the end; then no model is left
		String rootDropped = "sort: object(O1).\nfluent: F2(object).\nfluent: H(object).\nevent: E3(object).\nevent: E4(object).\n"
				+ "Releases(E3(?o),F2(?o),?t).\nTerminates(E4(?o),F2(?o),?t).\n~HoldsAt(F2(?o),?t) => ~HoldsAt(H(?o),?t).\n"
				+ "HoldsAt(F2(O1),0).\nHoldsAt(H(O1),0).\nHappens(E3(O1),1).\nHappens(E4(O1),2).\n";
		// In both passes the root ends dropped for a state constraint. Without the extra
		// constraint one model remains, and its clone reaches t = 3 with H(O1). Adding the
		// opposite constraint leaves the pool empty.
		for (String last : new String[] { "", "HoldsAt(F2(?o),?t) => ~HoldsAt(H(?o),?t).\n" }) {
			g.press("Reset");
			g.parse(rootDropped + last, JOptionPane.NO_OPTION);
			g.run(3);
			assertTrue(g.output("Model 1").endsWith(" ---- Model dropped due to state constraint violation."));
			assertEquals(last.isEmpty() ? 1 : 0, g.manager.poolOfEngines.size());
			if (last.isEmpty())
				assertTrue(g.output("Model 1.(2)1").endsWith("---- t = 3 ----\nHoldsAt(H(O1),3)\n"));
		}
	}

	@Test
	public void addedEventTakesEffect() throws Exception {
		// The sample's event is removed and added instead after one timepoint. Its -1 timepoint is
		// shown as 1, and its effect holds one timepoint later, at 2.
		g.parse(SAMPLE.replace("Happens(E1(O1),1).", ""), JOptionPane.NO_OPTION);
		g.run(1);
		Gui.answerPane(JOptionPane.OK_OPTION, "Happens(E1(O1),-1)");
		g.press("Add event or observation");
		assertTrue(g.output("Model 1").endsWith("> Happens(E1(O1),1)\n"));
		g.run(1);
		assertTrue(g.output("Model 1").contains("HoldsAt(F1(O1,O2),2)"));
		// every model of the shared narrative gets the event
		g.press("Reset");
		// Tossing both coins at 0 releases Heads for each, which branches the model. Mark(C1),
		// asserted afterwards, must reach every model in the pool.
		g.parse("sort: coin(C1,C2).\nfluent: Heads(coin).\nfluent: Marked(coin).\nevent: Toss(coin).\nevent: Mark(coin).\n"
				+ "Releases(Toss(?c),Heads(?c),?t).\nInitiates(Mark(?c),Marked(?c),?t).\n"
				+ "HoldsAt(Heads(C1),?t) => ~HoldsAt(Heads(C2),?t).\nHappens(Toss(C1),0).\nHappens(Toss(C2),0).\n", JOptionPane.NO_OPTION);
		g.run(1);
		g.ui.AssertEventOrObservation("Happens(Mark(C1),-1)");
		g.run(1);
		assertTrue(g.manager.poolOfEngines.size() > 1);
		for (Object e : g.manager.poolOfEngines)
			assertTrue(g.output(((ReasonerEngine) e).getName()).contains("HoldsAt(Marked(C1),2)"));
	}

	@Test
	public void sensorInputDropsContradictedModels() throws Exception {
		g.parse(RELEASE, JOptionPane.NO_OPTION);
		g.run(2);
		// Observing F2(O1) after branching keeps only the one engine where it holds at 2. Model
		// 1's text records the sensor input and ends with the drop for conflict with sense data.
		Gui.answerPane(JOptionPane.OK_OPTION, "HoldsAt(F2(O1),-1)");
		g.press("Add event or observation");
		assertEquals(1, g.manager.poolOfEngines.size());
		assertTrue(((ReasonerEngine) g.manager.poolOfEngines.get(0)).currentOutput.contains("HoldsAt(F2(O1),2)"));
		assertTrue(g.output("Model 1").contains("> Sensor input: HoldsAt(F2(O1),2)\n\n\n ---- Model dropped due to conflict with sense data."));
	}

	@Test
	public void displayOnlyChangesShowsPlusAndMinusLines() throws Exception {
		// Clicking the frame's first check box switches the output to changes only: "+" marks a
		// fact that starts holding, "-" one that stops, and facts that did not change are left
		// out.
		Gui.onEdt(() -> Gui.find(g.ui.getContentPane(), javax.swing.JCheckBox.class, x -> true).doClick());
		g.parse(TERMINATE, JOptionPane.NO_OPTION);
		g.run(3);
		String out = g.output("Model 1");
		assertTrue(out.contains("---- t = 2 ----\n+ HoldsAt(F1(O1,O2),2)\n"));
		assertTrue(out.contains("---- t = 3 ----\n- HoldsAt(F1(O2,O1),3)\n"));
		assertFalse(out.contains("\nHoldsAt(F1(O2,O1),1)"));
	}

	@Test
	public void parserKindsBecomeWorkingRules() throws Exception {
		// Checks several formula kinds in one domain. E(O1) at 1 initiates F3 through the
		// disjunction, since F1 holds. It terminates F1 because Near(O1,O2) holds and F1 and F2
		// are not both true. The trigger then fires T at 2, since F2 is false, and T makes F2 hold
		// at 3, and through the constraint F4 as well. The Knows fact is shown at 0 only.
		g.parse("sort: object(O1,O2).\nfluent: F1(object).\nfluent: F2(object).\nfluent: F3(object).\nfluent: F4(object).\n"
				+ "event: E(object).\nevent: T(object).\npredicate: Near(object,object).\nPredicate(Near(O1,O2)).\n"
				+ "(HoldsAt(F1(?a),?t) \\/ HoldsAt(F2(?a),?t)) => Initiates(E(?a),F3(?a),?t).\n"
				+ "~(HoldsAt(F1(?a),?t) ^ HoldsAt(F2(?a),?t)) ^ Near(?a,?b) => Terminates(E(?a),F1(?a),?t).\n"
				+ "HoldsAt(F3(?a),?t) ^ ~HoldsAt(F2(?a),?t) => Happens(T(?a),?t).\nInitiates(T(?a),F2(?a),?t).\n"
				+ "HoldsAt(F2(?a),?t) => HoldsAt(F4(?a),?t).\nHoldsAt(Knows(F1(O2) v ~F2(O2)),0).\n"
				+ "HoldsAt(F1(O1),0).\nHappens(E(O1),1).\n", JOptionPane.NO_OPTION);
		g.run(3);
		assertEquals(Gui.sorted("---- Domain Predicates ----\nNear(O1,O2)\n---- t = 0 ----\nHoldsAt(F1(O1),0)\n"
				+ "HoldsAt(Knows(F1(O2) v ~F2(O2)),0)\n---- t = 1 ----\nHoldsAt(F1(O1),1)\n> Happens(E(O1),1)\n"
				+ "---- t = 2 ----\nHoldsAt(F3(O1),2)\n> Happens(T(O1),2)\n---- t = 3 ----\nHoldsAt(F2(O1),3)\n"
				+ "HoldsAt(F3(O1),3)\nHoldsAt(F4(O1),3)\n"), Gui.sorted(g.output("Model 1")));
		// a number variable of the effect takes its value from a test, even when a bound name starts with it
		g.press("Reset");
		// ?n is bound by the test ?n = ?n2 + 1 even though ?n2 begins with ?n. With Count(O1,4),
		// E(O1) at 1 gives Level(O1,5) at 2.
		g.parse("sort: object(O1).\nfluent: Count(object,number).\nfluent: Level(object,number).\nevent: E(object).\n"
				+ "HoldsAt(Count(?a,?n2),?t) ^ {?n = (?n2 + 1)} => Initiates(E(?a),Level(?a,?n),?t).\n"
				+ "HoldsAt(Count(O1,4),0).\nHappens(E(O1),1).\n", JOptionPane.NO_OPTION);
		g.run(2);
		assertTrue(g.output("Model 1").contains("HoldsAt(Level(O1,5),2)"));
	}

	@Test
	public void releasedAtNarrativeBranches() throws Exception {
		// ReleasedAt alone, with no event, also branches: the clone named with timepoint 1 holds
		// F3(O1) at 1.
		g.parse("sort: object(O1).\nfluent: F3(object).\nReleasedAt(F3(O1),1).\n", JOptionPane.NO_OPTION);
		g.run(1);
		assertTrue(g.output("Model 1.(1)1").contains("HoldsAt(F3(O1),1)"));
	}

	@Test
	public void decktKnowsSensedAndDerivedClauses() throws Exception {
		// The first pass senses only ~Open before the push, and the push leaves the clause Open v
		// Locked known at 2 and 3. The second pass also senses ~Locked, which gives
		// Knows(Open(D1)) and keeps Knows(~Locked(D1)). In both passes ~Open is known at 1 only.
		String[] sensed = { "~HoldsAt(Open(D1),-1)", "~HoldsAt(Locked(D1),-1)" };
		for (int known = 1; known <= 2; known++) {
			g.press("Reset");
			g.parse(DOOR, JOptionPane.YES_OPTION);
			g.run(1);
			for (int i = 0; i < known; i++)
				g.ui.AssertEventOrObservation(sensed[i]);
			g.ui.AssertEventOrObservation("Happens(Push(D1),-1)");
			g.run(2);
			String out = g.output("Model 1");
			assertTrue(out.contains("HoldsAt(Knows(~Open(D1)),1)"));
			assertFalse(out.contains("HoldsAt(Knows(~Open(D1)),2)"));
			if (known == 1) {
				assertTrue(out.contains("HoldsAt(Knows(Open(D1) v Locked(D1)),2)\n"));
				assertTrue(out.contains("HoldsAt(Knows(Open(D1) v Locked(D1)),3)\n"));
				assertFalse(out.contains("HoldsAt(Knows(Open(D1)),"));
			} else {
				assertTrue(out.contains("HoldsAt(Knows(Open(D1)),3)\n"));
				assertTrue(out.contains("HoldsAt(Knows(~Locked(D1)),3)\n"));
			}
		}
		// sensing after the push: the known clause gives its remaining literal
		String[][] later = { { "~HoldsAt(Locked(D1),-1)", "Open(D1)" }, { "HoldsAt(Locked(D1),-1)", "~Open(D1)" } };
		// Sensing Locked after the push resolves the known clause: not locked gives Open(D1), and
		// locked gives ~Open(D1), known at 2 and still at 4.
		for (String[] sensing : later) {
			g.press("Reset");
			g.parse(DOOR, JOptionPane.YES_OPTION);
			g.run(1);
			g.ui.AssertEventOrObservation(sensed[0]);
			g.ui.AssertEventOrObservation("Happens(Push(D1),-1)");
			g.run(1);
			g.ui.AssertEventOrObservation(sensing[0]);
			g.run(2);
			String out = g.output("Model 1");
			assertTrue(out.contains("HoldsAt(Knows(" + sensing[1] + "),2)\n"));
			assertTrue(out.contains("HoldsAt(Knows(" + sensing[1] + "),4)\n"));
		}
	}

	@Test
	public void decktTriggerAxiomGivesItsEventsEffects() throws Exception {
		// The trigger fires Push(A1,D1) at 1 because Near(A1,D1) is known, and the effect without
		// preconditions makes Open(D1) known at 2.
		g.parse("sort: agent(A1).\nsort: door(D1).\nfluent: Near(agent,door).\nfluent: Open(door).\nfluent: Lit(door).\n"
				+ "fluent: Warm(door).\nevent: Push(agent,door).\nHoldsAt(Lit(?d),?t) => Initiates(Push(?a,?d),Warm(?d),?t).\n"
				+ "Initiates(Push(?a,?d),Open(?d),?t).\nHoldsAt(Near(?a,?d),?t) ^ {?a <> ?d} => Happens(Push(?a,?d),?t).\n"
				+ "HoldsAt(Knows(Near(A1,D1)),0).\nHoldsAt(Knows(~Open(D1)),0).\n", JOptionPane.YES_OPTION);
		// each effect axiom's rules carry only their own preconditions
		assertTrue(g.ui.JessjTextArea.getText().contains("_Initiates_posNear_Push_pot_Open\n"));
		g.run(2);
		assertTrue(g.output("Model 1").contains("> Happens(Push(A1,D1),1)\n"));
		assertTrue(g.output("Model 1").contains("HoldsAt(Knows(Open(D1)),2)\n"));
		// a negated conjunction among the trigger's preconditions
		g.press("Reset");
		// With only Near(A1,D1) known, a trigger whose preconditions include a negated conjunction
		// still fires Ring at 1.
		g.parse("sort: agent(A1).\nsort: door(D1).\nfluent: Near(agent,door).\nfluent: Open(door).\nfluent: Lit(door).\nevent: Ring(agent,door).\n"
				+ "~(HoldsAt(Open(?d),?t) ^ HoldsAt(Lit(?d),?t)) ^ HoldsAt(Near(?a,?d),?t) => Happens(Ring(?a,?d),?t).\n"
				+ "HoldsAt(Knows(Near(A1,D1)),0).\n", JOptionPane.YES_OPTION);
		g.run(1);
		assertTrue(g.output("Model 1").contains("> Happens(Ring(A1,D1),1)\n"));
	}

	@Test
	public void jessTextWithDecktRulesSwitchesDecktOn() throws Exception {
		// an effect without preconditions gives only rules named DECKT<serial>_...
		g.parse("sort: door(D1).\nfluent: Open(door).\nevent: Push(door).\nInitiates(Push(?d),Open(?d),?t).\n"
				+ "HoldsAt(Knows(~Open(D1)),0).\nHappens(Push(D1),0).\n", JOptionPane.YES_OPTION);
		// The generated Jess text is saved, loaded after Reset and parsed as a Jess file. The
		// engine must switch DECKT on from the rules alone, reproduce the direct run's output
		// exactly, and include the KnownWhenSensed rule of the STATECONSTRT module.
		File clp = Gui.write(tmp.newFile("door.clp"), g.ui.JessjTextArea.getText());
		g.run(1);
		String direct = g.output("Model 1");
		assertTrue(direct.contains("HoldsAt(Knows(Open(D1)),1)"));
		g.press("Reset");
		g.ui.LoadJessFile(clp.getPath());
		g.press("Parse current Jess file");
		assertTrue(g.manager.getRootEngine().useDECKT);
		g.run(1);
		assertEquals(direct, g.output("Model 1"));
		List<String> rules = new ArrayList<String>();
		for (Iterator<?> it = g.manager.getRootEngine().engine.listDefrules(); it.hasNext();)
			rules.add(it.next().toString());
		assertTrue(rules.contains("Defrule STATECONSTRT::KnownWhenSensed"));
	}
}
