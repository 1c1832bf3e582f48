/*
 * Unit checks on the pieces the GUI jobs rely on. They cover the effect axiom store of
 * DomainAxioms and the Jess prefix form ReasonerEngine gives to infix tests. They also cover how
 * MonitorService splits messages and weights activity confidence, and BNetwork's probabilities
 * from its recognition network and from a composition network read from XML. MonitorService is
 * made here with a null frame.
 */
package ObvoFen;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import jess.ValueVector;

/** The rules the jobs rest on: effect axiom lookup, test expressions, message parsing, confidence. */
public class RulesTest {
	static final String BN = "EC files/Lissi2013/deliverable/LISSIvanKasteren/BN graphs/";

	@Test
	public void effectAxiomsMatchTheirEventArguments() {
		DomainAxioms axioms = new DomainAxioms();
		// The second axiom's arguments are D12 ?x. Empty query arguments match both axioms, and D1
		// D1 matches only the first, since D12 is a different constant even though it begins with
		// D1. A variable ?any matches either axiom, and an unknown event matches none.
		axioms.addEffectAxiom(new ValueVector(), "Initiates", "Push", "?d D1", "Open", "?d", "?t");
		axioms.addEffectAxiom(new ValueVector(), "Initiates", "Push", "D12 ?x", "Open", "D12", "?t");
		assertEquals(2, axioms.getEffectAxioms("Push", "").size());
		assertEquals("?d D1", ((Object[]) axioms.getEffectAxioms("Push", "D1 D1").get(0))[1]);
		assertEquals(1, axioms.getEffectAxioms("Push", "D1 D1").size());
		assertEquals(2, axioms.getEffectAxioms("Push", "?any D1").size());
		assertEquals(0, axioms.getEffectAxioms("Pull", "").size());
	}

	@Test
	public void testExpressionsBecomePrefix() throws Exception {
		ReasonerEngine engine = new EngineManager().getRootEngine();
		// Infix tests in parentheses become prefix calls: <> turns into neq, and nested operators
		// keep their order.
		assertEquals("(neq ?o1 ?o2)", engine.getPrefix("(?o1<>?o2)", ""));
		assertEquals("(= ?t1 (- ?t 1))", engine.getPrefix("(?t1=(?t-1))", ""));
		assertEquals("(<= (* ?a 2) ?b)", engine.getPrefix("((?a*2)<=?b)", ""));
	}

	@Test
	public void messagesAreSplitIntoNameAndArguments() {
		MonitorService ms = new MonitorService(null, "WS");
		// Arguments are split on commas and trimmed, so "A, B" gives A and B, and HoldsAt's outer
		// timepoint is not an argument. A Happens text cut before its closing parentheses splits
		// as well.
		assertEquals("PossActivity", ms.getEventFluentName("HoldsAt(PossActivity(A, B,DS,3),5)"));
		assertEquals(Arrays.asList("A", "B", "DS", "3"), ms.getEventFluentArgs("HoldsAt(PossActivity(A, B,DS,3),5)"));
		assertEquals(Arrays.asList("Ned", "HallBedroom", "0"), ms.getEventFluentArgs("Happens(DoorOpens(Ned,HallBedroom,0)"));
	}

	@Test
	public void weightedSumAveragesEachActivity() {
		MonitorService ms = new MonitorService(null, "WS");
		// The Sleep entry, which has an end time, moves to the ending list with its value shown as
		// - and timepoint 0. The weighted sum then reports TakeShower at the given time 90 with
		// confidence 75.
		ms.PopulateActivityVectors("---- t = 3 ----\nHoldsAt(PossActivity(Ned,TakeShower,Ned,1),3)\nHoldsAt(PossActivity(Ned,TakeShower,Ned,3),3)\n"
				+ "HoldsAt(PossActivity(Ned,Sleep,DS,7),3)\nHoldsAt(PossActivityEndTime(Ned,Sleep,90),3)\n");
		assertEquals("[HoldsAt(PossActivity(Ned,Sleep,DS,-),0)]", ms.EndingPossAct.toString());
		Vector all = new Vector(ms.ActivePossAct);
		all.addAll(ms.EndingPossAct);
		assertEquals("[Happens(UpdateActivityConf(Ned,TakeShower,90,DS,75),-1).]", ms.WeightedSumFunction(all, "90").toString());
		assertEquals(100, ms.CalculateReward(1, 1));
		assertEquals(0, ms.CalculateReward(10, 2));
	}

	@Test
	public void recognitionNetworkGivesTheActivityProbability() {
		BNetwork bn = new BNetwork();
		Hashtable none = new Hashtable();
		String shower = "HoldsAt(PossActivity(Ned,TakeShower,Ned,1),3)\n";
		// The same shower activity scores 95 after the toilet door, 83 after the bedroom door, and
		// 5 when no activity is given. A condition set holding both SL and !SL gives probability
		// 0.
		assertEquals(95, bn.calculateActivityProbability("636", shower, none, none, "Happens(DoorOpens(Ned,HallToilet,636),-1)."));
		assertEquals(83, bn.calculateActivityProbability("640", shower, none, none, "Happens(DoorOpens(Ned,HallBedroom,640),-1)."));
		assertEquals(5, bn.calculateActivityProbability("650", "", none, none, "Happens(DoorOpens(Ned,HallToilet,650),-1)."));
		assertEquals(0.0, bn.computeConditionalProbability("TS", new java.util.HashSet(Arrays.asList("SL", "!SL"))), 0);
	}

	@Test
	public void compositionNetworkGivesPendingActionProbabilities() throws Exception {
		BNetwork bn = new BNetwork(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.File(BN + "TakeShowerBNComposition.xml")).getDocumentElement());
		Hashtable none = new Hashtable();
		// The bathroom door gives 0 for the activity but adds TurnOnShower as a monitored action
		// at 90. After ResetListOfActionsToMonitor, the toilet door event leaves two lines of
		// action probabilities.
		assertEquals(0, bn.calculateActivityProbability("100", "", none, none, "Happens(DoorOpens(Ned,HallBathroom,100),-1)."));
		assertEquals("Pr(TurnOnShower|[EnterBathroom])=90.0\n", bn.getActionProbabilities());
		bn.ResetListOfActionsToMonitor();
		bn.calculateActivityProbability("200", "", none, none, "Happens(DoorOpens(Ned,HallToilet,200),-1).");
		assertEquals(2, bn.getActionProbabilities().split("\n").length);
	}
}
