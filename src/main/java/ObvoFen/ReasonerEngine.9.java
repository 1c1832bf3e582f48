package ObvoFen;
import java.util.Vector;

import jess.Context;
import jess.JessException;
import jess.Rete;
import jess.ValueVector;

public class ReasonerEngine
{
	public Rete engine;

	/**
	 * Shared by all rule builders and put into each rule name, so every defined rule gets a
	 * distinct name.
	 */
	public int ruleSerialNum = 1;

	/**
	 * Defines a STATECONSTRT rule that asserts the head fluent as known positive ("pos") or
	 * negative (anything else) at ?t. Each precond value wraps a String[]: [0] sign or "test", [1]
	 * name or test expression, [2] args, [3] time, [4] "HoldsAt" or "Happens". Non-test entries
	 * need all five. Non-HoldsAt entries only add to the rule name. Returns the multi-line text
	 * for display, while the engine gets a one-line copy.
	 */
	public String AssertDECKTStateConstraintDEFRULE(ValueVector precond, String fluentState, String headFluent, String fluentArgs, String time) throws JessException
	{
		Context c = engine.getGlobalContext(); // global context retains internal rete objects
		String rule = new String();
		rule = "(defrule STATECONSTRT::" + "DECKT_" + ruleSerialNum + "_StateConstr";

		//add fluent and event predicates to the rule name
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add fluent and event predicates
			if (!str[0].equalsIgnoreCase("test"))
				rule += "_" + str[0] +str[1];
		}
		rule += "_" + fluentState + "_" + headFluent;

		rule += "\n\t(Time (timepoint " + time + "))";

		rule += "\n\t?headFluent <- (fluent (name " + headFluent + ") (arg " + fluentArgs + "))";

		//add fluent and event predicates
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add either test predicates, or fluent instances preconditions
			if (str[0].equalsIgnoreCase("test"))
				rule += "\n\t(test " + str[1] + ")";

