package ObvoFen;

import jess.Context;
import jess.JessException;
import jess.Rete;
import jess.ValueVector;

// reasoning engine that builds Event Calculus rules and runs them on top of JESS

public class ReasonerEngine 
{
	public Rete engine; 							  // engine object that reasoning is based on
	private DomainAxioms indexOfAxioms; // index to the axioms in application domain
	public Time ECTime; // current timepoint
	public boolean useDECKT = false; // for deciding whether abduction is needed
	public boolean destrUpdate = false; // for deciding whether destructive update is needed
	/**
	 * Prefixing every rule name with this counter keeps names distinct across calls with the same
	 * arguments.
	 */
	public int ruleSerialNum = 1; // index of the rule being added 

	// asserts the sort facts for all objects of one type
	public String AssertDomainObjectDEFFACTS(String objType, ValueVector objNames) throws JessException
	{
		String rule4ui = new String();
		String rule = new String("(deffacts "+objType+"s ");
		for (int i=0; i<objNames.size(); i++)
			rule = rule.concat("\n\t(sort (name "+objType+")\t (instance "+objNames.get(i).toString()+"))");
		
		rule4ui = rule4ui.concat(rule+")\n\n");
		// sanitize rule
		rule = rule.replace("\n\t", " ");
		// rule4ui already got the closing paren of the deffacts; the evaluated string gets it
		// here.
		engine.eval(rule+")");
		
		return rule4ui;
	}

	// asserts facts that define a fluent or event
	// type: "fluent"|"event"; name: fluent/event name; arguments: argument sorts
	public String AssertDomainFluentOrEventDEFRULE(String type, String name, ValueVector arguments) throws JessException
	{
		String rule4ui = new String();
		String rule = new String("(deffacts "+type+"DEF_"+name);
		rule = rule.concat("\n\t("+type+"DEF (name "+name+")\t (argSort");
		for (int i=0; i<arguments.size(); i++)
		   rule = rule.concat(" "+arguments.get(i).toString());
		rule = rule.concat("))");
		// also add <evt>_pot definition for events when DECKT is used
		if ((this.useDECKT==true) && (type.equalsIgnoreCase("event")))
		{
			rule = rule.concat("\n\t(eventDEF (name "+name+"_pot)\t (argSort");
			for (int i=0; i<arguments.size(); i++)
			   rule = rule.concat(" "+arguments.get(i).toString());
			rule = rule.concat("))");
		}
		rule4ui = rule4ui.concat(rule+")\n\n");
		// sanitize rule
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");
		engine.eval(rule+")");
		
		return rule4ui;
	}
	
