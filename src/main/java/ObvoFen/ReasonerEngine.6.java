package ObvoFen;

import java.util.Vector;

import jess.Context;
import jess.JessException;
import jess.QueryResult;
import jess.Rete;
import jess.ValueVector;

public class ReasonerEngine {

	public Rete engine;

	private DomainAxioms indexOfAxioms;
	public boolean destrUpdate = false;
	public boolean destrUpdateWarning = false;

	public int ruleSerialNum = 1;

	/**
	 * Builds two Jess rules from precond, evaluates both in engine, and returns their indented
	 * text for display. Each precond entry wraps a String[]. Entries tagged test, startNegAnd,
	 * startDisjunction or endNegAnd are control or test entries; every other entry needs five
	 * elements: pos/neg, name, args, time, and HoldsAt/Happens/Predicate. Each call advances
	 * ruleSerialNum by two.
	 */
	public String AssertTriggerAxiomDEFRULE(ValueVector precond, String event, String eventArgs,String time) 
	throws JessException {
		// takes a vector of strings [pos/neg name args time HoldsAt/Happens/Predicate]
		// and composes a triggerAxiom in Jess format

		String rule;
		String rule4ui;
		boolean insideNestedNeg=false;
		boolean insideDisjunction=false;
		String[] str;
		Context c=engine.getGlobalContext();

		int   j,k;

		// Compose a list of declared arguments so far (e.g., cont x y)
		String preconditionArgumentsDefined = new String();
		// Space-joined list of precondition args, searched by substring with indexOf.
		for (j=0; j<precond.size(); j++) {
			str = (String[])precond.get(j).javaObjectValue(c); 
			if (! str[0].equalsIgnoreCase("test") &&
					! str[0].equalsIgnoreCase("startNegAnd") &&
					! str[0].equalsIgnoreCase("StartDisjunction") &&
					! str[0].equalsIgnoreCase("endNegAnd")) 
				preconditionArgumentsDefined = preconditionArgumentsDefined.concat(str[2]+" "); 
		}

		// Identify numeric variable arguments of the event that are not defined in the preconditions
		Vector eventArguments = new Vector();
		Vector undeclaredEventArguments = new Vector();
		String temp = new String(eventArgs);
		if (temp.length() > 0) {
			// Splits eventArgs on single spaces, so "?a ?b 3" gives ?a, ?b and 3. An empty
			// eventArgs gives no arguments.
			while (temp.indexOf(" ") != -1) {
				eventArguments.add(new String(temp.substring(0,temp.indexOf(" "))));
				temp = temp.substring(temp.indexOf(" ")+1);    
			}
			eventArguments.add(temp);

			// An event argument counts as undeclared when it is a variable, its declared sort is
			// "number", and no precondition mentions it. Such a variable has no binding on the
			// left-hand side, so tests that mention it are moved to the right-hand side as binds.
			for (k=0; k<eventArguments.size(); k++)
				if (((String) eventArguments.get(k)).startsWith("?") &&
						indexOfAxioms.getArgumentsOfEvent(event).get(k).toString().equalsIgnoreCase("number") &&
						preconditionArgumentsDefined.indexOf((String) eventArguments.get(k)) == -1) 
					undeclaredEventArguments.add(eventArguments.get(k));
		}

		// ASSERTING TRIGGERING AXIOMS
		String bindCommands = new String();           
		rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n");
		insideNestedNeg =false;
		insideDisjunction=false;

		rule = new String("(defrule TRIGGERAXIOMS::"+ruleSerialNum+"_Trigger_AssertEvent");
		for (j=0; j<precond.size(); j++) {
			str = (String[])precond.get(j).javaObjectValue(c); 
			if (! str[0].equalsIgnoreCase("test") &&
					! str[0].equalsIgnoreCase("startNegAnd") &&
					! str[0].equalsIgnoreCase("startDisjunction") &&
					! str[0].equalsIgnoreCase("endNegAnd")) 
				rule = rule.concat("_"+str[0]+str[1]);
		}
		rule = rule.concat("_"+event);
		rule = rule.concat("\n\t(Time (timepoint "+time+"))");
		for (j=0; j<precond.size(); j++) {
			str = (String[])precond.get(j).javaObjectValue(c); 
			if (str[0].equalsIgnoreCase("test")) {
				// Tests containing XrOnOs are left out of this rule only; the second rule keeps
				// every test.
				if (str[1].indexOf("XrOnOs") == -1) {  // Filtering out the cognition-oriented tests
					if (undeclaredEventArguments.size() != 0) {
						boolean permittedTest = true;
						for (k=0; k<undeclaredEventArguments.size(); k++)
							if (str[1].indexOf((String) undeclaredEventArguments.get(k)) != -1)
								permittedTest = false;
						if (permittedTest)
							rule = rule.concat("\n\t(test "+str[1]+")");
						else
							bindCommands = bindCommands.concat("\n (bind "+str[1].substring(2));
					}
					else
						rule = rule.concat("\n\t(test "+str[1]+")");
				}
			} 
			else if (str[0].equalsIgnoreCase("startNegAnd")) {
				insideNestedNeg=true;
				rule = rule.concat("\n\t(not (and");
			} 
			else if (str[0].equalsIgnoreCase("startDisjunction")) {
				insideDisjunction=true;
				rule = rule.concat("\n\t(or ");
			} 
			else if (str[0].equalsIgnoreCase("endNegAnd")) {
				// The two flags allow one open negation and one open disjunction at a time.
				// endNegAnd closes the negation first, and closes the disjunction only when no
				// negation is open.
				if (insideNestedNeg) {
					insideNestedNeg=false;
					rule = rule.concat("\n\t))");
				} 
				else if (insideDisjunction) {
					insideDisjunction=false;
					rule = rule.concat("\n\t)");
				}
			} 
			else { 
				if (str[4].equalsIgnoreCase("HoldsAt")) {
					if (insideDisjunction) rule = rule.concat("\n\t(and ");
					if (str[0].equalsIgnoreCase("pos")) {
						// The index j in ?f/?e names keeps pattern variables unique within the
						// rule.
						rule = rule.concat("\n\t?f"+j+" <- (fluent (name "+str[1]+") (arg "+str[2]+"))");
						if (! insideNestedNeg) 
						{
							rule = rule.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j+" ) ");
							// When the literal's time is the rule's own time, facts stamped -1
							// also match.
							if (str[3].equalsIgnoreCase(time))
								rule = rule.concat(
										" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+str[3]+") (eq ?tf"+j+" -1)) ))");
							else rule = rule.concat(" (time "+str[3]+")) ");
						}
						else {
							rule = rule.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j+"rxl ) ");
							if (str[3].equalsIgnoreCase(time))
								rule = rule.concat(
										" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+str[3]+") (eq ?tf"+j+" -1)) ))");
							else rule = rule.concat(" (time "+str[3]+")) ");
							rule = rule.concat("\n\t(test (eq ?f"+j+" ?f"+j+"rxl))");
						}
					} else { // negative 
						// A negative literal must not match any fluent that has an EC HoldsAt fact
						// at that time.
						rule = rule.concat("\n\t(not (and");
						rule = rule.concat("\n\t\t?f"+j+" <- (fluent (name "+str[1]+") (arg "+str[2]+"))");
						rule = rule.concat("\n\t\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j+"rxl ) ");
						if (str[3].equalsIgnoreCase(time))
							rule = rule.concat(
									" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+str[3]+") (eq ?tf"+j+" -1)) ))");
						else rule = rule.concat(" (time "+str[3]+")) ");                   
						rule = rule.concat("\n\t\t(test (eq ?f"+j+" ?f"+j+"rxl))");
						rule = rule.concat("\n\t))");
					} 
					if (insideDisjunction) rule = rule.concat(")");
				} 
				else if (str[4].equalsIgnoreCase("Happens")) {
					if (insideDisjunction) rule = rule.concat("\n\t(and ");
					if (str[0].equalsIgnoreCase("pos")) {
						rule = rule.concat("\n\t?e"+j+" <- (event (name "+str[1]+") (arg "+str[2]+"))");
						if (! insideNestedNeg) 
							rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"+j+" ) (time "+str[3]+"))");
						else {
							rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"+j+"rxl ) " +
							"(time "+str[3]+"))");
							rule = rule.concat("\n\t(test (eq ?e"+j+" ?e"+j+"rxl))");
						}
					} else { // negative 
						rule = rule.concat("\n\t(not (and");
						rule = rule.concat("\n\t?e"+j+" <- (event (name "+str[1]+") (arg "+str[2]+"))");
						rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"+j+"rxl ) " +
						"(time "+str[3]+"))");
						rule = rule.concat("\n\t\t(test (eq ?e"+j+" ?e"+j+"rxl))");
						rule = rule.concat("\n\t))");
					}
					if (insideDisjunction) rule = rule.concat(")");
				}  // Happens
				else if (str[4].equalsIgnoreCase("Predicate")) {
					if (insideDisjunction) rule = rule.concat("\n\t(and ");
					if (str[0].equalsIgnoreCase("pos")) {
						rule = rule.concat("\n\t(predicate (name "+str[1]+") (arg "+str[2]+"))");
					} else { // negative 
						rule = rule.concat("\n\t(not (predicate (name "+str[1]+") (arg "+str[2]+")))");
					}
					if (insideDisjunction) rule = rule.concat(")");
				}          
			}
		}

		String arg = new String(eventArgs+"");

		// Binds one ?sortN per space-separated argument; "a b c" gives ?sort0 ?sort1 ?sort2.
		rule = rule.concat("\n\t(eventDEF (name "+event+") (argSort ");
		k=0;
		rule = rule.concat(" ?sort"+k);
		while (arg.indexOf(" ") > 0) {
			k++;
			arg = arg.substring(arg.indexOf(" ")+1);
			rule = rule.concat(" ?sort"+k);
		}
		rule = rule.concat("))");

		// Bind the sort of every non-numeric event argument
		k=0;
		// The argument positions must line up with getArgumentsOfEvent(event). The last argument
		// has no trailing space, so it is checked after the loop.
		arg = new String(eventArgs+"");
		while (arg.indexOf(" ") > 0) {
			if (! indexOfAxioms.getArgumentsOfEvent(event).get(k).toString().equalsIgnoreCase("number")) {
				rule = rule.concat("\n\t(sort (name ?sort"+k+") (instance "+
						arg.substring(0,arg.indexOf(" "))+"))");
			}
			arg = arg.substring(arg.indexOf(" ")+1);
			k++;
		}
		if (! indexOfAxioms.getArgumentsOfEvent(event).get(k).toString().equalsIgnoreCase("number")) {
			rule = rule.concat("\n\t(sort (name ?sort"+k+") (instance "+arg+"))");
		}
		// Without this guard, the rule would keep firing on an event fact that it asserted itself.
		rule = rule.concat("\n\t(not (event (name "+event+") (arg "+eventArgs+")))");

		rule = rule.concat("\n=> "+bindCommands);
		rule = rule.concat( "\n (assert (event (name "+ event +") (arg " + eventArgs + ") )))");
		rule4ui = rule4ui.concat(rule+"\n\n");
		// Newlines and tabs are stripped only from the evaluated text; rule4ui keeps the indented
		// form.
		rule = rule.replace("\n"," ");
		rule = rule.replace("\t","");
		// The serial number in the rule name keeps names distinct between calls.
		engine.eval(rule);  // Define the trigger axiom
		ruleSerialNum ++;

		
		// TRIGGER-ONLY AXIOMS
		insideNestedNeg = false;
		insideDisjunction = false;
		// Second rule: once the event fact exists and the same preconditions hold, it records
		// Happens for that event at time.
		rule = new String("(defrule TRIGGERAXIOMS::"+ruleSerialNum+"_Trigger");
		for (j=0; j<precond.size(); j++) {
			str = (String[])precond.get(j).javaObjectValue(c); 
			if (! str[0].equalsIgnoreCase("test") &&
					! str[0].equalsIgnoreCase("startNegAnd") &&
					! str[0].equalsIgnoreCase("startDisjunction") &&
					! str[0].equalsIgnoreCase("endNegAnd")) 
				rule = rule.concat("_"+str[0]+str[1]);
		}
		rule = rule.concat("_"+event);
		rule = rule.concat("\n\t(Time (timepoint "+time+"))");
		for (j=0; j<precond.size(); j++) {
			str = (String[])precond.get(j).javaObjectValue(c); 
			if (str[0].equalsIgnoreCase("test")) {
				rule = rule.concat("\n\t(test "+str[1]+")");
			} 
			else if (str[0].equalsIgnoreCase("startNegAnd")) {
				insideNestedNeg=true;
				rule = rule.concat("\n\t(not (and");
			} 
			else if (str[0].equalsIgnoreCase("startDisjunction")) {
				insideDisjunction=true;
				rule = rule.concat("\n\t(or ");
			} 
			else if (str[0].equalsIgnoreCase("endNegAnd")) {
				if (insideNestedNeg) {
					insideNestedNeg=false;
					rule = rule.concat("\n\t))");
				} 
				else if (insideDisjunction) {
					insideDisjunction=false;
					rule = rule.concat("\n\t)");
				}
			} 
			else { // fluent/event/predicate
				if (str[4].equalsIgnoreCase("HoldsAt")) {
					if (insideDisjunction) rule = rule.concat("\n\t(and ");
					if (str[0].equalsIgnoreCase("pos")) {
						rule = rule.concat("\n\t?f"+j+" <- (fluent (name "+str[1]+") (arg "+str[2]+"))");
						if (! insideNestedNeg) 
						{
							rule = rule.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j+" ) ");
							if (str[3].equalsIgnoreCase(time))
								rule = rule.concat(
										" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+str[3]+") (eq ?tf"+j+" -1)) ))");
							else {
								rule = rule.concat(" (time "+str[3]+")) ");
								// Any HoldsAt at a time other than the rule's time turns
								// destrUpdate off and raises the warning flag. ruleSerialNum-1 in
								// the message is the number of the first rule from this call.
								destrUpdate = false;
								destrUpdateWarning = true;
								System.out.println("-------> WARNING! Axiom "+(ruleSerialNum-1)+
										" refers to past timepoints (variable "+str[3]+
										") and cannot be used with destructive update!");
							}
						}
						else {
							rule = rule.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j+"rxl ) ");
							if (str[3].equalsIgnoreCase(time))
								rule = rule.concat(
										" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+str[3]+") (eq ?tf"+j+" -1)) ))");
							else {
								rule = rule.concat(" (time "+str[3]+")) ");
								destrUpdate = false;
								destrUpdateWarning = true;
								System.out.println("-------> WARNING! Axiom "+(ruleSerialNum-1)+
										" refers to past timepoints (variable "+str[3]+
										") and cannot be used with destructive update!");
							}
							rule = rule.concat("\n\t(test (eq ?f"+j+" ?f"+j+"rxl))");
						}
					} else { // negative 
						rule = rule.concat("\n\t(not (and");
						rule = rule.concat("\n\t\t?f"+j+" <- (fluent (name "+str[1]+") (arg "+str[2]+"))");
						rule = rule.concat("\n\t\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j+"rxl ) ");
						if (str[3].equalsIgnoreCase(time))
							rule = rule.concat(
									" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+str[3]+") (eq ?tf"+j+" -1)) ))");
						else {
							rule = rule.concat(" (time "+str[3]+")) ");                   
							destrUpdate = false;
							destrUpdateWarning = true;
							System.out.println("-------> WARNING! Axiom "+(ruleSerialNum-1)+
									" refers to past timepoints (variable "+str[3]+
									") and cannot be used with destructive update!");
						}
						rule = rule.concat("\n\t\t(test (eq ?f"+j+" ?f"+j+"rxl))");
						rule = rule.concat("\n\t))");
					} 
					if (insideDisjunction) rule = rule.concat(")");
				} 
				else if (str[4].equalsIgnoreCase("Happens")) {
					if (insideDisjunction) rule = rule.concat("\n\t(and ");
					if (str[0].equalsIgnoreCase("pos")) {
						rule = rule.concat("\n\t?e"+j+" <- (event (name "+str[1]+") (arg "+str[2]+"))");
						if (! insideNestedNeg) 
							rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"+j+" ) (time "+str[3]+"))");
						else {
							rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"+j+"rxl ) " +
							"(time "+str[3]+"))");
							rule = rule.concat("\n\t\t(test (eq ?e"+j+" ?e"+j+"rxl))");
						}
					} else { // negative 
						rule = rule.concat("\n\t(not (and");
						rule = rule.concat("\n\t?e"+j+" <- (event (name "+str[1]+") (arg "+str[2]+"))");
						rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"+j+"rxl ) " +
						"(time "+str[3]+"))");
						rule = rule.concat("\n\t(test (eq ?e"+j+" ?e"+j+"rxl))");
						rule = rule.concat("\n\t))");
					}
					if (insideDisjunction) rule = rule.concat(")");
				}  // Happens
				else if (str[4].equalsIgnoreCase("Predicate")) {
					if (insideDisjunction) rule = rule.concat("\n\t(and ");
					if (str[0].equalsIgnoreCase("pos")) {
						rule = rule.concat("\n\t(predicate (name "+str[1]+") (arg "+str[2]+"))");
					} else { // negative 
						rule = rule.concat("\n\t(not (predicate (name "+str[1]+") (arg "+str[2]+")))");
					}
					if (insideDisjunction) rule = rule.concat(")");
				}          
			}
		}
		// ?event is bound to the event fact so the Happens fact can refer to it.
		rule = rule.concat("\n\t?event <- (event (name "+event+") (arg "+eventArgs+"))");
		rule = rule.concat("\n=> (assert (EC (predicate Happens)\n\t(epistemic no)\n\t(event ?event)\n\t(time " +
				time+"))))");

		rule4ui = rule4ui.concat(rule+"\n\n");

		rule = rule.replace("\n"," ");
		rule = rule.replace("\t","");
		engine.eval(rule);
		ruleSerialNum ++;
		
	return rule4ui;      
}

	/**
	 * Lists every predicate returned by the get-predicates query, one per line as name(args).
	 * Every space becomes a comma, including any in names, so "on(a b)" prints as "on(a,b)".
	 */
	public String PrintPredicates() throws JessException {

		String output = new String();

		// Collect all the predicates known to the engine
		QueryResult answer = engine.runQueryStar("MAIN::get-predicates", new ValueVector());
		while (answer.next()) {
			output = output.concat(answer.get("name").toString()+"("+answer.get("args").toString()+")"+"\n");    
		}

		output = output.replace(" ",",");
		return output;
	}

}
