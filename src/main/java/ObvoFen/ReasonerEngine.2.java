package ObvoFen;

import java.util.Enumeration;
import java.util.Vector;
import jess.JessException;
import jess.ValueVector;

public class ReasonerEngine
{
	private DomainAxioms indexOfAxioms;
	/**
	 * When true, effect axioms, state constraints and trigger axioms also produce the DECKT rules,
	 * concatenated after or instead of the basic rule.
	 */
	public boolean useDECKT = false;
	
	/**
	 * Parses one Event Calculus formula, records declarations and axioms in indexOfAxioms, and
	 * returns the generated rule text. The order of the branches decides the formula kind. A
	 * formula without its expected "(" or ")" makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String ParseAndAssertECFormula(String formula) throws JessException
	{		
		// All spaces are removed first, so the prefix tests and comma splitting below need no
		// trimming. For example, "sort: agent(a, b)" becomes "sort:agent(a,b)".
		formula = formula.replaceAll(" ", "");
		if (formula.startsWith("sort:")) {
			String sortName = new String(formula.substring(formula.indexOf(":") + 1,formula.indexOf("(")));
			formula = formula.substring(formula.indexOf("(") + 1);
			ValueVector vv = new ValueVector();
			boolean moreObjects = true;
			// Each argument ends at the next comma, and the last one ends at the first ")". For
			// example, "agent(a,b)" gives [a, b]; empty parentheses give one empty string.
			do {
				if (formula.indexOf(",") != -1) {
					vv.add(formula.substring(0, formula.indexOf(",")));
					formula = formula.substring(formula.indexOf(",") + 1);
				}
				else {
					vv.add(formula.substring(0, formula.indexOf(")")));
					moreObjects = false;
				}
			} while (moreObjects);
			indexOfAxioms.addObject(sortName, vv);
			return AssertDomainObjectDEFFACTS(sortName, vv);
		}
		if ((formula.startsWith("fluent:"))||(formula.startsWith("event:"))) {
			String predicate = new String(formula.substring(0,formula.indexOf(":")));
			String predname = new String(formula.substring(formula.indexOf(":") + 1,formula.indexOf("(")));
			formula = formula.substring(formula.indexOf("(") + 1);
			ValueVector vv = new ValueVector();
			boolean moreObjects = true;
			do {
				if (formula.indexOf(",") != -1) {
					vv.add(formula.substring(0, formula.indexOf(",")));
					formula = formula.substring(formula.indexOf(",") + 1);
				}
				else {
					vv.add(formula.substring(0, formula.indexOf(")")));
					moreObjects = false;
				}
			} while (moreObjects);
			indexOfAxioms.addFluentOrEvent(predicate, predname, vv);
			return AssertDomainFluentOrEventDEFRULE(predicate, predname, vv);
		}
		if (formula.startsWith("predicate:")) {
			String predname = new String(formula.substring(formula.indexOf(":") + 1,formula.indexOf("(")));
			formula = formula.substring(formula.indexOf("(") + 1);
			ValueVector vv = new ValueVector();
			boolean moreObjects = true;
			do {
				if (formula.indexOf(",") != -1) {
					vv.add(formula.substring(0, formula.indexOf(",")));
					formula = formula.substring(formula.indexOf(",") + 1);
				}
				else {
					vv.add(formula.substring(0, formula.indexOf(")")));
					moreObjects = false;
				}
			} while (moreObjects);
			indexOfAxioms.addPredicate(predname, vv);
			return AssertDomainPredicateDefinitionDEFRULE(predname, vv);
		}
		// The "=>" checks keep implications out of the fact branches, so they reach the axiom
		// parsing below.
		if ((formula.startsWith("HoldsAt"))&&(formula.indexOf("=>") == -1)) {
			formula = formula.substring(formula.indexOf("(") + 1);
			String epistemic = new String("no");
			if (formula.startsWith("Knows")) {
				epistemic = new String("Knows");
				formula = formula.substring(formula.indexOf("(") + 1);
			}
			else if (formula.startsWith("KP")) {
				epistemic = new String("KP");
				formula = formula.substring(formula.indexOf("(") + 1);
			}
			ValueVector fluents = new ValueVector();			
			boolean moreFluents;
			// Disjuncts are separated by "v" directly after a literal's ")". For example,
			// "HoldsAt(~On(a,b)vOff(a),3)" gives {neg, On, "a b"} and {pos, Off, "a"}, with time
			// 3.
			do {
				String[] fluentLiteral = new String[3];
				if (formula.startsWith("~")) {
					fluentLiteral[0] = new String("neg");
					formula = formula.substring(1);
				}
				else
					fluentLiteral[0] = new String("pos");	
				fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
				fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
				fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
				fluents.add(fluentLiteral);
				moreFluents = false;
				formula = formula.substring(formula.indexOf(")") + 1);
				if (formula.startsWith("v")) {
					moreFluents = true;
					formula = formula.substring(1);
				}
			}
			while(moreFluents);
			// The time is the text after the first remaining comma up to the last ")". It must be
			// an integer here or valueOf throws NumberFormatException, whereas Happens and
			// ReleasedAt keep the time as a string.
			int time = Integer.valueOf(formula.substring(formula.indexOf(",") + 1,formula.lastIndexOf(")")));
			// Facts are added to the index only when the name equals "Model 1", ignoring case. The
			// rule text is returned either way.
			if (this.getName().equalsIgnoreCase("Model 1"))
				indexOfAxioms.addHoldsAtAxiom(epistemic, fluents, time);
			return AssertHoldsAtFluentDEFRULE(epistemic, fluents, time);
		}
		if ((formula.startsWith("Happens"))&&(formula.indexOf("=>") == -1)) {
			formula = formula.substring(formula.indexOf("(") + 1);
			String event = formula.substring(0, formula.indexOf("("));
			// For example, "Happens(Move(a,b),t)" gives event Move, args "a b" and time "t".
			// Argument commas become spaces throughout.
			String args = formula.substring(formula.lastIndexOf("(") + 1,formula.indexOf(")"));
			args = args.replace(",", " ");
			formula = formula.substring(formula.indexOf(")") + 1);
			String time = formula.substring(formula.indexOf(",") + 1,formula.lastIndexOf(")"));
			if (this.getName().equalsIgnoreCase("Model 1"))
				indexOfAxioms.addHappensAxiom(event, args, time);
			return AssertHappensEventDEFRULE(event, args, time);
		}
		if ((formula.startsWith("ReleasedAt"))&&(formula.indexOf("=>") == -1)) {
			formula = formula.substring(formula.indexOf("(") + 1);
			String fluent = formula.substring(0, formula.indexOf("("));
			String args = formula.substring(formula.lastIndexOf("(") + 1,formula.indexOf(")"));
			args = args.replace(",", " ");
			formula = formula.substring(formula.indexOf(")") + 1);
			String time = formula.substring(formula.indexOf(",") + 1,formula.lastIndexOf(")"));
			return AssertReleasedAtDEFRULE(fluent, args, time);
		}
		if ((formula.startsWith("Predicate("))) {
			formula = formula.substring(formula.indexOf("(") + 1);
			String pred = formula.substring(0, formula.indexOf("("));
			String args = formula.substring(formula.lastIndexOf("(") + 1,formula.indexOf(")"));
			args = args.replace(",", " ");
			if (this.getName().equalsIgnoreCase("Model 1"))
				indexOfAxioms.addPredicateAxiom(pred, args);
			return AssertPredicateDEFRULE(pred, args);
		}
		// Any formula that mentions these keywords anywhere is treated as an effect axiom, with or
		// without "=>". This is tested before the state-constraint and trigger branches, so it
		// takes precedence over them.
		if ((formula.indexOf("Initiates") != -1)||(formula.indexOf("Terminates") != -1)||(formula.indexOf("Releases") != -1))
		{
			//parse effect axioms
			ValueVector preconditions = new ValueVector();
			// Preconditions holds three entry shapes: String[5] {sign, name, args, time, kind},
			// where kind is Happens, HoldsAt or Predicate and a Predicate has an empty time;
			// String[2] {"test", prefix expression}; and String[1] markers startNegAnd,
			// startDisjunction and endNegAnd.
			if (formula.indexOf("=>") != -1) {
				boolean moreFluents;
				do {
					String[] fluentLiteral = new String[5];
					// "~(" opens a negated group and "(" opens a disjunction group. A ")" directly
					// after a literal is recorded as endNegAnd, whichever opener it closes.
					if (formula.startsWith("~(")) {
						String[] startNeg = new String[1];
						startNeg[0] = "startNegAnd";
						preconditions.add(startNeg);
						formula = formula.substring(2);
					}
					if (formula.startsWith("(")) {
						String[] startNeg = new String[1];
						startNeg[0] = "startDisjunction";
						preconditions.add(startNeg);
						formula = formula.substring(1);
					}
					if (formula.startsWith("~")) {
						fluentLiteral[0] = new String("neg");
						formula = formula.substring(1);
					}
					else
						fluentLiteral[0] = new String("pos");
					if (formula.startsWith("{")) {
						String[] equation = new String[2];
						equation[0] = "test";
						String infix = new String(formula.substring(formula.indexOf("{") + 1,formula.indexOf("}")));
						infix = new String("(" + infix + ")");						
						equation[1] = getPrefix(infix,"");
						equation[1] = equation[1].replace(",", " ");
						preconditions.add(equation);
						formula = formula.substring(formula.indexOf("}") + 1);
					}
					else if (formula.startsWith("Happens")) {
						fluentLiteral[4] = new String("Happens");					
						formula = formula.substring(formula.indexOf("(") + 1);
						fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
						fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
						fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
						// The +2 skips the ")" and "," between the arguments and the time. For
						// example, "Move(a,b),t)^..." leaves "t)^...".
						formula = formula.substring(formula.indexOf(")") + 2);
						fluentLiteral[3] = new String(formula.substring(0,formula.indexOf(")")));
						preconditions.add(fluentLiteral);
						formula = formula.substring(formula.indexOf(")") + 1);
					}
					else if (formula.startsWith("HoldsAt")) {
						fluentLiteral[4] = new String("HoldsAt");					
						formula = formula.substring(formula.indexOf("(") + 1);
						fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
						fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
						fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
						formula = formula.substring(formula.indexOf(")") + 2);
						fluentLiteral[3] = new String(formula.substring(0,formula.indexOf(")")));
						preconditions.add(fluentLiteral);
						formula = formula.substring(formula.indexOf(")") + 1);
					}
					else {
						fluentLiteral[4] = new String("Predicate");					
						fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
						fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
						fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
						fluentLiteral[3] = new String();
						preconditions.add(fluentLiteral);
						formula = formula.substring(formula.indexOf(")") + 1);
					}
					if (formula.startsWith(")")) {
						String[] endNegAnd = new String[1];
						endNegAnd[0] = "endNegAnd";
						preconditions.add(endNegAnd);
						formula = formula.substring(1);
					}
					moreFluents = false;				
					// Continues while any "^" or "\/" remains in the rest of the string. A leading
					// "^" is skipped; otherwise the text up to and including the first "\/" is
					// dropped.
					if ((formula.indexOf("^") != -1)||(formula.indexOf("\\/") != -1)) {
						moreFluents = true;
						if (formula.indexOf("^") == 0)
							formula = formula.substring(formula.indexOf("^") + 1);
						else
							formula = formula.substring(formula.indexOf("\\/") + 2);
					}
				}
				while(moreFluents);
				formula = formula.substring(formula.indexOf("=>") + 2);
			}
			// Parses the head. For example, "Initiates(Move(a,b),On(a),t)" gives predicate
			// Initiates, event Move, eventArgs "a b", effect On, effectArgs "a" and time "t".
			String predicate = formula.substring(0,formula.indexOf("("));
			formula = formula.substring(formula.indexOf("(") + 1);
			String event = formula.substring(0,formula.indexOf("("));
			String eventArgs = formula.substring(formula.indexOf("(") + 1,formula.indexOf(")"));
			eventArgs = eventArgs.replace(",", " ");
			formula = formula.substring(formula.indexOf(")") + 1);
			String effect = formula.substring(formula.indexOf(",") + 1,formula.indexOf("("));
			String effectArgs = formula.substring(formula.indexOf("(") + 1,formula.indexOf(")"));
			effectArgs = effectArgs.replace(",", " ");
			formula = formula.substring(formula.indexOf(")") + 1);
			String time = formula.substring(formula.indexOf(",") + 1,formula.lastIndexOf(")"));
			// Effect axioms are always indexed, regardless of the model name. Trigger axioms
			// parsed later with useDECKT look up what is stored here, so the effect axioms for an
			// event must be parsed before the triggers that cause it.
			indexOfAxioms.addEffectAxiom(preconditions, predicate, event, eventArgs, effect, effectArgs, time);
			if (this.useDECKT==false)
				return AssertEffectAxiomDEFRULE(preconditions, predicate, event, eventArgs, effect, effectArgs, time);
			else {
				String output4ui = AssertEffectAxiomDEFRULE(preconditions, predicate, event, eventArgs, effect, effectArgs, time);
				output4ui = output4ui.concat(AssertDECKTEffectAxiomDEFRULE(preconditions, predicate, event, eventArgs, effect, effectArgs, time));
				// The size counts markers and tests as well as literals, so any precondition at
				// all adds this rule.
				if (preconditions.size() > 0)
					output4ui = output4ui.concat(AssertDECKTKT6_2_3EffectAxiomDEFRULE(preconditions, predicate, event, eventArgs, effect, effectArgs, time));
				return output4ui;
			}
		}
		// This is a state constraint only if there are no effect keywords, the body starts with
		// HoldsAt, ~HoldsAt or ~(HoldsAt, and every Happens comes before "=>". lastIndexOf returns
		// -1 when Happens is absent, which passes the test.
		if ((formula.indexOf("Initiates") == -1)&&(formula.indexOf("Terminates") == -1)&&(formula.indexOf("Releases") == -1)&&(formula.startsWith("HoldsAt")||formula.startsWith("~HoldsAt")||(formula.startsWith("~(HoldsAt")))&&(formula.indexOf("=>") != -1)&&(formula.indexOf("Initiates") == -1)&&(formula.indexOf("Terminates") == -1)&&(formula.indexOf("Releases") == -1)&&(formula.lastIndexOf("Happens") < formula.indexOf("=>")))
		{
			//parse state constraints
			ValueVector preconditions = new ValueVector();			
			boolean moreFluents;
			do {
				String[] fluentLiteral = new String[5];
				if (formula.startsWith("~(")) {
					String[] startNeg = new String[1];
					startNeg[0] = "startNegAnd";
					preconditions.add(startNeg);
					formula = formula.substring(2);
				}
				if (formula.startsWith("~")) {
					fluentLiteral[0] = new String("neg");
					formula = formula.substring(1);
				}
				else
					fluentLiteral[0] = new String("pos");
				if (formula.startsWith("{")) {
					String[] equation = new String[2];
					equation[0] = "test";
					String infix = new String(formula.substring(formula.indexOf("{") + 1,formula.indexOf("}")));
					infix = new String("(" + infix + ")");						
					equation[1] = getPrefix(infix,"");
					equation[1] = equation[1].replace(",", " ");
					preconditions.add(equation);
					formula = formula.substring(formula.indexOf("}") + 1);
				}
				else if (formula.startsWith("Happens")) {
					fluentLiteral[4] = new String("Happens");					
					formula = formula.substring(formula.indexOf("(") + 1);
					fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
					fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
					fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
					formula = formula.substring(formula.indexOf(")") + 2);
					fluentLiteral[3] = new String(formula.substring(0,formula.indexOf(")")));
					preconditions.add(fluentLiteral);
					formula = formula.substring(formula.indexOf(")") + 1);
				}
				else if (formula.startsWith("HoldsAt")) {
					fluentLiteral[4] = new String("HoldsAt");					
					formula = formula.substring(formula.indexOf("(") + 1);
					fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
					fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
					fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
					formula = formula.substring(formula.indexOf(")") + 2);
					fluentLiteral[3] = new String(formula.substring(0,formula.indexOf(")")));
					preconditions.add(fluentLiteral);
					formula = formula.substring(formula.indexOf(")") + 1);
				}
				else {
					fluentLiteral[4] = new String("Predicate");					
					fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
					fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
					fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
					fluentLiteral[3] = new String();
					preconditions.add(fluentLiteral);
					formula = formula.substring(formula.indexOf(")") + 1);
				}
				if (formula.startsWith(")")) {
					String[] endNegAnd = new String[1];
					endNegAnd[0] = "endNegAnd";
					preconditions.add(endNegAnd);
					formula = formula.substring(1);
				}
				moreFluents = false;				
				// Constraint bodies are split only on "^". There is no "\/" or "(" disjunction
				// handling in this loop.
				if (formula.indexOf("^") != -1) {
					moreFluents = true;
					formula = formula.substring(formula.indexOf("^") + 1);				
				}
			}
			while(moreFluents);
			formula = formula.substring(formula.indexOf("=>") + 2);
			String fluentState = new String();
			if (formula.startsWith("~")) {
				fluentState = new String("neg");
				formula = formula.substring(1);
			}
			else
				fluentState = new String("pos");
			formula = formula.substring(formula.indexOf("(") + 1);
			String headFluent = formula.substring(0,formula.indexOf("("));
			String fluentArgs = formula.substring(formula.indexOf("(") + 1,formula.indexOf(")"));
			fluentArgs = fluentArgs.replace(",", " ");
			formula = formula.substring(formula.indexOf(")") + 1);
			String time = formula.substring(formula.indexOf(",") + 1,formula.lastIndexOf(")"));
			if (this.useDECKT==false)
				return AssertStateConstraintDEFRULE(preconditions, fluentState, headFluent, fluentArgs, time);
			else {
				String output4ui = AssertStateConstraintDEFRULE(preconditions, fluentState, headFluent, fluentArgs, time);
				output4ui = output4ui.concat(AssertDECKTStateConstraintDEFRULE(preconditions, fluentState, headFluent, fluentArgs, time));
				return output4ui;
			}
		}
		else
		{
			//parse trigger axioms
			if ((formula.indexOf("=>") != -1)&&(formula.indexOf("=>") < formula.lastIndexOf("Happens"))) {
				// A trigger axiom needs "=>" before the last Happens; anything else falls to the
				// warning.
				ValueVector preconditions = new ValueVector();			
				boolean moreFluents;
				do {
					String[] fluentLiteral = new String[5];
					if (formula.startsWith("~(")) {
						String[] startNeg = new String[1];
						startNeg[0] = "startNegAnd";
						preconditions.add(startNeg);
						formula = formula.substring(2);
					}
					if (formula.startsWith("(")) {
						String[] startNeg = new String[1];
						startNeg[0] = "startDisjunction";
						preconditions.add(startNeg);
						formula = formula.substring(1);
					}
					if (formula.startsWith("~")) {
						fluentLiteral[0] = new String("neg");
						formula = formula.substring(1);
					}
					else
						fluentLiteral[0] = new String("pos");
					if (formula.startsWith("{")) {
						String[] equation = new String[2];
						equation[0] = "test";
						String infix = new String(formula.substring(formula.indexOf("{") + 1,formula.indexOf("}")));
						infix = new String("(" + infix + ")");						
						equation[1] = getPrefix(infix,"");
						equation[1] = equation[1].replace(",", " ");
						preconditions.add(equation);
						formula = formula.substring(formula.indexOf("}") + 1);
					}
					else if (formula.startsWith("Happens")) {
						fluentLiteral[4] = new String("Happens");					
						formula = formula.substring(formula.indexOf("(") + 1);
						fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
						fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
						fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
						formula = formula.substring(formula.indexOf(")") + 2);
						fluentLiteral[3] = new String(formula.substring(0,formula.indexOf(")")));
						preconditions.add(fluentLiteral);
						formula = formula.substring(formula.indexOf(")") + 1);
					}
					else if (formula.startsWith("HoldsAt")) {
						fluentLiteral[4] = new String("HoldsAt");					
						formula = formula.substring(formula.indexOf("(") + 1);
						fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
						fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
						fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
						formula = formula.substring(formula.indexOf(")") + 2);
						fluentLiteral[3] = new String(formula.substring(0,formula.indexOf(")")));
						preconditions.add(fluentLiteral);
						formula = formula.substring(formula.indexOf(")") + 1);
					}
					else {
						fluentLiteral[4] = new String("Predicate");					
						fluentLiteral[1] = new String(formula.substring(0,formula.indexOf("(")));				
						fluentLiteral[2] = new String(formula.substring(formula.indexOf("(") + 1,formula.indexOf(")")));
						fluentLiteral[2] = fluentLiteral[2].replace(",", " ");
						fluentLiteral[3] = new String();
						preconditions.add(fluentLiteral);
						formula = formula.substring(formula.indexOf(")") + 1);
					}
					if (formula.startsWith(")")) {
						String[] endNegAnd = new String[1];
						endNegAnd[0] = "endNegAnd";
						preconditions.add(endNegAnd);
						formula = formula.substring(1);
					}
					moreFluents = false;				
					if ((formula.indexOf("^") != -1)||(formula.indexOf("\\/") != -1)) {
						moreFluents = true;
						if (formula.indexOf("^") == 0)
							formula = formula.substring(formula.indexOf("^") + 1);
						else
							formula = formula.substring(formula.indexOf("\\/") + 2);
					}
				}
				while(moreFluents);
				formula = formula.substring(formula.indexOf("=>") + 2);
				formula = formula.substring(formula.indexOf("(") + 1);
				String event = formula.substring(0,formula.indexOf("("));
				String eventArgs = formula.substring(formula.indexOf("(") + 1,formula.indexOf(")"));
				eventArgs = eventArgs.replace(",", " ");
				formula = formula.substring(formula.indexOf(")") + 1);				
				String time = formula.substring(formula.indexOf(",") + 1,formula.lastIndexOf(")"));				
				// A time with an arithmetic operator is replaced by the variable ?XrOnOs_, and a
				// test precondition is added that binds it. For example, "t+1" becomes the prefix
				// form of "((t+1) == ?XrOnOs_)". A "-" inside a name or a negative number also
				// takes this path.
				if ((time.indexOf("+") > -1)||(time.indexOf("-") > -1)||(time.indexOf("*") > -1)||(time.indexOf("/") > -1)) {
					String[] equation = new String[2];
					equation[0] = "test";
					String infix = new String("((" + time + ") == ?XrOnOs_)");						
					equation[1] = getPrefix(infix,"");
					equation[1] = equation[1].replace(",", " ");
					preconditions.add(equation);
					time = new String("?XrOnOs_");
				}
				if (this.useDECKT==false) 
					return AssertTriggerAxiomDEFRULE(preconditions, event, eventArgs, time);
				else {
					// With DECKT, the basic trigger rule is replaced by the TR1 and TR2 rules,
					// plus TR3 and effect rules for each indexed effect axiom of this event.
					String output4ui = AssertDECKTTR1TriggerAxiomDEFRULE(preconditions, event, eventArgs, time);
					output4ui = output4ui.concat(AssertDECKTTR2TriggerAxiomDEFRULE(preconditions, event, eventArgs, time));					
					// As used here, each entry is an Object[] with the stored event arguments at
					// [1], predicate at [2], effect at [3], effect arguments at [4] and a
					// ValueVector of preconditions at [5]. obj[4] is overwritten in place in that
					// array.
					Vector v = indexOfAxioms.getEffectAxioms(event, eventArgs);
					for (Enumeration vEnum = v.elements(); vEnum.hasMoreElements();) {
						Object[] obj = (Object[])vEnum.nextElement();
						String eventUngrounded = new String((String) obj[1]);
						String eventGrounded = new String(eventArgs);
						// Walks the stored event arguments (obj[1]) and this trigger's arguments
						// token by token in parallel, so both must have the same number of
						// space-separated tokens or substring throws. For example, obj[1] "?x ?y",
						// eventArgs "a b" and obj[4] "?y" give obj[4] "b".
						do {
							if (eventUngrounded.startsWith("?")) {
								String arg;
								String groundArg;
								if (eventUngrounded.indexOf(" ") != -1) {
									arg = eventUngrounded.substring(0, eventUngrounded.indexOf(" "));
									groundArg = eventGrounded.substring(0, eventGrounded.indexOf(" "));
								}
								else {
									arg = eventUngrounded;
									groundArg = eventGrounded;
								}
								if (((String)obj[4]).indexOf(arg) != -1) {
									// Each "?" becomes ">" before the variable is used as a
									// replaceAll pattern, because "?" is a regex quantifier.
									// Variables in obj[4] that are not replaced keep the ">"
									// prefix.
									arg = arg.replaceAll("\\?",">");
									String newArgs = (String)obj[4];
									newArgs = newArgs.replaceAll("\\?",">");
									newArgs = newArgs.replaceAll(arg,groundArg);
									obj[4] = newArgs;
								}								
							}							
							if (eventUngrounded.indexOf(" ") != -1) {
								eventUngrounded = eventUngrounded.substring(eventUngrounded.indexOf(" ") + 1);
								eventGrounded = eventGrounded.substring(eventGrounded.indexOf(" ") + 1);
							}
							else {
								eventUngrounded = new String();
								eventGrounded = new String();
							}
						} while (eventUngrounded.length() > 0);
						output4ui = output4ui.concat(AssertDECKTTR3TriggerAxiomDEFRULE(preconditions, event, eventArgs, (String) obj[2], (String) obj[3], eventArgs, time));
						ValueVector effectPreconditions = (ValueVector) obj[5];
						// These are appended to the same preconditions vector, so each later
						// effect axiom in this loop also carries the preconditions added for
						// earlier ones.
						for (int j=0; j<effectPreconditions.size(); j++)
							preconditions.add(effectPreconditions.get(j));
						// The "_pot" suffix gives these effect rules an event name distinct from
						// the original event.
						output4ui = output4ui.concat(AssertDECKTEffectAxiomDEFRULE(preconditions, (String) obj[2], event + "_pot", eventArgs, (String) obj[3], eventArgs, time));
						output4ui = output4ui.concat(AssertDECKTKT6_2_3EffectAxiomDEFRULE(preconditions, (String) obj[2], event + "_pot", eventArgs, (String) obj[3], eventArgs, time));						
					}
					return output4ui;
				}
			}
			else {
				// An unrecognized formula does not throw. It is printed and returned as a ";"
				// comment line, so the caller still gets text to show.
				System.out.println("Warning! Formula " + formula + " is unrecognizable and has not been parsed!");
				return new String("\n; Warning! Formula " + formula + " is unrecognizable and has not been parsed!\n\n");
			}
				
		}
	}
}
