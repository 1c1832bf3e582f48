package ObvoFen;

import jess.Context;
import jess.Fact;
import jess.JessException;
import jess.QueryResult;
import jess.Rete;
import jess.ValueVector;

public class ReasonerEngine
{

	public Rete engine;
	private DomainAxioms indexOfAxioms;
	public Time ECTime;
	public boolean useDECKT=false;
	public boolean destrUpdate=false;

	// Serial number used in the names of generated rules,
	// increased after each rule is built.
	public int ruleSerialNum=1;

	public String currentOutput;


	public String PrintResults(int startTime, boolean keepOnlyChanges) throws JessException
	{
		Context c=engine.getGlobalContext();
		String output=new String();
		String newEntry= new String();
		String newline;
		int i=startTime;
		QueryResult answer;
		
		
		if (destrUpdate)
		{
			// In case of destructive update, we want to print
			// only the last change, so we can safely ignore other
			// timepoints
			i=ECTime.getEndtimepoint();
		}
		
		for (;i<=ECTime.getEndtimepoint();i++)
		{
			output=output.concat("---- t = "+i+" ----\n");
			if (destrUpdate)
			{	
				// In case of destructive updates,
				// answer is same for whole interval
				answer=engine.runQueryStar("MAIN::find-EC-facts",
             new ValueVector().add("HoldsAt").add(-1));
			}else
			{
				answer=engine.runQueryStar("MAIN::find-EC-facts",
	             new ValueVector().add("HoldsAt").add(i));
			}
			newEntry=new String();
			while (answer.next())
			{
				// Skip KP entries, and non-epistemic ones when DECKT is used
				if (!answer.get("epist").toString().equalsIgnoreCase("KP") &&
						(!useDECKT || !answer.get("epist").toString().equalsIgnoreCase("no")))
				{
					// Builds e.g. "HoldsAt(K(f(a,b) v ~g(c)),5)". The modality wraps the whole
					// disjunction, with positive fluents first and negated ones after.
					newEntry=newEntry.concat("HoldsAt(");
					// In case there is no epistemic modality (non-epistemic query)
					// we do not print any modality!
					if (!answer.get("epist").toString().equalsIgnoreCase("no"))
					{
						newEntry=newEntry.concat(answer.get("epist").toString()+"(");
					}
					boolean posFluentsExist =false;
					if (!answer.get("posFluents").toString().equalsIgnoreCase(""))
					{
						posFluentsExist=true;
						ValueVector fluents=answer.get("posFluents").listValue(c);
						
						for (int k=0;k<fluents.size();k++)
						{
							Fact fluent = (Fact) (fluents.get(k)).factValue(c);
							ValueVector args =
								(ValueVector) fluent.getSlotValue("arg").listValue(c);
							newEntry=newEntry.concat(fluent.getSlotValue("name")+"(");
							for (int j=0;j<args.size();j++)
							{
								newEntry=newEntry.concat(args.get(j).toString());
								if (j!=args.size()-1){newEntry=newEntry.concat(",");}
							}
							
							newEntry=newEntry.concat(")");
							// Inclusive OR between fluents
							if (k!=fluents.size()-1){
								newEntry=newEntry.concat(" v ");
							}
						}
					}

					// Negative fluents, printed with a leading ~
					if (!answer.get("negFluents").toString().equalsIgnoreCase(""))
					{
						if (posFluentsExist) {newEntry=newEntry.concat(" v ");}
						ValueVector fluents=answer.get("negFluents").listValue(c);
						for (int k=0;k<fluents.size();k++)
						{
							Fact fluent = (Fact) (fluents.get(k)).factValue(c);
							ValueVector args =
								(ValueVector) fluent.getSlotValue("arg").listValue(c);	
							newEntry=newEntry.concat("~"+fluent.getSlotValue("name")+"(");
							for (int j=0;j<args.size();j++)
							{
								newEntry=newEntry.concat(args.get(j).toString());
								if (j!=args.size()-1){newEntry=newEntry.concat(",");}
							}
							newEntry=newEntry.concat(")");
							// Inclusive OR between fluents
							if (k!=fluents.size()-1){
								newEntry=newEntry.concat(" v ");
							}
						}
					}	
					// In case of no epistemic modality (non-epistemic query)
					// we do not print any modality, so no need for
					// next line
					if (!answer.get("epist").toString().equalsIgnoreCase("no")){
						newEntry=newEntry.concat(")");
					}
					
					if (destrUpdate)
					{
						// We need to print the timepoint that holds at
						newEntry=newEntry.concat(","+i+")\n");
					}else
					{
						// Uses the time slot of the matched fact, not the loop counter.
						newEntry=newEntry.concat(","+answer.getShort("time")+")\n");
					} 
				}
			}
			
			// currentOutput must be non-null here, because it is searched on the first timepoint
			// too.
			if (keepOnlyChanges)
			{
				// We criss-cross the strings that got printed now and last
				// run for the time-points, to see what is new and what is
				// not anymore valid
				String temp=new String(newEntry);
				while (temp.length()>3)
				{
					// Each line ends in a newline. Cutting at the last comma drops the trailing
					// ",time)", so "HoldsAt(K(f(a)),4)" becomes "HoldsAt(K(f(a))" and the same
					// fluent matches across timepoints.
					newline=new String(temp.substring(0,temp.indexOf("\n")));
					newline=newline.substring(0,newline.lastIndexOf(","));
					temp=temp.substring(temp.indexOf("\n"));
					if (temp.length()>1){temp=temp.substring(1);}
					// A line absent from the previous timepoint's output is reported with "+ ",
					// and the current timepoint is put back on.
					if (currentOutput.indexOf(newline)==-1)
					{
						output=output.concat("+ "+newline+","+i+")\n");
					}					
				}
				temp = new String(currentOutput);
				while (temp.length()>3)
				{
					newline=new String(temp.substring(0,temp.indexOf("\n")));
					newline=newline.substring(0,newline.lastIndexOf(","));
					temp=temp.substring(temp.indexOf("\n"));
					if (temp.length()>1){temp=temp.substring(1);}
					// Only HoldsAt lines are checked for removal. currentOutput also holds the ">
					// Happens" lines appended below, and these must not show up as "- " entries.
					if (newline.indexOf("HoldsAt")!=-1 && newEntry.indexOf(newline)==-1)
					{
						output=output.concat("- "+newline+","+i+")\n");
					}					
				}
				
			} else
			{
				output=output.concat(newEntry);
			}
			
			// Holds only this timepoint's HoldsAt lines here; the Happens lines are appended after
			// the event query below.
			currentOutput=new String(newEntry);
			
			answer=engine.runQueryStar("MAIN::find-EC-facts",
			             new ValueVector().add("Happens").add(i));
			newEntry=new String();
			while (answer.next())
			{
				Fact event = (Fact) answer.getObject("e");
				
				// Gets the working-memory copy of the fact before its slots are read.
				event=engine.findFactByFact(event);
				ValueVector args = (ValueVector) event.getSlotValue("arg").listValue(c);
					newEntry=newEntry.concat("> Happens("+event.getSlotValue("name")+"(");
					for (int j=0;j<args.size();j++)
					{
						newEntry=newEntry.concat(args.get(j).toString());
						if (j!=args.size()-1){newEntry=newEntry.concat(",");}
					}
				newEntry=newEntry.concat("),"+answer.getShort("time")+")\n");
			}
			output=output.concat(newEntry);
			currentOutput=currentOutput.concat(newEntry);

		}
			
		return output;
	}

