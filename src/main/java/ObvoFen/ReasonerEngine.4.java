package ObvoFen;
import java.util.Vector;

import jess.Context;
import jess.JessException;
import jess.Rete;
import jess.ValueVector;

/**
 * Turns one effect axiom into two Jess rules in the EFFECTAXIOMS module and loads them into the
 * engine. ruleSerialNum numbers every generated rule, and each successful call uses two numbers.
 */
public class ReasonerEngine {
	public Rete engine;
	private DomainAxioms indexOfAxioms;
	/**
	 * This method only ever clears destrUpdate and sets destrUpdateWarning, when an axiom's
	 * HoldsAt refers to a timepoint other than the axiom's own.
	 */
	public boolean destrUpdate = false;
	public boolean destrUpdateWarning = false;
	public int ruleSerialNum = 1;

	/**
	 * Each precond entry wraps a String[]. [0] is "test", "startNegAnd", "startDisjunction",
	 * "endNegAnd", "pos" or a negation. [1] is a name or test expression, [2] the arguments, [3]
	 * the timepoint and [4] the kind: "HoldsAt", "Happens" or "Predicate". Marker entries carry no
	 * arguments and are skipped wherever arguments or names are collected. The method returns both
	 * rules with line breaks kept, for display.
	 */
	public String AssertEffectAxiomDEFRULE(ValueVector precond,
		String predicate, String event, String eventArgs, String effect,
		String effectArgs, String time) throws JessException {
		Context c = engine.getGlobalContext();

		//getting precondition arguments:
		String preconditionArgumentsDefined = "";
		for (int j = 0; j < precond.size(); j++) {
			String[] str = (String[]) precond.get(j).javaObjectValue(c);
			if (str[0].equalsIgnoreCase("test"))
				continue;
			if (str[0].equalsIgnoreCase("startNegAnd"))
				continue;
			if (str[0].equalsIgnoreCase("startDisjunction"))
				continue;
			if (str[0].equalsIgnoreCase("endNegAnd"))
				continue;
			preconditionArgumentsDefined += str[2] + " ";
		}
		// This string holds every variable bound on the left-hand side. Effect variables are
		// looked up in it by plain substring search.
		preconditionArgumentsDefined += eventArgs;
		// postcondition variables can be used only if they are referenced either in the precondition or in the event
		Vector<String> effectArguments = new Vector<String>();
		Vector<String> undeclaredEffectArguments = new Vector<String>();
		String temp = new String(effectArgs);
		if (temp.length() > 0) {
			// This splits on single spaces, so "?a ?b" gives ["?a", "?b"]. The sort at position k
			// of the effect fluent must belong to argument k.
			while (temp.indexOf(" ") != -1) {
				effectArguments.add(new String(temp.substring(0,
						temp.indexOf(" "))));
				temp = temp.substring(temp.indexOf(" ") + 1);
			}
			effectArguments.add(temp);
			for (int k = 0; k < effectArguments.size(); k++) {
				// Only variables of sort "number" that appear in no precondition or event argument
				// are treated as undeclared. They must get their value from a test.
				if (effectArguments.get(k).startsWith("?"))
					if (indexOfAxioms.getArgumentsOfFluent(effect).get(k).toString().equalsIgnoreCase("number")) {
						if (preconditionArgumentsDefined.indexOf((String) effectArguments.get(k)) == -1) {
							undeclaredEffectArguments.add(effectArguments.get(k));
						}
					}
			}
		}
		String bindCommands = new String();

		String rule = new String();
		boolean insideNestedNeg = false, insideDisjunction = false;
		String args_no_space = effectArgs.replace(" ", "_");// used as name of
															// the rule

		// 1st EFFECT AXIOM RULE
		// ---------------------
		rule = new String("(defrule EFFECTAXIOMS::" + ruleSerialNum + "_AssertEffect_" + predicate);

		for (int j = 0; j < precond.size(); j++) {
			String[] str = (String[]) precond.get(j).javaObjectValue(c);
			if (str[0].equalsIgnoreCase("test"))
				continue;
			if (str[0].equalsIgnoreCase("startNegAnd"))
				continue;
			if (str[0].equalsIgnoreCase("startDisjunction"))
				continue;
			if (str[0].equalsIgnoreCase("endNegAnd"))
				continue;
			rule = rule.concat("_" + str[0] + str[1]);
		}
		rule = rule.concat("_" + event + "_" + effect + "_" + args_no_space);

		String arg = new String(effectArgs);

		// add the Time structure into the precondition
		rule = rule.concat("\n\t(Time (timepoint " + time + "))");

		rule = rule.concat("\n\t?event <- (event (name " + event + ") (arg "
				+ eventArgs + "))");

		rule = rule.concat("\n\t(EC (predicate Happens) (event ?event) (time "
				+ time + "))");

		for (int j = 0; j < precond.size(); j++) {
			String[] str = (String[]) precond.get(j).javaObjectValue(c);
			if (str[0].equalsIgnoreCase("test")) {
				// postcondition variables can be used only if they are referenced either in the precondition or in the event
				if (undeclaredEffectArguments.size() != 0) {
					boolean permittedTest = true;
					for (int k = 0; k < undeclaredEffectArguments.size(); k++)
						if (str[1].indexOf((String) undeclaredEffectArguments.get(k)) != -1) {
							permittedTest = false;
						}
					if (!permittedTest) {
						// the test uses an unbound postcondition variable, so it becomes a 'bind' on the right-hand side
						bindCommands = bindCommands.concat("\n (bind " + str[1].substring(2));
					} else {
						rule = rule.concat("\n\t(test " + str[1] + ")");
					}
				} else {
					rule = rule.concat("\n\t(test " + str[1] + ")");
				}
			} else if (str[0].equalsIgnoreCase("startNegAnd")) {
				insideNestedNeg = true;
				rule = rule.concat("\n\t(not (and");
			} else if (str[0].equalsIgnoreCase("startDisjunction")) {
				insideDisjunction = true;
				rule = rule.concat("\n\t(or ");
			} else if (str[0].equalsIgnoreCase("endNegAnd")) {
				if (insideNestedNeg) {
					insideNestedNeg = false;
					rule = rule.concat("\n\t))");
				} else if (insideDisjunction) {
					insideDisjunction = false;
					rule = rule.concat("\n\t)");
				}
			} else if (str[4].equalsIgnoreCase("HoldsAt")) {
				// Inside a disjunction, each literal's patterns are wrapped in their own "and" so
				// that together they form one branch of the "or".
				if (insideDisjunction)
					rule = rule.concat("\n\t(and ");
				if (str[0].equalsIgnoreCase("pos")) {
					// Pattern variables carry the precondition index j. This keeps them distinct
					// between preconditions of the same rule.
					rule = rule.concat("\n\t?f" + j + " <- (fluent (name "
							+ str[1] + ") (arg " + str[2] + "))");
					if (!insideNestedNeg) {

						rule = rule
								.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"
										+ j + " )");
						// if time is equal to the time from the strucutre
						// then we should make sure it is (or ?tf tfund)
						if (str[3].equalsIgnoreCase(time))
							rule = rule
									.concat(" (time ?tf"
											+ j
											+ "&:(or (eq ?tf"
											+ j
											+ " "
											+ str[3]
											+ ") (eq ?tf"
											+ j
											+ " -1)) ))");
						else
							rule = rule.concat(" (time " + str[3] + ")) ");
					} else {
						// Inside a negated group, the EC fact is matched through a separate
						// ?f<j>rxl variable and tied to the fluent by the explicit test below.
						rule = rule
								.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"
										+ j + "rxl ) ");
						// if time is equal to the time form the strucutre
						// then we should make sure it is (or ?tf tfund)
						if (str[3].equalsIgnoreCase(time))
							rule = rule
									.concat(" (time ?tf"
											+ j
											+ "&:(or (eq ?tf"
											+ j
											+ " "
											+ str[3]
											+ ") (eq ?tf"
											+ j
											+ " -1)) ))");
						else
							rule = rule.concat(" (time " + str[3] + ")) ");
						rule = rule.concat("\n\t(test (eq ?f" + j + " ?f" + j + "rxl))");
					}
				} else// The precondition HoldsAt is negated we wrap and
						// groups around it.
				{
					rule = rule.concat("\n\t(not (and");
					rule = rule.concat("\n\t\t?f" + j + " <- (fluent (name "
							+ str[1] + ") (arg " + str[2] + "))");
					rule = rule.concat("\n\t\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"
							+ j + "rxl ) ");
					// if time is equal to the time form the strucutre then
					// we should make sure it is (or ?tf tfund)
					if (str[3].equalsIgnoreCase(time))
						rule = rule.concat(" (time ?tf" + j + "&:(or (eq ?tf"
								+ j + " " + str[3] + ") (eq ?tf" + j
								+ " -1)) ))");
					else
						rule = rule.concat(" (time " + str[3] + ")) ");
					rule = rule.concat("\n\t\t(test (eq ?f" + j + " ?f" + j + "rxl))");
					rule = rule.concat("\n\t))");

				}
				if (insideDisjunction)
					rule = rule.concat(")");

			} else if (str[4].equalsIgnoreCase("Happens")) {
				if (insideDisjunction)
					rule = rule.concat("\n\t(and ");

				if (str[0].equalsIgnoreCase("pos")) {
					rule = rule.concat("\n\t?e" + j + " <- (event (name "
							+ str[1] + ") (arg " + str[2] + "))");
					if (!insideNestedNeg) {
						rule = rule
								.concat("\n\t(EC (predicate Happens) (event ?e"
										+ j + " ) (time " + str[3] + "))");
					} else { // we do not have a negated event but an event
								// deepar in a negated precondition
								// (endNegAnd)
						rule = rule
								.concat("\n\t(EC (predicate Happens) (event ?e"
										+ j + "rxl ) (time " + str[3] + "))");
						rule = rule.concat("\n\t(test (eq ?e" + j + " ?e"
								+ j + "rxl))");
					}
				}

				else // the precondition Happens is negated we wrap and
						// groups around it.
				{
					rule = rule.concat("\n\t(not (and");
					rule = rule.concat("\n\t?e" + j + " <- (event (name "
							+ str[1] + ") (arg " + str[2] + "))");
					rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"
							+ j + "rxl ) (time " + str[3] + "))");
					rule = rule.concat("\n\t\t(test (eq ?e" + j + " ?e" + j
							+ "rxl))");
					rule = rule.concat("\n\t))");

				}
				if (insideDisjunction)
					rule = rule.concat(")");

			} else if (str[4].equalsIgnoreCase("Predicate")) {
				if (insideDisjunction)
					rule = rule.concat("\n\t(and ");
				if (str[0].equalsIgnoreCase("pos")) {
					rule = rule.concat("\n\t(predicate (name " + str[1]
							+ ") (arg " + str[2] + "))");
				} else {
					rule = rule.concat("\n\t(not (predicate (name "
							+ str[1] + ") (arg " + str[2] + ")))");
				}
				if (insideDisjunction)
					rule = rule.concat(")");
			}
		}
		// bind the argument sorts of the effect fluent
		rule = rule.concat("\n\t(fluentDEF (name " + effect + ") (argSort ");
		int k = 0;
		rule = rule.concat(" ?sort" + k);
		while (arg.indexOf(" ") > 0) {
			k++;
			arg = arg.substring(arg.indexOf(" ") + 1);
			rule = rule.concat(" ?sort" + k);
		}
		rule = rule.concat("))");
		// adding the actual sorts
		arg = new String(effectArgs);
		k = 0;
		// Arguments of sort "number" get no sort fact, because they are values rather than
		// instances. The last argument is handled after the loop because it has no trailing space.
		while (arg.indexOf(" ") > 0) {
			if (!indexOfAxioms.getArgumentsOfFluent(effect).get(k).toString().equalsIgnoreCase("number")) {
				rule = rule.concat("\n\t(sort (name ?sort" + (k) + ") (instance " + arg.substring(0, arg.indexOf(" ")) + "))");
			}
			arg = arg.substring(arg.indexOf(" ") + 1);
			k++;
		}
		if (!indexOfAxioms.getArgumentsOfFluent(effect).get(k).toString().equalsIgnoreCase("number")) {
			rule = rule.concat("\n\t(sort (name ?sort" + (k) + ") (instance " + arg + "))");
		}
		// This guard stops the rule from firing again once the effect fluent exists.
		rule = rule.concat("\n\t(not (fluent (name " + effect + ") (arg " + effectArgs + ")))");// first effect
		// The binds are placed before the assert so that undeclared number variables have values
		// when the fluent is asserted.
		rule = rule.concat("\n=> " + bindCommands);
		rule = rule.concat("\n (assert (fluent (name " + effect + ") (arg " + effectArgs + ") )))");

		String rule4ui = "";// rule without removing \n\t for the user
							// interface
		rule4ui += ";%%%%%%%%%%%%%%%%%%%%\n";
		rule4ui += rule;

		rule4ui += "\n\n";
		// The display copy is taken before newlines and tabs are flattened for eval.
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");

		// If eval throws, the serial number is not advanced and the second rule is never built.
		engine.eval(rule);
		ruleSerialNum++;

		// 2nd EFFECT AXIOM RULE
		// ---------------------
		insideNestedNeg = false;
		insideDisjunction = false;
		rule = new String("(defrule EFFECTAXIOMS::" + ruleSerialNum + "_"
				+ predicate);
		for (int j = 0; j < precond.size(); j++) {
			String[] str = (String[]) precond.get(j).javaObjectValue(c);
			if (str[0].equalsIgnoreCase("test"))
				continue;
			if (str[0].equalsIgnoreCase("startNegAnd"))
				continue;
			if (str[0].equalsIgnoreCase("startDisjunction"))
				continue;
			if (str[0].equalsIgnoreCase("endNegAnd"))
				continue;
			rule = rule.concat("_" + str[0] + str[1]);
		}
		rule = rule.concat("_" + event + "_" + effect);
		// add the Time structure into the precondition
		rule = rule.concat("\n\t(Time (timepoint " + time + "))");

		rule = rule.concat("\n\t?event <- (event (name " + event + ") (arg "
				+ eventArgs + "))");

		rule = rule.concat("\n\t(EC (predicate Happens) (event ?event) (time "
				+ time + "))");

		// permit use of postcondition variable
		rule = rule.concat("\n\t?effect <- (fluent (name " + effect + ") (arg "
				+ effectArgs + "))");
		for (int j = 0; j < precond.size(); j++) {
			String[] str = (String[]) precond.get(j).javaObjectValue(c);
			if (str[0].equalsIgnoreCase("test"))
				rule = rule.concat("\n\t(test " + str[1] + ")");
			else if (str[0].equalsIgnoreCase("startNegAnd")) {
				insideNestedNeg = true;
				rule = rule.concat("\n\t(not (and");
			} else if (str[0].equalsIgnoreCase("startDisjunction")) {
				insideDisjunction = true;
				rule = rule.concat("\n\t(or ");
			} else if (str[0].equalsIgnoreCase("endNegAnd")) {
				if (insideNestedNeg) {
					insideNestedNeg = false;
					rule = rule.concat("\n\t))");
				} else if (insideDisjunction) {
					insideDisjunction = false;
					rule = rule.concat("\n\t)");
				}
			} else if (str[4].equalsIgnoreCase("HoldsAt")) {
				if (insideDisjunction)
					rule = rule.concat("\n\t(and ");
				if (str[0].equalsIgnoreCase("pos")) {
					rule = rule.concat("\n\t?f" + j + " <- (fluent (name "
							+ str[1] + ") (arg " + str[2] + "))");
					if (!insideNestedNeg) {
						rule = rule
								.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"
										+ j + " ) ");
						// if time is equal to the time from the strucutre
						// then we should make sure it is (or ?tf tfund)
						if (str[3].equalsIgnoreCase(time))
							rule = rule
									.concat(" (time ?tf"
											+ j
											+ "&:(or (eq ?tf"
											+ j
											+ " "
											+ str[3]
											+ ") (eq ?tf"
											+ j
											+ " -1)) ))");
						else {
							rule = rule.concat(" (time " + str[3] + ")) ");
							// Only this second rule checks for past timepoints. The message uses
							// ruleSerialNum - 1, which is the number of the first rule of the
							// pair. For example, for rules 5 and 6 the message reports Axiom 5.
							destrUpdate = false;
							destrUpdateWarning = true;
							System.out
									.println("-------> WARNING! Axiom "
											+ (ruleSerialNum - 1)
											+ " refers to past timepoints (variable "
											+ str[3]
											+ ") and cannot be used with destructive update!");
						}
					} else {
						rule = rule
								.concat("\n\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"
										+ j + "rxl ) ");
						// if time is equal to the time form the strucutre
						// then we should make sure it is (or ?tf tfund)
						if (str[3].equalsIgnoreCase(time))
							rule = rule
									.concat(" (time ?tf"
											+ j
											+ "&:(or (eq ?tf"
											+ j
											+ " "
											+ str[3]
											+ ") (eq ?tf"
											+ j
											+ " -1)) ))");
						else {
							rule = rule.concat(" (time " + str[3] + ")) ");
							destrUpdate = false;
							destrUpdateWarning = true;
							System.out
									.println("-------> WARNING! Axiom "
											+ (ruleSerialNum - 1)
											+ " refers to past timepoints (variable "
											+ str[3]
											+ ") and cannot be used with destructive update!");
						}
						rule = rule.concat("\n\t(test (eq ?f" + j + " ?f" + j
								+ "rxl))");
					}
				} else
				// The precondition HoldsAt is negated we wrap and groups
				// around it.
				{
					rule = rule.concat("\n\t(not (and");
					rule = rule.concat("\n\t\t?f" + j + " <- (fluent (name "
							+ str[1] + ") (arg " + str[2] + "))");
					rule = rule.concat("\n\t\t(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"
							+ j + "rxl ) ");
					// if time is equal to the time from the strucutre then
					// we should make sure it is (or ?tf tfund)
					if (str[3].equalsIgnoreCase(time))
						rule = rule.concat(" (time ?tf" + j + "&:(or (eq ?tf"
								+ j + " " + str[3] + ") (eq ?tf" + j
								+ " -1)) ))");
					else {
						rule = rule.concat(" (time " + str[3] + ")) ");
						destrUpdate = false;
						destrUpdateWarning = true;
						System.out
								.println("-------> WARNING! Axiom "
										+ (ruleSerialNum - 1)
										+ " refers to past timepoints (variable "
										+ str[3]
										+ ") and cannot be used with destructive update!");
					}
					rule = rule.concat("\n\t\t(test (eq ?f" + j + " ?f" + j + "rxl))");
					rule = rule.concat("\n\t))");

				}
				if (insideDisjunction)
					rule = rule.concat(")");

			} else if (str[4].equalsIgnoreCase("Happens")) {
				if (insideDisjunction)
					rule = rule.concat("\n\t(and ");

				if (str[0].equalsIgnoreCase("pos")) {
					rule = rule.concat("\n\t?e" + j + " <- (event (name "
							+ str[1] + ") (arg " + str[2] + "))");
					if (!insideNestedNeg) {
						rule = rule
								.concat("\n\t(EC (predicate Happens) (event ?e"
										+ j + " ) (time " + str[3] + "))");
					} else { // we do not have a negated event but an event
								// deepar in a negated precondition
								// (endNegAnd)
						rule = rule
								.concat("\n\t(EC (predicate Happens) (event ?e"
										+ j + "rxl ) (time " + str[3] + "))");
						rule = rule.concat("\n\t(test (eq ?e" + j + " ?e"
								+ j + "rxl))");
					}
				}

				else // the precondition Happens is negated we wrap and
						// groups around it.
				{
					rule = rule.concat("\n\t(not (and");
					rule = rule.concat("\n\t?e" + j + " <- (event (name "
							+ str[1] + ") (arg " + str[2] + "))");
					rule = rule.concat("\n\t(EC (predicate Happens) (event ?e"
							+ j + "rxl ) (time " + str[3] + "))");
					rule = rule.concat("\n\t\t(test (eq ?e" + j + " ?e" + j
							+ "rxl))");
					rule = rule.concat("\n\t))");
				}
				if (insideDisjunction)
					rule = rule.concat(")");

			} else if (str[4].equalsIgnoreCase("Predicate")) {
				if (insideDisjunction)
					rule = rule.concat("\n\t(and ");
				if (str[0].equalsIgnoreCase("pos")) {
					rule = rule.concat("\n\t(predicate (name " + str[1]
							+ ") (arg " + str[2] + "))");
				} else {
					rule = rule.concat("\n\t(not (predicate (name "
							+ str[1] + ") (arg " + str[2] + ")))");
				}
				if (insideDisjunction)
					rule = rule.concat(")");
			}

		}
		// The asserted EC fact links the triggering event to the effect fluent at the axiom's
		// timepoint, under the given predicate name.
		rule = rule.concat("\n=> (assert (EC (predicate " + predicate
				+ ")\n\t(epistemic no)\n\t(event ?event)\n\t(posLtrs ?effect)\n\t(time "
				+ time + "))))");
		rule4ui += rule;
		rule4ui += "\n\n";
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");

		engine.eval(rule);
		ruleSerialNum++;
		// The returned text holds both rules, each preceded or followed by a blank line, in the
		// same layout that was evaluated.
		return rule4ui;
	}
}
