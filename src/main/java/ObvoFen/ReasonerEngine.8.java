package ObvoFen;

import jess.Context;
import jess.JessException;
import jess.Rete;
import jess.ValueVector;

/**
 * Builds Jess defrule text for effect axioms, evaluates it in engine and returns a formatted copy
 * for display. engine must be assigned before either method is called, since both read its global
 * context first.
 */
@SuppressWarnings({ "serial", "unused", "rawtypes", "unchecked" })
public class ReasonerEngine
{
	public Rete engine ;
	// Shared by both methods and added to every rule name, so each generated rule gets a distinct
	// name. It is only incremented after eval succeeds, so a failed eval leaves the number to be
	// used again.
	public int ruleSerialNum = 1;
	
	public String AssertDECKTEffectAxiomDEFRULE (ValueVector precond, String predicate, String event, String eventArgs, String effect, String effectArgs, String time) throws JessException{
		Context ctx = this.engine.getGlobalContext();
		String rule = new String();
		String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n");
		
		//Assert temporally action instance as a fact 
		for (int j=0; j<precond.size(); j++) 
		{
			// Each precond element wraps a String[]: p[0] is "test", "pos", "neg" or a grouping
			// marker; p[1] is the fluent name, or the whole test expression; p[2] holds the
			// arguments; p[4] is "HoldsAt" or "Predicate". Only test entries may be shorter than
			// five elements.
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
				
			//if assertion on precondition predicate is NOT a test
			if (p[0].equalsIgnoreCase("test") == false) {
				// Predicate preconditions are matched as (predicate ...) facts on the LHS, so no
				// fluent instance is asserted for them.
				if(p[4].equalsIgnoreCase("Predicate") == false) {
					rule = AssertFluentInstanceWhenEvent(p[1],p[2],event,eventArgs,time);
					rule4ui = rule4ui.concat(rule+"\n\n");
					// The display copy keeps its layout. The evaluated copy turns newlines into
					// spaces and drops tabs; every tab follows a newline, so tokens stay
					// separated.
					rule = rule.replace("\n"," ");
					rule = rule.replace("\t","");
					engine.eval(rule);
				}
			}
		}
		
		rule = new String();
		// The effect fluent is asserted as well, so the ?effect <- (fluent ...) pattern below has
		// a fact to match.
		rule = AssertFluentInstanceWhenEvent(effect,effectArgs,event,eventArgs,time);
		rule4ui = rule4ui.concat(rule+"\n\n");
		rule = rule.replace("\n"," ");
		rule = rule.replace("\t","");
		engine.eval(rule);
				
		
		// Name example: serial 3, Initiates, one pos precondition Open, event Push, effect Moved
		// gives EFFECTAXIOMS::DECKT3_Initiates_posOpen_Push_Moved.
		rule = new String("(defrule EFFECTAXIOMS::DECKT"+ruleSerialNum+"_"+predicate);
		for (int j=0; j<precond.size(); j++) 
		{
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
				
			//----BUILD THE HEAD OF THE RULE----
			//if precondition type is NOT a TEST
			if (p[0].equalsIgnoreCase("test") == false) {
				// Grouping markers carry no fluent, so they are left out of the name.
				if(p[0].equalsIgnoreCase("startNegAnd") != true && p[0].equalsIgnoreCase("startDisjunction") != true && p[0].equalsIgnoreCase("endNegAnd") != true)
					rule = rule.concat("_"+p[0]+p[1]);	
			}
		}
		
		rule = rule.concat("_"+event+"_"+effect);
		//----BUILD: TIME CONDITION---
		rule = rule.concat("\n\t(Time (timepoint "+time+"))");
		
		//_______________________________________________________________________________
		//----BUILD THE LEFT HAND SIDE OF THE RULE---
		for (int j=0; j<precond.size(); j++) 
		{
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
				
			//if precondition type IS a TEST
			if (p[0].equalsIgnoreCase("test") == true) {
				rule = rule.concat("\n\t(test "+p[1]+")");
			}
			else {
				//	bind the precondition fluent to a unique variable
				//	so that the RHS can check whether it holds
				
				//if precondition predicate is not shown as a predicate in the rule
				if(p[4].equalsIgnoreCase("HoldsAt") == true) {
					// The variable suffix is the precondition's index j, not a running count, so
					// the RHS loop can refer to the same ?fj while skipping tests.
					rule = rule.concat("\n\t?f"+j+" <- "+"(fluent (name "+p[1]+") (arg "+p[2]+"))");	
					
					if (p[0].equalsIgnoreCase("pos") == true) {
						// The rule fires only while the fluent is not known to be false at ?t (it
						// appears in negLtrs and posLtrs is empty). The trailing text is joined
						// with + after concat, giving "(posLtrs ) (time ?t)))".
						rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f"+j+" ) (posLtrs ") + ") (time ?t)))";
					}
					else {
						rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f"+j+" ) (negLtrs ") + ") (time ?t)))";
					}
				}
				//if precondition predicate IS shown as a predicate in the rule
				else if(p[4].equalsIgnoreCase("Predicate") == true) {
					if (p[0].equalsIgnoreCase("pos") == true) {
						rule = rule.concat("\n\t(predicate (name "+p[1]+") (arg "+p[2]+"))");	
					}
					else {
						rule = rule.concat("\n\t(not (predicate (name "+p[1]+") (arg "+p[2]+")))");
					}
				}
				else {
					System.out.println("WARNING!!! Precondition type unrecognizable and ignored on rule EFFECTAXIOMS:DECKT_"+ruleSerialNum);
				}
			}
		}
		//______________________________________X__________________X_________________________
		rule = rule.concat("\n\t?effect <- "+"(fluent (name "+effect+") (arg "+effectArgs+"))");
		// Initiates only fires while the effect is not already known to hold, and Terminates only
		// while it is not known to be false. Releases has no such guard.
		if(predicate.equalsIgnoreCase("Initiates")==true)
		{
			rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?effect) (negLtrs ) (time ?t)))");
		}
		else if(predicate.equalsIgnoreCase("Terminates")==true)
		{
			rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?effect) (posLtrs ) (time ?t)))");
		}
		//______________________________________X__________________X_________________________		
		rule = rule.concat("\n\t?event <- "+"(event (name "+event+") (arg "+eventArgs+"))");
		// The two lists collect the preconditions not known at ?t. Pos preconditions go to
		// ?unknownNegF and neg ones to ?unknownPosF.
		rule = rule.concat("\n=> (bind ?unknownPosF (create$ )) (bind ?unknownNegF (create$ )) ");
		//_______________________________________________________________________________
		//----BUILD THE RIGHT HAND SIDE OF THE RULE---------------------------------------------
		if(predicate.equalsIgnoreCase("Initiates")==true)
			rule = rule.concat("\n\t(bind ?KnowsEffectNotHolds (count-query-results MAIN::check-Negfluent_Literal Knows ?effect ?t))");
		
		else if(predicate.equalsIgnoreCase("Terminates")==true)
			rule = rule.concat("\n\t(bind ?KnowsEffectHolds (count-query-results MAIN::check-Posfluent_Literal Knows ?effect ?t))");
		
		else if(predicate.equalsIgnoreCase("Releases")==true) {
			rule = rule.concat("\n\t(bind ?KnowsEffectNotHolds (count-query-results MAIN::check-Negfluent_Literal Knows ?effect ?t))");
			rule = rule.concat("\n\t(bind ?KnowsEffectHolds (count-query-results MAIN::check-Posfluent_Literal Knows ?effect ?t))");
		}
		
		for (int j=0; j<precond.size(); j++) 
		{
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
						
			//test shows no precondition to check on RHS
			if (p[0].equalsIgnoreCase("test") == false) {
				if(p[4].equalsIgnoreCase("HoldsAt") == true) {
					//check if precondition HOLDS to know if we can assert its complement as facts
					if (p[0].equalsIgnoreCase("pos") == true) {
						//___________________________________________________________________________
						//check if helpful condition assertion is already done
						rule = rule.concat("\n\t(bind ?precNotHolds (count-query-results MAIN::check-Posfluent_Literal Knows ?f"+j+" ?t))");
						// This if is left open. The branch below closes it, with a lone ")" or
						// with the extra parenthesis at the end of the nested if.
						rule = rule.concat("\n\t(if (eq ?precNotHolds 0) then (bind ?unknownNegF (create$ ?f"+j+" ?unknownNegF))");
						//This if condtion prevents adding the same true condition into the unknownNeg Bag
						// by the 'consequence axioms'
						if (predicate.equalsIgnoreCase("Initiates") == true)
						{
							// A precondition equal to the effect (same name and args, ignoring
							// case) only closes the open if; no KP fact is built from it.
							if (p[1].equalsIgnoreCase(effect) == true && p[2].equalsIgnoreCase(effectArgs) == true) {
								rule = rule.concat(")");
							}
							else {
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectNotHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs ?f"+j+")\n\t\t\t(negLtrs ?effect)\n\t\t\t(time ?t)))))");
							}
						}
						else if (predicate.equalsIgnoreCase("Terminates") == true)
						{
							if (p[1].equalsIgnoreCase(effect) == true && p[2].equalsIgnoreCase(effectArgs) == true) {
								rule = rule.concat(")");
							}
							else {
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs ?effect ?f"+j+")\n\t\t\t(negLtrs (create$ ))\n\t\t\t(time ?t)))))");
							}
						}
						else if (predicate.equalsIgnoreCase("Releases") == true)
						{
							if (p[1].equalsIgnoreCase(effect) == true && p[2].equalsIgnoreCase(effectArgs) == true) {
								rule = rule.concat(")");
							}
							else {
								// This nested if ends with one parenthesis fewer, so the outer if
								// stays open until the next line closes it.
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectNotHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs ?f"+j+")\n\t\t\t(negLtrs ?effect)\n\t\t\t(time ?t))))");
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs ?effect ?f"+j+")\n\t\t\t(negLtrs (create$ ))\n\t\t\t(time ?t)))))");
							}
						}
					}
					else {
						//___________________________________________________________________________
						//check if helpful condition assertion is already done
						rule = rule.concat("\n\t(bind ?precHolds (count-query-results MAIN::check-Negfluent_Literal Knows ?f"+j+" ?t))");
						rule = rule.concat("\n\t(if (eq ?precHolds 0) then (bind ?unknownPosF (create$ ?f"+j+" ?unknownPosF))");
						//This if condtion prevents adding the same true condition into the unknownPos Bag
						// by the 'consequence axioms'
						if (predicate.equalsIgnoreCase("Initiates") == true)
						{
							if (p[1].equalsIgnoreCase(effect) == true && p[2].equalsIgnoreCase(effectArgs) == true) {
								rule = rule.concat(")");
							}
							else {
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectNotHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs (create$ ))\n\t\t\t(negLtrs ?effect ?f"+j+")\n\t\t\t(time ?t)))))");
							}
						}
						else if (predicate.equalsIgnoreCase("Terminates") == true)
						{
							if (p[1].equalsIgnoreCase(effect)==true && p[2].equalsIgnoreCase(effectArgs) == true) {
								rule = rule.concat(")");
							}
							else {
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs ?effect)\n\t\t\t(negLtrs ?f"+j+")\n\t\t\t(time ?t)))))");
							}
						}
						else if (predicate.equalsIgnoreCase("Releases") == true)
						{
							if (p[1].equalsIgnoreCase(effect) == true && p[2].equalsIgnoreCase(effectArgs) == true) {
								rule = rule.concat(")");
							}
							else {
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectNotHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs (create$ ))\n\t\t\t(negLtrs ?f"+j+" ?effect)\n\t\t\t(time ?t))))");
								rule = rule.concat("\n\t\t(if (neq ?KnowsEffectHolds 0) then\n\t\t(assert (EC (predicate Initiates)\n\t\t\t(epistemic KP)\n\t\t\t(event ?event)\n\t\t\t(posLtrs ?effect )\n\t\t\t(negLtrs ?f"+j+")\n\t\t\t(time ?t)))))");
							}
						}
					}
				}
			}
		}
		//RULES WITH CONDITIONS TO KNOW TO SAFELY TRIGGER A CONSEQUENCE
		//		NOTICE: Since these rules are triggered for asserted facts while effect is known,
		//				we dont remove everything, and select the element corresponding to the effect
		//				while it is known. 
		if(predicate.equalsIgnoreCase("Initiates")==true)
		{
			// The effect is added to ?unknownPosF at most once. The combined KP Initiates is
			// asserted only if the effect is not also in ?unknownNegF.
			rule = rule.concat("\n\t(if (eq FALSE (member$ ?effect ?unknownPosF)) then (bind ?unknownPosF (create$ ?effect ?unknownPosF)))");
			rule = rule.concat("\n\t(if (eq FALSE (member$ ?effect ?unknownNegF)) then ");
			// "(time ?t))))" closes EC, assert and the if opened on the previous line.
			rule = rule.concat("\n\t(assert (EC (predicate Initiates)\n\t\t(epistemic KP)\n\t\t(event ?event)\n\t\t(posLtrs ?unknownPosF)\n\t\t(negLtrs ?unknownNegF)\n\t\t(time ?t))))");
			rule = rule.concat("\n\t(assert (EC (predicate Terminates)\n\t\t(epistemic KP)\n\t\t(event ?event)\n\t\t(negLtrs ?effect)\n\t\t(time ?t)))");
			rule = rule.concat("\n\t(assert (EC (predicate KmInitiate)\n\t\t(epistemic no)\n\t\t(event ?event)\n\t\t(posLtrs ?effect)\n\t\t(time ?t)))"); 
		}
		else if(predicate.equalsIgnoreCase("Terminates")==true)
		{
			rule = rule.concat("\n\t(if (eq FALSE (member$ ?effect ?unknownNegF)) then (bind ?unknownNegF (create$ ?effect ?unknownNegF)))");
			rule = rule.concat("\n\t(if (eq FALSE (member$ ?effect ?unknownPosF)) then ");
			rule = rule.concat("\n\t(assert (EC (predicate Initiates)\n\t\t(epistemic KP)\n\t\t(event ?event)\n\t\t(posLtrs ?unknownPosF)\n\t\t(negLtrs ?unknownNegF)\n\t\t(time ?t))))");
			rule = rule.concat("\n\t(assert (EC (predicate Terminates)\n\t\t(epistemic KP)\n\t\t(event ?event)\n\t\t(posLtrs ?effect)\n\t\t(time ?t)))");
			rule = rule.concat("\n\t(assert (EC (predicate KmTerminate)\n\t\t(epistemic no)\n\t\t(event ?event)\n\t\t(posLtrs ?effect)\n\t\t(time ?t)))");
		}
		else if(predicate.equalsIgnoreCase("Releases")==true)
		{
			rule = rule.concat("\n\t(assert (EC (predicate Terminates)\n\t\t(epistemic KP)\n\t\t(event ?event)\n\t\t(posLtrs ?effect)\n\t\t(time ?t)))");
			rule = rule.concat("\n\t(assert (EC (predicate Terminates)\n\t\t(epistemic KP)\n\t\t(event ?event)\n\t\t(negLtrs ?effect)\n\t\t(time ?t)))");
			rule = rule.concat("\n\t(assert (EC (predicate KmRelease)\n\t\t(epistemic no)\n\t\t(event ?event)\n\t\t(posLtrs ?effect)\n\t\t(time ?t)))");
		}
		
		// KmAffect is asserted for every predicate value, alongside the Km fact specific to the
		// predicate.
		rule = rule.concat("\n\t(assert (EC (predicate KmAffect)\n\t\t(epistemic no)\n\t\t(event ?event)\n\t\t(posLtrs ?effect)\n\t\t(time ?t)))");
		
		// Closes the defrule opened with the rule name.
		rule = rule.concat(")");
		rule4ui = rule4ui.concat(rule+"\n\n");
		rule = rule.replace("\n"," ");
		rule = rule.replace("\t","");
		engine.eval(rule);	
		this.ruleSerialNum++;
		// The returned text includes the fluent-instance assertions above the rule, each block
		// headed by a ";" comment line.
		return rule4ui;	
	}
	
	public String AssertDECKTKT6_2_3EffectAxiomDEFRULE (ValueVector precond, String predicate, String event, String eventArgs, String effect, String effectArgs, String time) throws JessException{
		Context ctx = this.engine.getGlobalContext();
		// Rules from this method are named DECKT_<serial>_KT6_2_3<predicate>..., so they cannot
		// collide with those from the method above. Unlike that method, no fluent instances are
		// asserted here before the rule.
		String rule = new String("(defrule EFFECTAXIOMS::DECKT_"+ruleSerialNum+"_"+"KT6_2_3"+predicate);
		for (int j=0; j<precond.size(); j++) 
		{
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
				
			//----BUILD THE HEAD OF THE RULE----
			//if precondition type is NOT a TEST
			if (p[0].equalsIgnoreCase("test") == false) {
				if(p[0].equalsIgnoreCase("startNegAnd") != true && p[0].equalsIgnoreCase("startDisjunction") != true && p[0].equalsIgnoreCase("endNegAnd") != true) 
					rule = rule.concat("_"+p[0]+p[1]);	
			}
		}
		
		rule = rule.concat("_"+event+"_"+effect);
		//----BUILD: TIME CONDITION---
		rule = rule.concat("\n\t(Time (timepoint "+time+"))");
		
		//_______________________________________________________________________________
		//----BUILD THE LEFT HAND SIDE OF THE RULE---
		for (int j=0; j<precond.size(); j++) 
		{
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
				
			//if precondition type IS a TEST
			if (p[0].equalsIgnoreCase("test") == true) {
				rule = rule.concat("\n\t(test "+p[1]+")");
			}
			else {
				//	bind the precondition fluent to a unique variable
				//	so that the RHS can check whether it holds
				
				//if precondition predicate is not shown as a predicate in the rule
				if(p[4].equalsIgnoreCase("HoldsAt") == true) {
					rule = rule.concat("\n\t?f"+j+" <- "+"(fluent (name "+p[1]+") (arg "+p[2]+"))");	
					
					if (p[0].equalsIgnoreCase("pos") == true) {
						rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?f"+j+" ) (posLtrs ") + ") (time ?t)))";
					}
					else {
						rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?f"+j+" ) (negLtrs ") + ") (time ?t)))";
					}
				}
				//if precondition predicate IS shown as a predicate in the rule
				else if(p[4].equalsIgnoreCase("Predicate") == true) {
					if (p[0].equalsIgnoreCase("pos") == true) {
						rule = rule.concat("\n\t(predicate (name "+p[1]+") (arg "+p[2]+"))");	
					}
					else {
						rule = rule.concat("\n\t(not (predicate (name "+p[1]+") (arg "+p[2]+")))");
					}
				}
				else {
					System.out.println("WARNING!!! Precondition type unrecognizable and ignored on rule EFFECTAXIOMS:DECKT_"+ruleSerialNum);
				}
			}
		}
		//______________________________________X__________________X_________________________
		rule = rule.concat("\n\t?effect <- "+"(fluent (name "+effect+") (arg "+effectArgs+"))");
		if(predicate.equalsIgnoreCase("Initiates")==true)
		{
			rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (posLtrs ?effect) (negLtrs ) (time ?t)))");
		}
		else if(predicate.equalsIgnoreCase("Terminates")==true)
		{
			rule = rule.concat("\n\t(not (EC (predicate HoldsAt) (epistemic Knows) (negLtrs ?effect) (posLtrs ) (time ?t)))");
		}
		//______________________________________X__________________X_________________________
		rule = rule.concat("\n\t(EC (predicate HoldsAt) (epistemic KP) (posLtrs $?posF) (negLtrs $?negF) (time ?t) )");
		rule = rule.concat("\n\t(test (or (neq FALSE (member$ ?effect $?posF)) (neq FALSE (member$ ?effect $?negF))))");
		
		rule = rule.concat("\n\t?event <- "+"(event (name "+event+") (arg "+eventArgs+"))");
		// No unknown-fluent lists are bound here. The RHS works directly on $?posF and $?negF.
		rule = rule.concat("\n=> ");
		//_______________________________________________________________________________
		//----BUILD THE RIGHT HAND SIDE OF THE RULE---------------------------------------------
		for (int j=0; j<precond.size(); j++) 
		{
			String[] p = (String[])precond.get(j).javaObjectValue(ctx);
						
			//test shows no precondition to check on RHS
			if (p[0].equalsIgnoreCase("test") == false) {
				if(p[4].equalsIgnoreCase("HoldsAt") == true) {
					//	'CHECK - CONSEQUENCE EFFECT'  
					//check if precondition HOLDS to know if we can assert its complement as facts
					if (p[0].equalsIgnoreCase("pos") == true 
								&& (!p[1].equalsIgnoreCase(effect) || !p[2].equalsIgnoreCase(effectArgs))) {
						//___________________________________________________________________________
						//check if helpful condition assertion is already done
						rule = rule.concat("\n\t(bind ?precNotHolds (count-query-results MAIN::check-Posfluent_Literal Knows ?f"+j+" ?t))");
						rule = rule.concat("\n\t(if (eq ?precNotHolds 0) then");

//____Chek that the effect of action is not already stored in the initiate bag______
						rule = rule.concat("\n\t( if (and (eq FALSE (member$ ?f"+j+" $?posF)) "
								+ "(eq FALSE (member$ ?f"+j+" $?negF)) ) then");
						
						rule = rule.concat("\n\t\t(assert (EC (predicate Initiates)" +
									"\n\t\t(event ?event)" +
									"\n\t\t(epistemic KP)" +
									"\n\t\t(negLtrs $?negF)" +
									"\n\t\t(posLtrs (create$ $?posF ?f"+j+"))" +
									"\n\t\t(time ?t) ))");
					    // The five closing parentheses end the EC, the assert, the inner if, the
					    // membership if and the outer count if.
					    rule = rule.concat("\n\t"
					    		+ "else ( if (eq FALSE (member$ ?f"+j+" $?negF)) then " 
								+ "\n\t\t(assert (EC (predicate Initiates)" +
									"\n\t\t(event ?event)" +
									"\n\t\t(epistemic KP)" +
									"\n\t\t(negLtrs $?negF)" +
									"\n\t\t(posLtrs $?posF)" +
									"\n\t\t(time ?t) )))))");
			        }
					else if (p[0].equalsIgnoreCase("neg") == true 
							&& (!p[1].equalsIgnoreCase(effect) || !p[2].equalsIgnoreCase(effectArgs))) {
						//___________________________________________________________________________
						//check if helpful condition assertion is already done
						rule = rule.concat("\n\t(bind ?precHolds (count-query-results MAIN::check-Negfluent_Literal Knows ?f"+j+" ?t))");
						rule = rule.concat("\n\t(if (eq ?precHolds 0) then");
						
						// Mirror of the pos case: ?fj is appended to negLtrs, and the else branch
						// requires it not to be in posLtrs.
						rule = rule.concat("\n\t( if (and (eq FALSE (member$ ?f"+j+" $?posF)) "
								+ "(eq FALSE (member$ ?f"+j+" $?negF)) ) then");
						rule = rule.concat(
									"\n\t\t(assert (EC (predicate Initiates)" +
									"\n\t\t(event ?event)" +
									"\n\t\t(epistemic KP)" +
									"\n\t\t(posLtrs $?posF)" +
									"\n\t\t(negLtrs (create$ $?negF ?f"+j+"))" +
									"\n\t\t(time ?t) ))");
						rule = rule.concat("\n\t"
								+ "else ( if (eq FALSE (member$ ?f"+j+" $?posF)) then " 
								+ "\n\t\t(assert (EC (predicate Initiates)" +
									"\n\t\t(event ?event)" +
									"\n\t\t(epistemic KP)" +
									"\n\t\t(posLtrs $?posF)" +
									"\n\t\t(negLtrs $?negF)" +
									"\n\t\t(time ?t) )))))");
					}
				}
			}
		}
		rule = rule.concat(")");
		// Unlike the method above, the display text holds only the rule itself.
		String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n"+rule+"\n\n");
		rule = rule.replace("\n"," ");
		rule = rule.replace("\t","");
		engine.eval(rule);
		this.ruleSerialNum++;
		return rule4ui;		
	}
	
	
}