	public void RetractOldECFacts() throws JessException
	{
		// Running with RETRACTFACTS focused fires that module's rules; "(facts *)" then lists the
		// facts of every module.
		engine.eval("(focus RETRACTFACTS)");
		engine.run();
		engine.eval("(facts *)");

	}

	public void RetractEngineToTimepoint(int timepoint) throws JessException
	{

		// Both bounds are set to the same value before the RETRACTNEWFACTS rules fire.
		ECTime.setTimepoint(timepoint);
		ECTime.setEndtimepoint(timepoint);
		System.out.println("Retracting to timepoint "+timepoint);
		engine.eval("(focus RETRACTNEWFACTS)");
		engine.run();
	}

	/**
	 * Returns the defrule text without defining it in the engine. fluentArgs and eventArgs are
	 * space-separated.
	 */
	public String AssertFluentInstanceWhenEvent(String fluent,
			  							  String fluentArgs,
			  							  String event,
			  							  String eventArgs,
			  							  String time) throws JessException
	{

		String rule = new String();			// To hold String of the rule
		String args_no_space =
			fluentArgs.replace(" ", "_"); 	// Fluent args without spaces, for rule name.

		// With serial 3, fluent f and args "a b", the name is "DECKT3_AssertFluent__f_a_b". Spaces
		// are replaced so the name stays one symbol.
		rule = new String("(defrule EFFECTAXIOMS::DECKT"+ruleSerialNum+"_AssertFluent_"+"_"+fluent+"_"+args_no_space);
		String arg = new String(fluentArgs); // To hold String args stripped one
											// by one to create arguments.

		// If there is no associated event (i.e. fluent is initially true or false)
		// no event fact needed!
		if (event.length()>0)
		{
			 rule = rule.concat("\n\t?event <- (event (name "+event+") (arg "+eventArgs+"))");
			 rule = rule.concat("\n\t(EC (predicate Happens) (event ?event) (time "+time+"))" );
		}
		
		// Find out number of value arguments in fluent and assign
		// them with sort? values using fluentDEF fact!
		rule = rule.concat( "\n\t(fluentDEF (name "+fluent+") (argSort");
        // One ?sortK variable per space-separated argument, so "a b c" yields ?sort0 ?sort1
        // ?sort2.
        int k = 0;
        rule = rule.concat(" ?sort"+k);
        while (arg.indexOf(" ")>0)
        {
    			k+=1;
    			arg = arg.substring(arg.indexOf(" ")+1);
    			rule = rule.concat(" ?sort"+k);
        }
        rule = rule.concat("))");


		arg = new String(fluentArgs);
        k = 0;
        while (arg.indexOf(" ")>0)
        {
        	// Arguments declared as number get no sort pattern. Every other argument must be an
        	// instance of its sort.
        	if (!indexOfAxioms.getArgumentsOfFluent(fluent).get(k).toString().equalsIgnoreCase("number"))
      	    {
        		rule = rule.concat("\n\t(sort (name ?sort"+k+") (instance "+arg.substring(0,arg.indexOf(" "))+"))");
        	}
           	arg = arg.substring(arg.indexOf(" ")+1);
        	k+=1;
        }
        // The last argument has no trailing space, so it is handled after the loop.
        if (!indexOfAxioms.getArgumentsOfFluent(fluent).get(k).toString().equalsIgnoreCase("number"))
  	    {
        rule = rule.concat("\n\t(sort (name ?sort"+k+") (instance "+arg+"))");
  	    }


		// Stops the rule from asserting a fluent that is already present.
		rule = rule.concat("\n\t(not (fluent (name "+fluent+") (arg "+fluentArgs+")))");
		rule = rule.concat("\n=> (assert (fluent (name "+fluent+") (arg "+fluentArgs+") )))");

		// Keeps rule names distinct when the same fluent and args are built again.
		ruleSerialNum++;
		return rule;
	}

}