	// asserts facts that define a predicate (predDEF)
 	public String AssertDomainPredicateDefinitionDEFRULE(String name, ValueVector arguments) throws JessException
	{
		String rule4ui = new String();
		String rule = new String("(deffacts predicateDEF_"+name);
		rule = rule.concat("\n\t(predDEF (name "+name+")\t (argSort");
		for (int i=0; i<arguments.size(); i++)
		   rule = rule.concat(" "+arguments.get(i).toString());
		rule = rule.concat("))");
		rule4ui = rule4ui.concat(rule+")\n\n");
		// sanitize rule
		rule = rule.replace("\n", " ");
		rule = rule.replace("\t", "");
		engine.eval(rule+")");
		return rule4ui;
	}
	
	
	// asserts rules that define holdsAt(epistemic,fluents,timepoint) and assert fluent name (arg) if not existing
	// timepoint is absolute time index unless a negative integer has been given, which is counted from the current time
		// epistemic "no" means no epistemic mark
		public String AssertHoldsAtFluentDEFRULE(String epistemic, ValueVector fluents, int timepoint) throws JessException
		{
			String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n");
			if (timepoint < 0)
				timepoint = ECTime.getTimepoint()+Math.abs(timepoint)-1;
			// The global context is needed to unwrap the Java objects stored in the fluent values.
			Context c = engine.getGlobalContext();
			String rule = new String();
			
			// first fill up constraints for fluents
			for (int j=0; j< fluents.size(); j++)
			{
				rule = new String("(defrule STATECONSTRT::"+ruleSerialNum+"_AssertFluent");
				// "no" is matched case-insensitively; any other value is appended to the rule name
				// and stored as the epistemic slot.
				if (!(epistemic.equalsIgnoreCase("no")))
					rule = rule.concat("_"+epistemic);
				for (int i=0; i< fluents.size(); i++)
				{
					// Each fluent entry must wrap a String[] of at least three items: sign ("pos",
					// anything else counts as negative), fluent name, and space-separated
					// arguments.
					String[] str = (String[])fluents.get(i).javaObjectValue(c);
					// Rule names must be single symbols. For example, pos, on, "?x table" becomes
					// "_poson__x_table".
					String argsNoSpace = str[2].replace(" ", "_");  // replace all blank spaces with underscore
					argsNoSpace = argsNoSpace.replace("?","_");  // replace variable mark ? with underscore as well	
					rule = rule.concat("_"+str[0]+str[1]+"_"+argsNoSpace);
				}
				rule = rule.concat("_"+timepoint);
				
				// add arguments
				String[] str = (String[])fluents.get(j).javaObjectValue(c);
				String arg = str[2];
				rule = rule.concat("\n\t(fluentDEF (name "+str[1]+") (argSort ");
					int k = 0;
					rule = rule.concat(" ?sort"+k);
					// One ?sortK variable per argument token, so "a b c" yields ?sort0 ?sort1
					// ?sort2. Arguments must be separated by single spaces with no leading blank,
					// since a space at index 0 ends the count.
					while (arg.indexOf(" ")>0)
					{
						k ++;
						arg = arg.substring(arg.indexOf(" ") + 1);
						rule = rule.concat(" "+"?sort"+k);
					}
				rule = rule.concat("))");
				
				// add sort definitions
				arg = new String(str[2]);
				k = 0;
				// Emits a sort check for every token but the last. The last is handled after the
				// loop because it has no trailing space. k indexes the fluent's declared argument
				// sorts, so there must be at least as many declared sorts as tokens.
				while (arg.indexOf(" ")>0)
				{
					if (indexOfAxioms.getArgumentsOfFluent(str[1]).size() == 0)
						System.out.println("ERROR!!! Fluent name "+str[1]+ " is unrecognizable! Parsing stopped."); 
					// Number-typed arguments get no sort check, since numbers are not sort
					// instances.
					if (!(indexOfAxioms.getArgumentsOfFluent(str[1]).get(k).toString().equalsIgnoreCase("number"))) // skip number-typed arguments
						rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg.substring(0,arg.indexOf(" "))+"))");
					arg = arg.substring(arg.indexOf(" ")+1);
					k ++;
				}
				
				if (!(indexOfAxioms.getArgumentsOfFluent(str[1]).get(k).toString().equalsIgnoreCase("number")))
					// type checking of the last argument
					rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg+"))");
				// assert the fluent to the environment
				rule = rule.concat("\n\t(not (fluent (name "+str[1]+") (arg "+str[2]+")))");
				rule = rule.concat("\n=> (assert (fluent (name "+str[1]+") (arg "+str[2]+") )))");
				rule4ui = rule4ui.concat(rule+"\n\n");
				// sanitize rule
				rule = rule.replace("\n", " ");
				rule = rule.replace("\t", "");
				engine.eval(rule);
			}
			
			// One serial number is shared by the AssertFluent rules of this call, and the next one
			// names the HoldsAt rule. Each call therefore uses two numbers.
			ruleSerialNum++;
			rule = new String("(defrule STATECONSTRT::"+ruleSerialNum+"_HoldsAt");
			if (!(epistemic.equalsIgnoreCase("no")))
				rule = rule.concat("_"+epistemic);
			for (int j=0; j< fluents.size(); j++)
			{
				String[] str = (String[])fluents.get(j).javaObjectValue(c);
				String argsNoSpace = str[2].replace(" ", "_"); // replace all blank spaces with underscore
				argsNoSpace = argsNoSpace.replace("?","_");  // replace variable mark ? with underscore as well	
				rule = rule.concat("_"+str[0]+str[1]+"_"+argsNoSpace);
			}
			rule = rule.concat("_"+timepoint);
			// The HoldsAt rule fires only once a Time fact with this timepoint exists.
			rule = rule.concat("\n\t(Time (timepoint "+timepoint+"))");
			// organize fluents into positive and negative
			String posLtrs = new String();
			String negLtrs = new String();
			for (int j=0; j< fluents.size(); j++)
			{
				String[] str = (String[])fluents.get(j).javaObjectValue(c);
				// Binds each fluent fact so its fact address can be listed under posLtrs or
				// negLtrs.
				rule = rule.concat("\n\t?f"+j+" <- (fluent (name "+str[1]+") (arg "+str[2]+"))");
				if (str[0].equalsIgnoreCase("pos"))
					posLtrs = posLtrs.concat("?f"+j+" ");
				else
					negLtrs = negLtrs.concat("?f"+j+" ");
			}
			// assert HoldsAt predicate into environment
			rule = rule.concat("\n=> (assert (EC (predicate HoldsAt)");
			if (!(epistemic.equalsIgnoreCase("no")))
				rule = rule.concat("\n\t(epistemic "+epistemic+")");
			if (posLtrs.length() > 0)
				rule = rule.concat("\n\t(posLtrs "+posLtrs+")");
			if (negLtrs.length() > 0)
				rule = rule.concat("\n\t(negLtrs "+negLtrs+")");
			// With destructive update the HoldsAt fact carries time -1 instead of the absolute
			// timepoint.
			if (!destrUpdate) // absolute timepoint
				rule = rule.concat("\n\t(time "+timepoint+"))))");
			else // -1 for destructive updates
				rule = rule.concat("\n\t(time -1))))");
			rule4ui = rule4ui.concat(rule+"\n\n");
			// sanitize rule
			rule = rule.replace("\n", " ");
			rule = rule.replace("\t", "");
			engine.eval(rule);
			ruleSerialNum++;
			return rule4ui;
		}
		
		// asserts a rule that asserts predicate name (arg) if not existing
		public String AssertPredicateDEFRULE(String predicate, String arguments) throws JessException
		{
			
			String args_no_space = arguments.replace(" ", "_");  // replace all blank spaces with underscore
			
			String rule = new String();
			
			// first fill up constraints for the predicate
				rule = new String("(defrule STATECONSTRT::"+ruleSerialNum+"_AssertPredicate"+predicate+"_"+args_no_space);
				
				// add arguments
				String arg = new String(arguments);
					rule = rule.concat("\n\t(predDEF (name "+predicate+") (argSort ");
					int k = 0;
					rule = rule.concat(" ?sort"+k);
					while (arg.indexOf(" ")>0)
					{
						k ++;
						arg = arg.substring(arg.indexOf(" ") + 1);
						rule = rule.concat(" "+"?sort"+k);
					}
				rule = rule.concat("))");
				
				// add sort definitions
				arg = new String(arguments);
				k = 0;
				while (arg.indexOf(" ")>0)
				{
					if (indexOfAxioms.getArgumentsOfPredicate(predicate).size() == 0)
						System.out.println("ERROR!!! Fluent predicate "+predicate+ " is unrecognizable! Parsing stopped."); 
					if (!(indexOfAxioms.getArgumentsOfPredicate(predicate).get(k).toString().equalsIgnoreCase("number"))) // skip number-typed arguments
						rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg.substring(0,arg.indexOf(" "))+"))");
					arg = arg.substring(arg.indexOf(" ")+1);
					k ++;
				}
				
				if (!(indexOfAxioms.getArgumentsOfPredicate(predicate).get(k).toString().equalsIgnoreCase("number")))
					// type checking of the last argument
					rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg+"))");
				// assert the predicate to the environment
				rule = rule.concat("\n\t(not (predicate (name "+predicate+") (arg "+arguments+")))");
				rule = rule.concat("\n=> (assert (predicate (name "+predicate+") (arg "+arguments+") )))");
				String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n"+rule+"\n\n");
				// sanitize rule
				rule = rule.replace("\n", " ");
				rule = rule.replace("\t", "");
				engine.eval(rule);
			// A predicate call uses a single serial number.
			ruleSerialNum++;
			return rule4ui;
		}
		
		// asserts rules that define event Happens(event,timepoint)
		// timepoint is absolute time index unless it starts with "-", in which case it is counted from the current time
		public String AssertHappensEventDEFRULE(String event, String arguments, String timepoint) throws JessException
		{
			if (timepoint.startsWith("-"))
				timepoint = new String(""+(ECTime.getTimepoint()+Math.abs(Integer.parseInt(timepoint))-1));
			String args_no_space = arguments.replace(" ", "_");  // replace all blank spaces with underscore
			String rule = new String();
			// first fill up constraints for events
				rule = new String("(defrule STATECONSTRT::"+ruleSerialNum+"_AssertEvent"+event+"_"+args_no_space+"_"+timepoint);
				// add arguments
					String arg = new String(arguments);
					rule = rule.concat("\n\t(eventDEF (name "+event+") (argSort ");
						int k = 0;
						rule = rule.concat(" ?sort"+k);
						while (arg.indexOf(" ")>0)
						{
							k ++;
							arg = arg.substring(arg.indexOf(" ") + 1);
							rule = rule.concat(" "+"?sort"+k);
						}
					rule = rule.concat("))");
				// add sort definitions
					arg = new String(arguments);
					k = 0;
					while (arg.indexOf(" ")>0)
					{
						if (indexOfAxioms.getArgumentsOfEvent(event).size() == 0)
							System.out.println("ERROR!!! Event name "+event+ " is unrecognizable! Parsing stopped."); 
						if (!(indexOfAxioms.getArgumentsOfEvent(event).get(k).toString().equalsIgnoreCase("number"))) // skip number-typed arguments
							rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg.substring(0,arg.indexOf(" "))+"))");
						arg = arg.substring(arg.indexOf(" ")+1);
						k ++;
					}
					if (!(indexOfAxioms.getArgumentsOfEvent(event).get(k).toString().equalsIgnoreCase("number")))
						// type checking of the last argument
						rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg+"))");
					// assert the event to the environment
					rule = rule.concat("\n\t(not (event (name "+event+") (arg "+arguments+")))");
					rule = rule.concat("\n=> (assert (event (name "+event+") (arg "+arguments+") )))");
					String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n"+rule+"\n\n");
					// sanitize rule
					rule = rule.replace("\n", " ");
					rule = rule.replace("\t", "");
					engine.eval(rule);
				// now fill up the rule constraints for Happens
				ruleSerialNum++;
				// The display text and the evaluated text of the Happens rule are built
				// separately, so a change to one must be mirrored in the other.
				rule4ui = rule4ui.concat("(defrule STATECONSTRT::"+ruleSerialNum+"_Happens_"+event+"_"+args_no_space+"_"+timepoint+"\n\t(Time (timepoint "+timepoint+"))"+"\n\t?e <- (event (name "+event+") ");
				rule4ui = rule4ui.concat(" (arg "+arguments+")) ");
				rule4ui = rule4ui.concat("\n=> ");
				rule4ui = rule4ui.concat(" (assert (EC (predicate Happens)");
				// The Happens fact holds the event's fact address, not its name.
				rule4ui = rule4ui.concat("\n\t(event ?e)"+"\n\t(time "+timepoint+"))))\n\n");
			engine.eval("(defrule STATECONSTRT::"+ruleSerialNum+"_Happens_"+event+"_"+args_no_space+"_"+timepoint+"(Time (timepoint "+timepoint+"))"+" ?e <- (event \t(name "+event+") "
					+" (arg "+arguments+")) "
					+" => "
					+" (assert (EC (predicate Happens)"
					+" (event ?e)"+" (time "+timepoint+"))))");
			ruleSerialNum++;
			return rule4ui;
		}
		
		// asserts rules that define ReleasedAt(fluent,timepoint)
		// timepoint is absolute time index unless it starts with "-", in which case it is counted from the current time
		public String AssertReleasedAtDEFRULE(String fluent, String arguments, String timepoint) throws JessException
		{
			if (timepoint.startsWith("-"))
				timepoint = new String(""+(ECTime.getTimepoint()+Math.abs(Integer.parseInt(timepoint))-1));
			String args_no_space = arguments.replace(" ", "_");  // replace all blank spaces with underscore
			String rule = new String();
			
			String rule4ui = new String(";%%%%%%%%%%%%%%%%%%%%\n");

				// first fill up constraints for fluents
				rule = new String("(defrule STATECONSTRT::"+ruleSerialNum+"_Assert"+"fluent"+fluent+"_"+args_no_space+"_"+timepoint);
				
				// add arguments
				String arg = new String(arguments);
					rule = rule.concat("\n\t(fluentDEF (name "+fluent+") (argSort ");
					int k = 0;
					rule = rule.concat(" ?sort"+k);
					while (arg.indexOf(" ")>0)
					{
						k ++;
						arg = arg.substring(arg.indexOf(" ") + 1);
						rule = rule.concat(" "+"?sort"+k);
					}
				rule = rule.concat("))");
				
				// add sort definitions
				arg = new String(arguments);
				k = 0;
				while (arg.indexOf(" ")>0)
				{
					if (indexOfAxioms.getArgumentsOfFluent(fluent).size() == 0)
						System.out.println("ERROR!!! Fluent name "+fluent+ " is unrecognizable! Parsing stopped."); 
					if (!(indexOfAxioms.getArgumentsOfFluent(fluent).get(k).toString().equalsIgnoreCase("number"))) // skip number-typed arguments
						rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg.substring(0,arg.indexOf(" "))+"))");
					arg = arg.substring(arg.indexOf(" ")+1);
					k ++;
				}
				
				if (!(indexOfAxioms.getArgumentsOfFluent(fluent).get(k).toString().equalsIgnoreCase("number")))
					// type checking of the last argument
					rule = rule.concat("\n\t(sort (name ?sort"+ k +") (instance "+arg+"))");
				// assert the fluent to the environment
				rule = rule.concat("\n\t(not (fluent (name "+fluent+") (arg "+arguments+")))");
				rule = rule.concat("\n=> (assert (fluent (name "+fluent+") (arg "+arguments+") )))");
				rule4ui = rule4ui.concat(rule+"\n\n");
				// sanitize rule
				rule = rule.replace("\n", " ");
				rule = rule.replace("\t", "");
				engine.eval(rule);
				// The ReleasedAt rule takes the next serial number after the fluent-asserting
				// rule.
				ruleSerialNum++;
				
				// As with Happens, the display text here and the evaluated text below must be kept
				// in step.
				rule4ui = rule4ui.concat("(defrule STATECONSTRT::"+ruleSerialNum+"_ReleasedAt_"+fluent+"_"+args_no_space+"_"+timepoint+
							"\n\t(Time (timepoint "+timepoint+"))"+
							"\n\t?f <- (fluent (name "+fluent+") ");
				rule4ui = rule4ui.concat(" (arg "+arguments+")) ");
				rule4ui = rule4ui.concat("\n=> ");
				// ReleasedAt reuses the posLtrs slot to hold the single released fluent fact.
				rule4ui = rule4ui.concat(" (assert (EC (predicate ReleasedAt)"+
							"\n\t(posLtrs ?f)"+"\n\t"+"(time "+timepoint+"))))\n\n");
				engine.eval("(defrule STATECONSTRT::"+ruleSerialNum+"_ReleasedAt_"+fluent+"_"+args_no_space+"_"+timepoint+
						"(Time (timepoint "+timepoint+"))"+
							" ?f <- (fluent \t(name "+fluent+") "+
							" (arg "+arguments+")) "+
							" => "+
							" (assert (EC (predicate ReleasedAt)"+ 
							" (posLtrs ?f)"+" (time "+timepoint+"))))"
							);
			// Each ReleasedAt call uses two serial numbers, as does each Happens call.
			ruleSerialNum++;
			return rule4ui;
		}
	
	
}