			else if (str[4].equalsIgnoreCase("HoldsAt"))
			{
				// ?f is numbered by position in precond, so names stay unique even where entries
				// are skipped. All HoldsAt patterns share ?t, so they must be known at the same
				// time.
				rule += "\n\t?f" + j + " <- (fluent (name " + str[1] + ") (arg " + str[2] + "))";

				if (str[0].equalsIgnoreCase("pos"))
					rule += "\n\t(EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f" + j +  " ) (time ?t))";
				else
					rule += "\n\t(EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f" + j +  " ) (time ?t))";
			}
		}

		//add effect to rule's consequent
		if (fluentState.equalsIgnoreCase("pos"))
			rule += "\n=> (assert (EC (predicate HoldsAt)\n\t(epistemic Knows)\n\t(posLtrs ?headFluent)\n\t(time ?t))))";
		else
			rule += "\n=> (assert (EC (predicate HoldsAt)\n\t(epistemic Knows)\n\t(negLtrs ?headFluent)\n\t(time ?t))))";

		//return formatted rule for the GUI//
		String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n" +  rule + "\n\n");

		//format rule to eliminate carriage returns and tabs//
		rule = rule.replace("\n", " ");
		// Tabs are dropped rather than turned into spaces. This keeps tokens apart only because
		// every tab here follows a newline that became a space. Tabs inside caller-supplied names
		// or arguments are removed too.
		rule = rule.replace("\t", "");

		//define the rule in the engine//
		engine.eval(rule);
		// Reached only after eval succeeds, so a rejected rule does not use up a serial number.
		ruleSerialNum++;

		return rule4ui;
	}



	/**
	 * Defines, in order, one rule per precondition from AssertFluentInstanceWhenEvent, then an
	 * EFFECTAXIOMS rule asserting the event and its "_pot" copy, then a TRIGGERAXIOMS rule marking
	 * that event as happening at time. All texts are joined for display. The first loop reads
	 * index 2 of every entry, so test and marker entries also need three elements.
	 */
	public String AssertDECKTTR1TriggerAxiomDEFRULE(ValueVector precond, String event, String eventArgs, String time) throws JessException
	{
		Context c = engine.getGlobalContext(); // global context retains internal rete objects
		String rule = new String();

		//insert precondition fluent instances if necessary//
		String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n");
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);
			rule = AssertFluentInstanceWhenEvent(str[1], str[2], new String(), new String(), time);

			//collect the rule for the GUI
			rule4ui = rule4ui.concat(rule + "\n\n");

			//format rule to eliminate carriage returns and tabs//
			rule = rule.replace("\n", " ");
			rule = rule.replace("\t", "");

			//define the rule in the engine//
			engine.eval(rule);
		}

		//add event instance assertion
		rule = new String("(defrule EFFECTAXIOMS::" + "DECKT" + ruleSerialNum + "_Trigger_AssertEvent");

		//add fluent instances to the rule name
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add fluent and event predicates
			if (!str[0].equalsIgnoreCase("test") && !str[0].equalsIgnoreCase("startNegAnd") && !str[0].equalsIgnoreCase("endNegAnd"))
				rule += "_" + str[0] +str[1];
		}
		rule += "_" + event;

		//add fluent and event predicates
		for (int j=0; j<precond.size(); j++ )
		{
			// Entries between a startNegAnd and an endNegAnd marker land inside one (not (and
			// ...)) group, so the markers must come in matching pairs.
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//skip test predicates, add fluent and event preconditions
			if (str[0].equalsIgnoreCase("test"))
				continue;

			else
			{
				//add negative conjuction operator
				if (str[0].equalsIgnoreCase("startNegAnd"))
					rule += "\n\t(not (and";
				else if (str[0].equalsIgnoreCase("endNegAnd"))
					rule += "\n\t))";

				//add either HoldsAt or Happens predicate
				else if (str[4].equalsIgnoreCase("HoldsAt"))
				{
					if (str[0].equalsIgnoreCase("pos"))
						rule += "\n\t?f" + j + " <- (fluent (name " + str[1] + ") (arg " + str[2] + "))";
					else
						rule += "\n\t?f" + j + " <- (fluent (name " + str[1] + ") (arg " + str[2] + "))";
				}
				else if (str[4].equalsIgnoreCase("Happens"))
				{
					if (str[0].equalsIgnoreCase("pos"))
					{
						rule += "\n\t?e" + j + " <- (event (name " + str[1] + ") (arg " + str[2] + "))";
						rule += "\n\t(EC (predicate Happens) (event ?e" + j +  " ) (time " + str[3] + "))";
					}
					else
					{
						rule += "\n\t(not (and";
						rule += "\n\t?e" + j + " <- (event (name " + str[1] + ") (arg " + str[2] + "))";
						rule += "\n\t(EC (predicate Happens) (event ?e" + j +  " ) (time " + str[3] + "))";
						rule += "\n\t))";
					}
				}
			}
		}

		//add event definition with one sort variable per space-separated argument
		String arg = new String(eventArgs + "");

		rule += "\n\t(eventDEF (name " + event + ") (argSort ";
		int k=0;
		rule += " ?sort" + k;
		// Adds one ?sort variable per space-separated argument: "a b c" gives (argSort ?sort0
		// ?sort1 ?sort2). Arguments must be split by single spaces with no leading space, since a
		// space at index 0 ends the loop.
		while (arg.indexOf(" ") > 0)
		{
			k++;
			arg = arg.substring(arg.indexOf(" ")+1);
			rule += " ?sort" + k;
		}
		rule += "))";

		arg = new String(eventArgs + "");
		k=0;
		// Splits exactly like the loop above, so each ?sortk gets one (sort ...) pattern. "a b c"
		// gives instances a, b and c for ?sort0 to ?sort2.
		while (arg.indexOf(" ") > 0)
		{
			rule += "\n\t(sort (name ?sort" + k + ") (instance "+ arg.substring(0, arg.indexOf(" "))+ "))";
			arg = arg.substring(arg.indexOf(" ")+1);
			k++;
		}
		rule += "\n\t(sort (name ?sort" + k + ") (instance " + arg + "))";

		rule += "\n=> (assert (event (name "+ event + ") (arg " + eventArgs +  ") ))";
		// The "_pot" copy is the event the TR2 and TR3 rules match as ?pot_event.
		rule += "\n (assert (event (name "+ event + "_pot) (arg " + eventArgs +  ") )))";

		//return formatted rule for the GUI//
		rule4ui = rule4ui.concat(rule + "\n\n");

		//format rule to eliminate carriage returns and tabs//
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");

		//define the rule in the engine//
		engine.eval(rule);
		ruleSerialNum++;

		//add event itself
		rule = new String("(defrule TRIGGERAXIOMS::" + "DECKT_" + ruleSerialNum + "_TR1_Trigger");

		//add fluent and event predicates to the rule name
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add fluent and event predicates
			if (!str[0].equalsIgnoreCase("test"))
				rule += "_" + str[0] +str[1];
		}
		rule += "_" + event;

		//time which must be same as time of fluent precondition(s)
		rule += "\n\t(Time (timepoint " + time + "))";

		rule += "\n\t?event <- (event (name " + event + ") (arg " + eventArgs + "))";

		//add fluent and event predicates
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add either test predicates, or fluent preconditions
			if (str[0].equalsIgnoreCase("test"))
				rule += "\n\t(test " + str[1] + ")";

			else
			{
				rule += "\n\t?f" + j + " <- (fluent (name " + str[1] + ") (arg " + str[2] + "))";
				if (str[0].equalsIgnoreCase("pos"))
					rule += "\n\t(EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f" + j +  " ) (negLtrs ) (time " + str[3] + "))";
				else
					rule += "\n\t(EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f" + j +  " ) (posLtrs ) (time " + str[3] + "))";
			}
		}

		//add effect to rule's consequent
		rule += "\n=> (assert (EC (predicate Happens)\n\t(epistemic no)\n\t(event ?event)\n\t(time " + time + "))))";

		//return formatted rule for the GUI//
		rule4ui = rule4ui.concat(rule + "\n\n");

		//format rule to eliminate carriage returns and tabs//
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");

		//define the rule in the engine//
		engine.eval(rule);
		ruleSerialNum++;

		return rule4ui;
	}



	/**
	 * Asserts that the "_pot" event happens at time when none of these holds: a precondition is
	 * known false at time, or the event is already known to happen at time. At least one
	 * precondition must not be known at time-1 and must be able to become true through an event
	 * happening at time-1.
	 */
	public String AssertDECKTTR2TriggerAxiomDEFRULE(ValueVector precond, String event, String eventArgs, String time) throws JessException
	{
		Context c = engine.getGlobalContext(); // global context retains internal rete objects
		String rule = new String("(defrule TRIGGERAXIOMS::" + "DECKT_" + ruleSerialNum + "_TR2_Trigger");

		//add fluent and event predicates to the rule name
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add fluent and event predicates
			if (!str[0].equalsIgnoreCase("test"))
				rule += "_" + str[0] +str[1];
		}
		rule += "_" + event;

		//time which must be same as time of fluent precondition(s)
		rule += "\n\t(Time (timepoint " + time + "))";

		//add fluent instance non-holding clauses
		String posLtrsPrecons = new String();
		String negLtrsPrecons = new String();
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add either test predicates, or fluent preconditions
			if (str[0].equalsIgnoreCase("test"))
				rule += "\n\t(test " + str[1] + ")";

			//ensure that negations are not true
			else
			{
				rule += "\n\t?f" + j + " <- (fluent (name " + str[1] + ") (arg " + str[2] + "))";

				if (str[0].equalsIgnoreCase("pos"))
				{
					rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f" + j +  " ) (posLtrs ) (time " + time + ")))";
					posLtrsPrecons = posLtrsPrecons.concat(" ?f" + j);
				}
				else
				{
					rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f" + j +  " ) (negLtrs ) (time " + time + ")))";
					negLtrsPrecons = negLtrsPrecons.concat(" ?f" + j);
				}
			}
		}

		//with several preconditions, make sure their combined negation is not known
		if (precond.size() > 1)
		{
			rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) ";
			if (negLtrsPrecons.length() > 0)
				rule += "(posLtrs $?pF&:(= 0 (length$ (complement$ (create$ " + negLtrsPrecons + ") (create$ $?pF)))))";
			else
				rule += "(posLtrs )";
			if (posLtrsPrecons.length() > 0)
				rule += " (negLtrs $?nF&:(= 0 (length$ (complement$ (create$ " + posLtrsPrecons + ") (create$ $?nF)))))";
			else
				rule += " (negLtrs )";
			rule += " (time " + time + ")))";
		}

		//need to make sure each precondition can possibly be made true
		rule += "\n\t(or ";

		//possible to make each fluent precondition true
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add event predicates that could make each fluent precondition true
			if (str[0].equalsIgnoreCase("pos"))
			{
				rule += "\n\t(and (not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f" + j + " ) (negLtrs ) (time ?t1&:(= ?t1 (- " + time + " 1)))))";
				rule += "\n\t\t(EC (predicate Happens) (event ?e) (time ?t1&:(= ?t1 (- " + time + " 1))))";
				rule += "\n\t\t(EC (predicate KmInitiate) (event ?e) (posLtrs ?f" + j +  " ) (time ?t1&:(= ?t1 (- " + time + " 1)))))";
			}
			else
			{
				rule += "\n\t(and (not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f" + j + " ) (posLtrs ) (time ?t1&:(= ?t1 (- " + time + " 1)))))";
				rule += "\n\t\t(EC (predicate Happens) (event ?e) (time ?t1&:(= ?t1 (- " + time + " 1))))";
				rule += "\n\t\t(EC (predicate KmTerminate) (event ?e) (posLtrs ?f" + j +  " ) (time ?t1&:(= ?t1 (- " + time + " 1)))))";
			}
		}
		// Closes the (or ...). Jess turns each (and ...) branch into its own subrule, so ?e and
		// ?t1 can be reused per branch.
		rule += ")";

		rule += "\n\t?event <- (event (name " + event + ") (arg " + eventArgs + "))";
		rule += "\n\t(not (EC (predicate Happens) (event ?event) (time " + time + ")))";

		//add potential event instance
		rule += "\n\t?pot_event <- (event (name " + event + "_pot) (arg " + eventArgs + "))";

		//add effect to rule's consequent
		rule += "\n=> (assert (EC (predicate Happens)\n\t(epistemic no)\n\t(event ?pot_event)\n\t(time " + time + "))))";

		//return formatted rule for the GUI//
		String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n" + rule + "\n\n");

		//format rule to eliminate carriage returns and tabs//
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");

		//define the rule in the engine//
		engine.eval(rule);
		ruleSerialNum++;

		return rule4ui;
	}



	/**
	 * Every precond entry is treated as a fluent: test entries are not handled, and any sign other
	 * than "pos" counts as negative. predicate values other than Initiates or Terminates add no
	 * check on the effect fluent.
	 */
	public String AssertDECKTTR3TriggerAxiomDEFRULE(ValueVector precond, String event, String eventArgs, String predicate, String effect, String effectArgs, String time) throws JessException
	{
		Context c = engine.getGlobalContext(); // global context retains internal rete objects
		String rule = new String("(defrule EFFECTAXIOMS::" + "DECKT_" + ruleSerialNum + "_TR3_Trigger");

		//add fluent and event predicates to the rule name
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add fluent and event predicates
			rule += "_" + str[0] +str[1];
		}
		rule += "_" + event;

		//time which must be same as time of fluent precondition(s)
		rule += "\n\t(Time (timepoint " + time + "))";

		//add fluent and event predicates
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);

			//add fluent preconditions
			rule += "\n\t?f" + j + " <- (fluent (name " + str[1] + ") (arg " + str[2] + "))";
			if (str[0].equalsIgnoreCase("pos"))
				rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f" + j +  " ) (posLtrs ) (time " + time + ")))";
			else
				rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f" + j +  " ) (negLtrs ) (time " + time + ")))";
		}

		//add effect fluent and event if not already determined
		rule += "\n\t?effect <- (fluent (name " + effect + ") (arg " + effectArgs + "))";
		if (predicate.equalsIgnoreCase("Initiates"))
			rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?effect ) (negLtrs ) (time " + time + ")))";
		else if (predicate.equalsIgnoreCase("Terminates"))
			rule += "\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?effect ) (posLtrs ) (time " + time + ")))";

		rule += "\n\t?event <- (event (name " + event + ") (arg " + eventArgs + "))";
		rule += "\n\t(not (EC (predicate Happens) (event ?event) (time " + time + ")))";

		//add potential event instance
		rule += "\n\t?pot_event <- (event (name " + event + "_pot) (arg " + eventArgs + "))";

		//add effect to rule's consequent
		rule += "\n=> (assert (EC (predicate Terminates)\n\t(event ?pot_event)\n\t(epistemic KP)\n\t(posLtrs ?effect)\n\t(time " + time + ")))";
		// This assert ends with one more ")" than the first because it also closes the defrule;
		// keep that balance when editing a consequent.
		rule += "\n (assert (EC (predicate Terminates)\n\t(event ?pot_event)\n\t(epistemic KP)\n\t(negLtrs ?effect)\n\t(time " + time + "))))";

		//return formatted rule for the GUI//
		String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n" + rule + "\n\n");

		//format rule to eliminate carriage returns and tabs//
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");

		//define the rule in the engine//
		engine.eval(rule);
		ruleSerialNum++;

		return rule4ui;
	}



	//helper method for recursively converting infix to prefix
	String getPrefix(String infix, String prefix)
	{
		//base case
		if (infix.startsWith(")"))
			return prefix;

		Vector operands = new Vector();
		String operator = new String();

		infix = infix.substring(1);

		//read and process next token in infix
		do
		{
			//operand is another left parenthesis so recursively get prefix for operand
			if (infix.startsWith("("))
			{
				String newOperand = new String(getPrefix(infix, prefix));

				operands.add(newOperand);

				//skip past the parenthesised operand
				int counter = 0;
				int parenthesis = 0;
				boolean exit_loop = false;
				// Skips the nested group just converted. Depth rises on "(" and falls on ")", and
				// the scan stops at the first character outside any group, so infix resumes right
				// after the matching ")". If the string runs out first, its last character is
				// kept.
				while (true)
				{
					if (infix.charAt(counter) != '(' && parenthesis == 0)
					{
						exit_loop = true;
						counter--;
					}
					else if (infix.charAt(counter) == '(')
					{
						parenthesis++;
					}
					else if (infix.charAt(counter) == ')')
					{
						parenthesis--;
					}
					counter++;

					if (exit_loop || counter >= infix.length())
						break;
				}
				if (exit_loop)
					infix = infix.substring(counter);
				else
					infix = infix.substring(counter-1);
			}

			//read and add a literal operand to the operand vector
			if (!infix.startsWith("+") && !infix.startsWith("-") && !infix.startsWith("*") && !infix.startsWith("/") && !infix.startsWith("=") && !infix.startsWith("<") && !infix.startsWith(">"))
			{
				if (!infix.startsWith(")"))
				{
					String newOperand = new String();
					do
					{
						newOperand = newOperand.concat(infix.substring(0,1));
						infix = infix.substring(1);

					} while (!infix.startsWith("+") && !infix.startsWith("-") && !infix.startsWith("*") && !infix.startsWith("/") && !infix.startsWith("=") && !infix.startsWith("<") && !infix.startsWith(">") && !infix.startsWith(")"));
					operands.add(newOperand);
				}
			}

			//set operator and proceed to next token in infix
			else if (infix.startsWith("<>"))
			{
				operator = new String("neq");
				infix = infix.substring(2);
			}
			else if (infix.startsWith("<="))
			{
				operator = new String("<=");
				infix = infix.substring(2);
			}
			else if (infix.startsWith(">="))
			{
				operator = new String(">=");
				infix = infix.substring(2);
			}
			else
			{
				operator = infix.substring(0, 1);
				infix = infix.substring(1);
			}

		} while (!infix.startsWith(")"));

		//concatenate operator and operands to produce expression prefix
		String newPrefix = new String("(" + operator);
		for (int i=0; i<operands.size(); i++)
			newPrefix = newPrefix.concat(" " + operands.elementAt(i));
		newPrefix = newPrefix.concat(")");

		return newPrefix;
	}


}
