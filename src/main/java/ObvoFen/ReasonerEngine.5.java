package ObvoFen;
import java.util.Vector;

import jess.Context;
import jess.JessException;
import jess.Rete;
import jess.ValueVector;

/**
 * Translates state constraints into Jess defrules and loads them into engine. Both engine and
 * indexOfAxioms must be non-null before any rule is built.
 */
public class ReasonerEngine {
	public Rete engine;
	private DomainAxioms indexOfAxioms;
	/**
	 * Cleared, with destrUpdateWarning set, whenever a HoldsAt precondition of the second rule
	 * uses a time other than the current one.
	 */
	public boolean destrUpdate=false;
	public boolean destrUpdateWarning=false;
	/**
	 * Next rule number. Each AssertStateConstraintDEFRULE call uses three numbers, so starting at
	 * 1 gives rules 1, 2, 3 and leaves 4.
	 */
	public int ruleSerialNum=1;
	
	/**
	 * Each precond element wraps a String[]: [0] is "test", "startNegAnd", "endNegAnd" or a
	 * polarity ("pos" or other), [1] a name or test text, [2] space-separated args, [3] a time,
	 * [4] HoldsAt/Happens/Predicate. Each rule is evaluated as soon as it is built, so if a later
	 * eval throws, earlier rules stay defined. Returns the readable text of every rule.
	 */
	public String AssertStateConstraintDEFRULE(ValueVector precond, String fluentState, String headFluent, String fluentArgs, String time) throws JessException
	{
		Context context=engine.getGlobalContext();
		
		String preconditionArgumentsDefined=new String();
		for(int j = 0; j < precond.size(); j++) 
			{
			// A wrapped object that is not a String[] throws ClassCastException here.
			String[] parts = (String[])(precond.get(j).javaObjectValue(context));
			if (parts[0].equalsIgnoreCase("test") || parts[0].equalsIgnoreCase("startNegAnd") || parts[0].equalsIgnoreCase("endNegAnd")) {
				continue;
			}
			// Plain space-joined text, searched by substring below.
			preconditionArgumentsDefined=preconditionArgumentsDefined.concat(parts[2]+" ");
			}
		/*compute the arguments of the effect which are not specified in the precondition*/
		Vector<String> effectArguments=new Vector<String>();//holds the actual arguments of the assertion
		Vector<String> undeclaredEffectArguments=new Vector<String>();//holds the numeric arguments of the assertion that are not declared in the precondition
		String temp=new String(fluentArgs);
		// Empty fluentArgs leaves both vectors empty, so every test stays on the left-hand side.
		if (temp.length()>0){
			// Splits on single spaces: "?a 3 ?b" gives "?a", "3", "?b".
			while (temp.indexOf(" ")!=-1){
				effectArguments.add(new String( temp.substring(0, temp.indexOf(" "))) );
				temp=temp.substring(temp.indexOf(" ")+1);
			}
			effectArguments.add(temp);
		
			for (int k=0; k<effectArguments.size(); k++){
				// A numeric head argument that is a variable not bound by any precondition cannot
				// be matched on the LHS. The sort list for headFluent must have at least as many
				// entries as the head has arguments.
				if ( effectArguments.get(k).startsWith("?") && indexOfAxioms.getArgumentsOfFluent(headFluent).get(k).toString().equalsIgnoreCase("number")  )
				if ((preconditionArgumentsDefined.indexOf(effectArguments.get(k))==-1))
						undeclaredEffectArguments.add(effectArguments.get(k));
			}
		}
		
		//create a rule that asserts the head fluent headFluent+" "+fluentArgs into the working memory when the preconditions hold
		String bindCommands=new String(); //holds the bind commands
		String rule=new String();
		String rule4ui=new String(";%%%%%%%%%%%%%%%%%%%%\n");//text of all generated rules, returned to the caller
		boolean insideNestedNeg=false;//indicates whether it is inside a nested negation operator
			//state constraint, positive fluent
			if (fluentState.equalsIgnoreCase("pos")){
				
					// The serial number keeps rule names distinct even when preconditions and head
					// repeat.
					rule=new String("(defrule STATECONSTRT::"+ruleSerialNum+"_StateConstr_AssertStateConstrHeadFluent");
					
					/*add all fluents in the current precondition into the new defrule*/
					String remainingArgs=new String((fluentArgs) );//the arguments remaining to be translated
					for(int j = 0; j < precond.size(); j++) 
					{
					String[] parts = (String[])(precond.get(j).javaObjectValue(context));
					if (parts[0].equalsIgnoreCase("test") || parts[0].equalsIgnoreCase("startNegAnd") || parts[0].equalsIgnoreCase("endNegAnd")) {
						continue;
					}
					rule=rule.concat("_"+parts[0]+parts[1]);//add the precondition into the name of the rule
					}
					rule=rule.concat("_"+fluentState+"_"+headFluent);//add the head precondition into the name of the rule
					
					rule=rule.concat("\n"+"	(Time (timepoint "+ time +"))");//match the current timepoint
					// Once the rule asserts the head fluent this pattern fails, so it fires once
					// per argument combination.
					rule=rule.concat("\n"+"	(not (fluent (name "+ headFluent +") (arg "+fluentArgs+")))");//check that the fluent is not already asserted
					
					//add the remaining stuff
					for(int j = 0; j < precond.size(); j++) 
					{
					String[] parts = (String[])(precond.get(j).javaObjectValue(context));
					if (parts[0].equalsIgnoreCase("test")){
							// Tests containing "XrOnOs" are left out of this rule only; the second
							// and third rules keep every test.
							if ( (parts[1].indexOf("XrOnOs")==-1) ){
								// A test that mentions an undeclared numeric variable would refer
								// to an unbound variable on the LHS, so it becomes a bind on the
								// RHS instead.
								if (undeclaredEffectArguments.size()==0)
									rule=rule.concat ("\n	(test "+parts[1] +")");
								else{//the test clause may contain an undeclared parameter
									boolean permittedTest=true;									
									for (int k=0; k<(int)undeclaredEffectArguments.size(); k++)
										if (parts[1].indexOf(undeclaredEffectArguments.get(k))!=-1)
											permittedTest=false;
									// The bind text is the test text with its first two characters
									// dropped.
									if (permittedTest)
										rule=rule.concat ("\n	(test "+parts[1] +")");
									else //put the test clause into bind elements
										bindCommands=bindCommands.concat("\n (bind "+parts[1].substring(2));
								}
							 }
					} else if (parts[0].equalsIgnoreCase("startNegAnd")){
						insideNestedNeg=true;
						rule=rule.concat ("\n	(not (and");
					} else if (parts[0].equalsIgnoreCase("endNegAnd")){
						insideNestedNeg=false;
						rule=rule.concat ("\n	))");
					}
					else if (parts[4].equalsIgnoreCase("HoldsAt")){// checks whether there is a positive literal  for the considered rule  (translated as a fluent)
							if (parts[0].equalsIgnoreCase("pos")){
								// Inside a startNegAnd/endNegAnd group, the EC pattern uses the
								// separate ?fNrxl variable and an eq test instead of naming ?fN
								// directly.
								rule=rule.concat ("\n	"+"?f"+j +" <- (fluent (name "+parts[1]+") (arg "+parts[2]+"))");
								if (!insideNestedNeg){
									rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +" ) ");
									//check for the case where time variable is the same as current timepoint
									if (parts[3].equalsIgnoreCase(time))
										rule=rule.concat(" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+parts[3]+") (eq ?tf"+j+" -1)) ))" );
								   else 
									   rule=rule.concat(" (time "+parts[3]+")) ");
								} else {
									rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +"rxl ) ");
									//check for the case where time variable is the same as current timepoint
									if (parts[3].equalsIgnoreCase(time))
										rule=rule.concat(" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+parts[3]+") (eq ?tf"+j+" -1)) ))" );
									else 
										rule=rule.concat(" (time "+parts[3]+")) ");
						
									//check whether the literal in the nested negation is the same as the top literal
									rule=rule.concat ("\n	(test (eq ?f"+j+" ?f"+j +"rxl))");
								}
								
							} else {
								/*check that there is no such HoldsAt literal*/
								rule=rule.concat ("\n	(not (and");
								rule=rule.concat ("\n		"+"?f"+j +" <- (fluent (name "+parts[1]+") (arg "+parts[2]+"))");
								rule=rule.concat ("\n		(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +"rxl ) ");
								//check for the case where time variable is the same as current timepoint
								if (parts[3].equalsIgnoreCase(time))
									rule=rule.concat(" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+parts[3]+") (eq ?tf"+j+" -1)) ))" );
								else 
									rule=rule.concat(" (time "+parts[3]+")) ");
								
								rule=rule.concat ("\n		(test (eq ?f"+j+" ?f"+j +"rxl))");
								rule=rule.concat ("\n	))");
							}
						}			
						else if (parts[4].equalsIgnoreCase("Happens")) 
					{// checks whether there is a positive Happens for the considered rule
							if (parts[0].equalsIgnoreCase("pos")){
								rule=rule.concat ("\n	"+"?e"+j +" <- (event (name "+parts[1]+") (arg "+parts[2]+"))");
								if (!insideNestedNeg){
									rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +" ) (time "+parts[3]+"))");
								
								} else{
									rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +"rxl ) (time "+parts[3]+"))");
									rule=rule.concat ("\n	(test (eq ?e"+j +" ?e"+j+"rxl))");
								}
							} else {
								/*check that there is no such Happens event*/
								rule=rule.concat ("\n	(not (and");
								rule=rule.concat ("\n	?e"+j +" <- (event (name "+parts[1]+") (arg "+parts[2]+"))");
								rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +"rxl ) (time "+parts[3]+"))");
								rule=rule.concat ("\n		(test (eq ?e"+j +" ?e"+j+"rxl))");
								rule=rule.concat ("\n	))");
							} 
						
						} 
						else if (parts[4].equalsIgnoreCase("Predicate"))
						{// the precondition is a Predicate atom
							if (parts[0].equalsIgnoreCase("pos")){
								rule=rule.concat ("\n	"+"(predicate (name "+parts[1]+") (arg "+parts[2]+"))");
							}else { /*check that the negated predicate is false while the state constraint is true*/
								rule=rule.concat ("\n	(not (predicate (name "+parts[1]+") (arg "+parts[2]+")))");
							}
						}		
					} 
					
				/*add the definition of the fluent assertion*/
					rule=rule.concat("\n	(fluentDEF (name "+headFluent+") (argSort " );
					int k=0;
					rule=rule.concat( " ?sort"+k);
					// One ?sortN per argument, counted by spaces: "?a ?b ?c" gives ?sort0 ?sort1
					// ?sort2. Empty args still give ?sort0.
					while (remainingArgs.indexOf(" ")>0){
						k++;
						remainingArgs=remainingArgs.substring(remainingArgs.indexOf(" ")+1);//remove the first argument
						rule=rule.concat( " ?sort"+k);
					}
					rule=rule.concat( "))");
					
					/*add the assertion of the existance of each FluentDEF argument*/
					// add the arguments' sorts
					remainingArgs=new String( (fluentArgs) );//the arguments remaining to be translated
					k=0;
					while (remainingArgs.indexOf(" ")>0){
						// Sort membership is required only for non-number arguments. Numbers have
						// no sort instance.
						if (! indexOfAxioms.getArgumentsOfFluent(headFluent).get(k).toString().equalsIgnoreCase("number"))
							rule=rule.concat("\n	(sort (name ?sort"+k+") (instance "+remainingArgs.substring(0,remainingArgs.indexOf(" "))+"))")  ;
						remainingArgs=remainingArgs.substring(remainingArgs.indexOf(" ")+1);//remove the first argument
						k++;
					}//add the last argument				
					if (! indexOfAxioms.getArgumentsOfFluent(headFluent).get(k).toString().equalsIgnoreCase("number"))
						rule=rule.concat("\n	(sort (name ?sort"+k+") (instance "+remainingArgs +"))" );
					
					//add the effects
					rule=rule.concat ("\n=> "+ bindCommands );//add the bind calculations
					rule=rule.concat( "\n (assert (fluent (name "+headFluent+") (arg "+fluentArgs+") )))");

					 rule4ui=rule4ui.concat(rule+"\n\n");
					// The text given to Jess is put on one line; rule4ui keeps the formatted copy.
					rule=rule.replace("\n", " ");//do not use \n chars for the jess engine
					rule=rule.replace("\t","");
					engine.eval(rule);//evaluate the rule in the engine
				
			}
			
		
				
				//second rule: derive HoldsAt / ConstrainedAt for the head fluent
				ruleSerialNum++;
				// Each rule tracks its own negation nesting.
				insideNestedNeg=false;
				rule=new String("(defrule STATECONSTRT::"+ruleSerialNum+"_StateConstr");
				/*add all fluents in the current precondition into the new defrule*/
				for(int j = 0; j < precond.size(); j++) 
				{
					String[] parts = (String[])(precond.get(j).javaObjectValue(context));
					if (parts[0].equalsIgnoreCase("test") || parts[0].equalsIgnoreCase("startNegAnd") || parts[0].equalsIgnoreCase("endNegAnd")) {
							continue;
						}
					rule=rule.concat("_"+parts[0]+parts[1] );
					}
				rule=rule.concat("_"+fluentState+"_"+headFluent);//add the head precondition into the name of the rule 
				
				 rule=rule.concat("\n	(Time (timepoint "+ time +"))");//match the current timepoint
				 // The head fluent fact must already exist. For "pos" it is produced by the first
				 // rule.
				 if (fluentState.equalsIgnoreCase("pos"))
					 rule=rule.concat("\n	?headFluent <- (fluent (name "+ headFluent +") (arg "+fluentArgs+"))");//bind the head fluent
				 else
					 rule=rule.concat("\n	?headFluent <- (fluent (name "+ headFluent +") (arg "+fluentArgs+"))");//bind the head fluent

				/*add the remaining stuff*/
				for(int j = 0; j < precond.size(); j++) 
				{
					String[] parts = (String[])(precond.get(j).javaObjectValue(context));
					if (parts[0].equalsIgnoreCase("test")){
						rule=rule.concat ("\n	(test "+parts[1] +")");
					} else if (parts[0].equalsIgnoreCase("startNegAnd")){
						insideNestedNeg=true;
						rule=rule.concat ("\n	(not (and");
					} else if (parts[0].equalsIgnoreCase("endNegAnd")){
						insideNestedNeg=false;
						rule=rule.concat ("\n	))");
					}
					else if (parts[4].equalsIgnoreCase("HoldsAt")){// checks whether there is a positive literal  for the considered rule  (translated as a fluent)
						if (parts[0].equalsIgnoreCase("pos")){
							rule=rule.concat ("\n	"+"?f"+j +" <- (fluent (name "+parts[1]+") (arg "+parts[2]+"))");
							if (!insideNestedNeg){
								rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +" ) ");
								//check for the case where time variable is the same as current timepoint
								if (parts[3].equalsIgnoreCase(time))
									rule=rule.concat(" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+parts[3]+") (eq ?tf"+j+" -1)) ))" );
							   else 
								   rule=rule.concat(" (time "+parts[3]+")) ");
							   
								// The literal counts only if it is not released at its time, or if
								// it is constrained there.
								rule=rule.concat ("\n	(or 	(not (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f"+j +" ) (time "+parts[3]+")))");
								rule=rule.concat ("\n		(EC (predicate ConstrainedAt) (epistemic no) (posLtrs ?f"+j +" ) (time "+parts[3]+")))");
								// A HoldsAt on a time other than the current one disables
								// destructive update. ruleSerialNum-1 is the number of the first
								// rule of this call.
								if (!parts[3].equalsIgnoreCase(time) ){
									destrUpdate=false;
									destrUpdateWarning=true;
									System.out.println("-------> WARNING! Axiom "+(this.ruleSerialNum-1)+" refers to past timepoints (variable "+parts[3]+") and cannot be used with destructive update!");
								}
							} else {
								rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +"rxl ) ");
								//check for the case where time variable is the same as current timepoint
								if (parts[3].equalsIgnoreCase(time))
									rule=rule.concat(" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+parts[3]+") (eq ?tf"+j+" -1)) ))" );
								else 
									rule=rule.concat(" (time "+parts[3]+")) ");
								
								 if (!parts[3].equalsIgnoreCase(time) ){
										destrUpdate=false;
										destrUpdateWarning=true;
										System.out.println("-------> WARNING! Axiom "+(this.ruleSerialNum-1)+" refers to past timepoints (variable "+parts[3]+") and cannot be used with destructive update!");
									}
								//check whether the literal in the nested negation is the same as the top literal
								rule=rule.concat ("\n	(test (eq ?f"+j+" ?f"+j +"rxl))");
								
								rule=rule.concat ("\n	(not (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f"+j +"rxl ) (time "+parts[3]+")))");
							}
							
						} else {
							/*check that there is no such HoldsAt literal*/
							rule=rule.concat ("\n	(not (and");
							rule=rule.concat ("\n		"+"?f"+j +" <- (fluent (name "+parts[1]+") (arg "+parts[2]+"))");
							rule=rule.concat ("\n		(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +"rxl ) ");
							//check for the case where time variable is the same as current timepoint
							if (parts[3].equalsIgnoreCase(time))
								rule=rule.concat(" (time ?tf"+j+"&:(or (eq ?tf"+j+" "+parts[3]+") (eq ?tf"+j+" -1)) ))" );
							else {
								rule=rule.concat(" (time "+parts[3]+")) ");
								// Only the non-current-time branch of a negated HoldsAt disables
								// destructive update.
								destrUpdate=false;
								destrUpdateWarning=true;
								System.out.println("-------> WARNING! Axiom "+(this.ruleSerialNum-1)+" refers to past timepoints (variable "+parts[3]+") and cannot be used with destructive update!");
						
							}
							
							rule=rule.concat ("\n		(test (eq ?f"+j+" ?f"+j +"rxl))");
							rule=rule.concat ("\n		(not (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f"+j +"rxl ) (time "+parts[3]+")))");
							rule=rule.concat ("\n	))");
						}
					}			
					else if (parts[4].equalsIgnoreCase("Happens")) 
				{// checks whether there is a positive Happens for the considered rule
					if (parts[0].equalsIgnoreCase("pos")){
						rule=rule.concat ("\n	"+"?e"+j +" <- (event (name "+parts[1]+") (arg "+parts[2]+"))");
						if (!insideNestedNeg){
							rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +" ) (time "+parts[3]+"))");
						
						} else{
							rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +"rxl ) (time "+parts[3]+"))");
							//check whether the event in the nested negation is the same as the top literal
							rule=rule.concat ("\n	(test (eq ?e"+j +" ?e"+j+"rxl))");
						}
					} else {
						/*check that there is no such Happens event*/
						rule=rule.concat ("\n	(not (and");
						rule=rule.concat ("\n	?e"+j +" <- (event (name "+parts[1]+") (arg "+parts[2]+"))");
						rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +"rxl ) (time "+parts[3]+"))");
						rule=rule.concat ("\n		(test (eq ?e"+j +" ?e"+j+"rxl))");
						rule=rule.concat ("\n	))");
					}
				
				} 
					else if (parts[4].equalsIgnoreCase("Predicate"))
					{// the precondition is a Predicate atom
						if (parts[0].equalsIgnoreCase("pos")){
							rule=rule.concat ("\n	"+"(predicate (name "+parts[1]+") (arg "+parts[2]+"))");
						}else { /*check that the negated predicate is false while the state constraint is true*/
							rule=rule.concat ("\n	(not (predicate (name "+parts[1]+") (arg "+parts[2]+")))");
						}
					}		
				}
				if (fluentState.equalsIgnoreCase("pos")){
					rule=rule.concat ("\n=> (assert (EC (predicate HoldsAt)\n"+"	(epistemic no)\n"+"	(posLtrs ?headFluent) (time "+ time +")))");
					// The extra HoldsAt at time -1 is what the "-1" time alternative in other
					// rules matches.
					rule=rule.concat ("\n (assert (EC (predicate HoldsAt)\n"+"	(epistemic no)\n"+"	(posLtrs ?headFluent) (time "+ "-1" +")))");
					rule=rule.concat ("\n (assert (EC (predicate ConstrainedAt)\n"+"	(epistemic no)\n"+"	(posLtrs ?headFluent)\n"+"	(time "+ time +"))))");
				} else {
					// A negative head only marks the fluent constrained and asserts no HoldsAt.
					rule=rule.concat ("\n=> (assert (EC (predicate ConstrainedAt)\n"+"	(epistemic no)\n"+"	(posLtrs ?headFluent)\n"+"	(time "+ time +"))))");
				}
	
				 rule4ui=rule4ui.concat("\n"+rule+"\n\n");
				 
				rule=rule.replace("\n", " ");
				rule=rule.replace("\t","");
				engine.eval(rule);//evaluate the second defrule in the engine
				
				
				//third rule: consistency check, marks the model inconsistent when the head fluent does not match the constraint
				ruleSerialNum++;
				insideNestedNeg=false;
				rule=new String("(defrule CONSISTENCYCHECK::"+ruleSerialNum+"_StateConstr");
				//add all fluents in the current precondition into the new defrule
				for(int j = 0; j < precond.size(); j++) 
				{
					String[] parts = (String[])(precond.get(j).javaObjectValue(context));
					if (parts[0].equalsIgnoreCase("test") || parts[0].equalsIgnoreCase("startNegAnd") || parts[0].equalsIgnoreCase("endNegAnd")) {
							continue;
						}
					rule=rule.concat("_"+parts[0]+parts[1] );
					}
				rule=rule.concat("_"+fluentState+"_"+headFluent);

			 rule=rule.concat("\n	(Time (timepoint "+ time +"))");//match the current timepoint
			 if (fluentState.equalsIgnoreCase("pos"))
				 rule=rule.concat("\n	?headFluent <- (fluent (name "+ headFluent +") (arg "+fluentArgs+"))");//bind the head fluent
			 else
				 rule=rule.concat("\n	?headFluent <- (fluent (name "+ headFluent +") (arg "+fluentArgs+"))");//bind the head fluent

				
				//add the rest of the preconditions
				for(int j = 0; j < precond.size(); j++) 
				{
					String[] parts = (String[])(precond.get(j).javaObjectValue(context));
					if (parts[0].equalsIgnoreCase("test")){
						rule=rule.concat ("\n	(test "+parts[1] +")");
					} else if (parts[0].equalsIgnoreCase("startNegAnd")){
						insideNestedNeg=true;
						rule=rule.concat ("\n	(not (and");
					} else if (parts[0].equalsIgnoreCase("endNegAnd")){
						insideNestedNeg=false;
						rule=rule.concat ("\n	))");
					}
					else if (parts[4].equalsIgnoreCase("HoldsAt")) // checks whether there is a positive literal  for the considered rule  (translated as a fluent)
						
					{
						if (parts[0].equalsIgnoreCase("pos")){
							rule=rule.concat ("\n	"+"?f"+j +" <- (fluent (name "+parts[1]+") (arg "+parts[2]+"))");
							if (!insideNestedNeg){
								// Here time must equal parts[3] exactly; the -1 alternative is not
								// accepted.
								rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +" ) (time "+parts[3]+"))");
							
							} else {
								rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +"rxl ) (time "+parts[3]+"))");
								//check whether the literal in the nested negation is the same as the top literal
								rule=rule.concat ("\n	(test (eq ?f"+j +" ?f"+j+"rxl))");
							}
						} else {
							/*check that there is no such HoldsAt literal*/
							rule=rule.concat ("\n	(not (and");
							rule=rule.concat ("\n		"+"?f"+j +" <- (fluent (name "+parts[1]+") (arg "+parts[2]+"))");
							rule=rule.concat ("\n		(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f"+j +"rxl ) (time "+parts[3]+"))");
							rule=rule.concat ("\n		(test (eq ?f"+j +" ?f"+j+"rxl))");
							rule=rule.concat ("\n	))");
						}
					} else if (parts[4].equalsIgnoreCase("Happens")) 
					{// checks whether there is a positive Happens for the considered rule
						if (parts[0].equalsIgnoreCase("pos")){
							rule=rule.concat ("\n	"+"?e"+j +" <- (event (name "+parts[1]+") (arg "+parts[2]+"))");
							if (!insideNestedNeg){
								rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +" ) (time "+parts[3]+"))");
							
							} else{
								rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +"rxl ) (time "+parts[3]+"))");
								//check whether the event in the nested negation is the same as the top literal
								rule=rule.concat ("\n	(test (eq ?e"+j +" ?e"+j+"rxl))");
							}
						} else {
							/*check that there is no such Happens event*/
							rule=rule.concat ("\n	(not (and");
							rule=rule.concat ("\n	?e"+j +" <- (event (name "+parts[1]+") (arg "+parts[2]+"))");
							rule=rule.concat ("\n	(EC (predicate Happens) (event ?e"+j +"rxl ) (time "+parts[3]+"))");
							rule=rule.concat ("\n		(test (eq ?e"+j +" ?e"+j+"rxl))");
							rule=rule.concat ("\n	))");
						}
					
					} 
				}
				// For "pos", the model is inconsistent when the preconditions hold but the head
				// HoldsAt is absent at the current time. Otherwise it is inconsistent when that
				// HoldsAt is present.
				if (fluentState.equalsIgnoreCase("pos"))
					rule=rule.concat ("\n	(not (EC (predicate HoldsAt) (epistemic no) (posLtrs ?headFluent) (negLtrs ) (time "+ time +")))");
				else
					rule=rule.concat ("\n	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?headFluent) (negLtrs ) (time "+ time +"))");
				rule=rule.concat ("\n=> (assert (Model (isConsistent false))))");
				rule4ui=rule4ui.concat("\n"+rule+"\n\n");
				 
					rule=rule.replace("\n", " ");
					rule=rule.replace("\t","");
					engine.eval(rule);//evaluate the consistency check rule in the engine
				// Leaves ruleSerialNum at the next unused number for the following call.
				ruleSerialNum++;
		return rule4ui;
	}
	
}
