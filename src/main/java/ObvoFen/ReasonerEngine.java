package ObvoFen;
import java.util.Enumeration;
import java.util.Vector;

import jess.Context;
import jess.Fact;
import jess.JessException;
import jess.QueryResult;
import jess.Rete;
import jess.ValueVector;

/** This class represents a Reasoner instance, with the Rete engine, the axioms of Event Calculus and
 *  the time.
 *
 */
@SuppressWarnings({ "serial", "unused", "rawtypes", "unchecked" })
public class ReasonerEngine {
  private String name;
  /** the Jess-Rete instance */
  public Rete engine;
  /** the axioms of the EC*/
  private DomainAxioms indexOfAxioms;
  /** the time */
  public Time ECTime;
  /**
   * When true, effect axioms, state constraints and trigger axioms also produce the DECKT rules,
   * concatenated after or instead of the basic rule.
   */
  public boolean useDECKT = false;
  /** indicates destructive update is active*/
  public boolean destrUpdate = false;
  /** indicates as a warning that destructive update is active*/
  public boolean destrUpdateWarning = false;
  /**
   * Shared by all rule builders and put into each rule name, so every defined rule gets a
   * distinct name.
   */
  public int ruleSerialNum = 1;
  /** the manager of the reasoner */
  private EngineManager engMngr;
  /** the current output of the DEC-KT task */
  public String currentOutput;
  /** the initial state */
  public String initialState;

//######################## initializing stuff #################################
  /** Constructs and initializes an instance of the reasoner.
   */
  public ReasonerEngine(String serial, Time t,EngineManager engM)throws JessException{
    this.name = new String(serial);
    this.engine = new Rete();
    this.indexOfAxioms = new DomainAxioms();
    ECTime = t;
    engMngr = engM;
    currentOutput = new String();
// The engine is cleared so that InitializeReasoner defines its templates and modules on an empty
// Rete.
engine.clear();
    InitializeReasoner();
  }

  /** Constructs a reasoner around an existing Rete engine, without initializing it.
   */
  public ReasonerEngine(String serial, Time t, Rete eng, EngineManager engM)throws JessException{
    this.name = new String(serial);
    this.engine = eng;
    ECTime = t;
    engMngr = engM;
    indexOfAxioms = engM.getRootEngine().indexOfAxioms;
    currentOutput = new String();
  }
  
  //Binds the Time instance to the given engine, resets it and runs the MAIN module
  public ReasonerEngine(String removeMe, String serial, Time t, Rete eng)throws JessException{
	    this.name = new String(serial);
	    this.engine = eng;
	    ECTime = t;
	    indexOfAxioms = new DomainAxioms();
	    currentOutput = new String();
	    
	    // The Time template must exist before definstance can bind the instance to it.
	    this.engine.eval( "(defclass MAIN::Time ObvoFen.Time)" );
		engine.definstance("Time",ECTime,true);
		this.engine.reset();
		this.engine.eval("(focus MAIN)");
		this.engine.run();
  }
  
  
  /** Returns the name.
   *  The name is set via the constructor.
   */
  public String getName(){
	  return this.name;
  }
  
  /** Returns the Time-Instance.
   */
  public Time getECTimeInstance(){
	  return this.ECTime;
  }


  /** Load the templates of the Domain Description Language, including
   * the templates and modules of the DEC-KT component.
   * @throws JessException
   */
  public void InitializeReasoner()throws JessException{
    engine.eval( "(defclass MAIN::Time ObvoFen.Time)" );
    indexOfAxioms = new DomainAxioms();
    // Initialization restarts the rule serial counter at 0, while a new instance starts at 1.
    ruleSerialNum = 0;

    //Domain Description Language Templates
    engine.eval("(deftemplate MAIN::sort (slot name) (slot instance (default nil)))");
    engine.eval("(deftemplate MAIN::fluentDEF (slot name) (multislot argSort (default nil)))");
    engine.eval("(deftemplate MAIN::fluent (slot name)"+
	            "\t(multislot arg (default nil)))");
    engine.eval("(deftemplate MAIN::eventDEF (slot name) (multislot argSort (default nil)))");
    engine.eval("(deftemplate MAIN::event (slot name)"+
	            "\t(multislot arg (default nil)))");
    engine.eval("(deftemplate MAIN::predDEF (slot name) (multislot argSort (default nil)))");
    engine.eval("(deftemplate MAIN::predicate (slot name)"+
	            "\t(multislot arg (default nil)))");

    //EC-fact-description
	  engine.eval("(deftemplate MAIN::EC "+
	          " (slot predicate) "+
	          " (slot event (default nil)) (slot epistemic (default no))"+
	          " (multislot posLtrs (default (create$ ))) (multislot negLtrs (default (create$ )))"+
	          " (slot time (default 0))"+
			  ")"
	        );
    //Templates and modules of the DEC-KT component
	  engine.eval("(deftemplate MAIN::Model (slot isConsistent (default true)))");
	  // These modules are defined here so that rules loaded later can be placed in them.
	  engine.eval("(defmodule STATECONSTRT)");
	    
	  engine.eval("(defmodule EFFECTAXIOMS)");
	  engine.eval("(defmodule TRIGGERAXIOMS)");
	  engine.eval("(defmodule RETRACTFACTS)");
	  engine.eval("(defmodule RETRACTNEWFACTS)");
	  engine.eval("(defmodule CONSISTENCYCHECK)");

	  engine.eval("(defmodule CHANGE2DESTRUCTIVE)");
	  engine.eval("(defmodule CHANGE2NONDESTRUCTIVE)");
  }

  /** Load the modules DEC-KT to run the EC, together with the queries and
   *  the rules for retracting and converting facts.
   */
  public void InitializeDomain()throws JessException{
	// The Time instance must be bound before the axioms are loaded, because their rules match on
	// Time.
	engine.definstance("Time",ECTime,true);//for the DEC axioms, the time must be bound
	engine.batch("./ObvoFen/DECAxioms.clp");

	//queries
	engine.eval("(defquery MAIN::find-EC-facts (declare (variables ?pred ?time)) (EC (time ?time)\t(predicate ?pred)\t(epistemic ?epist)   (event ?e)\t(posLtrs $?posFluents)\t(negLtrs $?negFluents)))");
	engine.eval("(defquery MAIN::check-fluent  (declare (variables ?epist ?posF ?negF ?time))  (EC (time ?time)\t(predicate HoldsAt)\t(epistemic ?epist)\t(posLtrs ?posF)\t(negLtrs ?negF)))");
	engine.eval("(defquery MAIN::get-predicates  (declare (variables ))  (predicate (name ?name)\t\t\t(arg $?args)))");
	// This matches only facts whose negLtrs is empty, and check-Negfluent_Literal matches only
	// those with an empty posLtrs.
	engine.eval("(defquery MAIN::check-Posfluent_Literal  (declare (variables ?epist ?posF  ?time))  (EC (time ?time)\t(predicate HoldsAt)\t(epistemic ?epist)\t(posLtrs ?posF)\t(negLtrs )))");
	engine.eval("(defquery MAIN::check-Negfluent_Literal  (declare (variables ?epist ?negF  ?time))  (EC (time ?time)\t(predicate HoldsAt)\t(epistemic ?epist)\t(posLtrs )\t(negLtrs ?negF)))");
	engine.eval("(defquery MAIN::get_Released_Literals  (declare (variables ?time))  (EC (time ?time)\t  (predicate ReleasedAt)\t  (epistemic no)\t  (posLtrs ?posF)\t  ))");
	engine.eval("(defquery MAIN::get_Constrained_Literals  (declare (variables ?time))  (EC \t(time ?time)\t  \t(predicate ConstrainedAt)\t  \t(epistemic no)\t  \t(posLtrs ?posF)\t  ))");
	engine.eval("(defquery MAIN::checkConcistency  (declare (variables ))  (Model (isConsistent ?consnt)))");

	//rules for retracting facts and switching between destructive and non-destructive update
	engine.eval("(defrule RETRACTFACTS::RemoveFactsOlderThanT-2  (Time (timepoint ?t)) ?fact <- (EC (time ?t1&:(and (< ?t1 (- ?t 1)) (neq ?t1 -1)))) => (retract ?fact) )");
	engine.eval("(defrule RETRACTNEWFACTS::RemoveFactsNewerThanT  (Time (timepoint ?t)) ?fact <- (EC (time ?t1&:(> ?t1 ?t))) => (retract ?fact) )");
	// In destructive mode the current HoldsAt facts are parked at time -1. CHANGE2NONDESTRUCTIVE
	// moves them back to the current timepoint.
	engine.eval("(defrule CHANGE2DESTRUCTIVE::SetTimepointToMinusOne  (Time (timepoint ?t)) ?fluent <- (EC (predicate HoldsAt) (time ?t)) => (modify ?fluent (time -1)) )");
	// Facts at -1 are excluded so that the parked HoldsAt facts survive while older fluents are
	// removed.
	engine.eval("(defrule CHANGE2DESTRUCTIVE::RemoveOldFluents  (Time (timepoint ?t)) ?fluent <- (EC (predicate ?pred&:(or (eq ?pred HoldsAt) (eq ?pred ReleasedAt) (eq ?pred ConstrainedAt)) )  (time ?t1&:(and (< ?t1 ?t ) (neq ?t1 -1) ))) => (retract ?fluent) )");
	engine.eval("(defrule CHANGE2NONDESTRUCTIVE::SetTimepointToCurrent  (Time (timepoint ?t)) ?fluent <- (EC (predicate HoldsAt) (time -1)) => (modify ?fluent (time ?t)) )");
	// The reset comes after all queries and rules are defined, so the Time shadow fact is asserted
	// before MAIN runs.
	engine.reset();
	engine.eval("(focus MAIN)");
	engine.run();
  }

  //################# functionality for updating the EC at runtime ###############################

  /**
   * Runs the state constraints and the trigger axioms if DEC-KT is used.
   * @return always false
   */
  public boolean ConsistencyCheckDueToSensing()throws JessException{
    if(useDECKT){
    	engine.eval("(focus STATECONSTRT)");
  		engine.run();
  		engine.eval("(focus TRIGGERAXIOMS)");
  		engine.run();
    }
	return false;
  }

  //##################### Direct engine control functionality ####################
  /**
   * Runs all inference-modules of the DEC-KT functionality.
   * @param timepoints the number of timepoints to advance
   * @throws JessException
   */
  public void RunXtimes(int timepoints)throws JessException{
    // Each call continues from where the previous run stopped: with end timepoint 3 and timepoints
    // 2, the loop runs for timepoints 3 and 4 and leaves the timepoint at 5. With zero or a
    // negative count the loop does not run, but the timepoint is still moved to the old end.
    ECTime.setTimepoint(ECTime.getEndtimepoint());
    ECTime.setEndtimepoint(ECTime.getEndtimepoint()+timepoints);
	  while(ECTime.getTimepoint() < ECTime.getEndtimepoint()){
		// At timepoint 0 no earlier step has applied the state constraints and trigger axioms, so
		// they run once before the first effect axioms.
		if(ECTime.getTimepoint() == 0){
		  engine.eval("(focus STATECONSTRT)");
		  engine.run();
		  engine.eval("(focus TRIGGERAXIOMS)");
		  engine.run();
		}
		engine.eval("(focus EFFECTAXIOMS)");
		engine.run();
		if(destrUpdate)
		  engine.eval("(focus EVENTCALC_DESTRUCT)");
		else
		  engine.eval("(focus EVENTCALC)");
		engine.run();
		// The time is advanced before the constraints and triggers run, so they act on the state
		// of the new timepoint.
		ECTime.setTimepoint( ECTime.getTimepoint()+1 );
		engine.eval("(focus STATECONSTRT)");
		engine.run();
		engine.eval("(focus TRIGGERAXIOMS)");
		engine.run();
	  }
  }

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
					// ValueVector of preconditions at [5]. The index itself is left unchanged.
					Vector v = indexOfAxioms.getEffectAxioms(event, eventArgs);
					for (Enumeration vEnum = v.elements(); vEnum.hasMoreElements();) {
						Object[] obj = (Object[])vEnum.nextElement();
						String eventUngrounded = new String((String) obj[1]);
						String eventGrounded = new String(eventArgs);
						// Each "?" becomes ">" so that a ground argument that is itself a variable
						// is not replaced again by a later token.
						String effectGrounded = " " + ((String) obj[4]).replaceAll("\\?",">") + " ";
						// Walks the stored event arguments (obj[1]) and this trigger's arguments
						// token by token in parallel, so both must have the same number of
						// space-separated tokens or substring throws. For example, obj[1] "?x ?y",
						// eventArgs "a b" and obj[4] "?y" give effectGrounded "b".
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
									// Whole tokens only, so ?d does not rewrite part of ?d2.
									arg = arg.replaceAll("\\?",">");
									effectGrounded = effectGrounded.replace(" " + arg + " ", " " + groundArg + " ");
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
						// Variables not given by the trigger get their "?" back.
						effectGrounded = effectGrounded.trim().replaceAll(">", "?");
						output4ui = output4ui.concat(AssertDECKTTR3TriggerAxiomDEFRULE(preconditions, event, eventArgs, (String) obj[2], (String) obj[3], effectGrounded, time));
						ValueVector effectPreconditions = (ValueVector) obj[5];
						// The trigger's preconditions plus those of this effect axiom alone, so a
						// later effect axiom does not carry the preconditions of earlier ones.
						ValueVector allPreconditions = new ValueVector();
						for (int j=0; j<preconditions.size(); j++)
							allPreconditions.add(preconditions.get(j));
						for (int j=0; j<effectPreconditions.size(); j++)
							allPreconditions.add(effectPreconditions.get(j));
						// The "_pot" suffix gives these effect rules an event name distinct from
						// the original event.
						output4ui = output4ui.concat(AssertDECKTEffectAxiomDEFRULE(allPreconditions, (String) obj[2], event + "_pot", eventArgs, (String) obj[3], effectGrounded, time));
						output4ui = output4ui.concat(AssertDECKTKT6_2_3EffectAxiomDEFRULE(allPreconditions, (String) obj[2], event + "_pot", eventArgs, (String) obj[3], effectGrounded, time));						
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

	// reasoning engine that builds Event Calculus rules and runs them on top of JESS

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
				// The literal's index keeps the names of the AssertFluent rules of a disjunction apart.
				rule = rule.concat("_"+timepoint+(j > 0 ? "_"+j : ""));
				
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

	/*
	 * Turns one effect axiom into two Jess rules in the EFFECTAXIOMS module and loads them into the
	 * engine. ruleSerialNum numbers every generated rule, and each successful call uses two numbers.
	 */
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
		// looked up in it as whole space-separated tokens.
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
						if (!containsToken(preconditionArgumentsDefined, effectArguments.get(k))) {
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
						if (containsToken(str[1], undeclaredEffectArguments.get(k))) {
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
								// deeper in a negated precondition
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
								// deeper in a negated precondition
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

	/*
	 * Translates state constraints into Jess defrules and loads them into engine. Both engine and
	 * indexOfAxioms must be non-null before any rule is built.
	 */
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
			if (isTestOrMarker(parts)) {
				continue;
			}
			// Plain space-joined text, searched for whole tokens below.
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
				if (!containsToken(preconditionArgumentsDefined, effectArguments.get(k)))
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
					if (isTestOrMarker(parts)) {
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
									for (int k=0; k<undeclaredEffectArguments.size(); k++)
										if (containsToken(parts[1], undeclaredEffectArguments.get(k)))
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
					if (isTestOrMarker(parts)) {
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
					if (isTestOrMarker(parts)) {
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
					else if (parts[4].equalsIgnoreCase("Predicate"))
					{// the precondition is a Predicate atom, checked as in the rule above
						if (parts[0].equalsIgnoreCase("pos"))
							rule=rule.concat ("\n	"+"(predicate (name "+parts[1]+") (arg "+parts[2]+"))");
						else
							rule=rule.concat ("\n	(not (predicate (name "+parts[1]+") (arg "+parts[2]+")))");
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
		// Space-joined list of precondition args, searched for whole tokens with indexOf.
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
						!containsToken(preconditionArgumentsDefined, (String) eventArguments.get(k))) 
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
							if (containsToken(str[1], (String) undeclaredEventArguments.get(k)))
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
							Fact fluent = fluents.get(k).factValue(c);
							ValueVector args =
								fluent.getSlotValue("arg").listValue(c);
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
							Fact fluent = fluents.get(k).factValue(c);
							ValueVector args =
								fluent.getSlotValue("arg").listValue(c);	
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
				ValueVector args = event.getSlotValue("arg").listValue(c);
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

	/*
	 * Builds Jess defrule text for effect axioms, evaluates it in engine and returns a formatted copy
	 * for display. engine must be assigned before either method is called, since both read its global
	 * context first.
	 */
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
			// tests and grouping markers name no fluent
			if (isTestOrMarker(str) || str[0].equalsIgnoreCase("startDisjunction"))
				continue;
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
			if (!isTestOrMarker(str))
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
			if (!isTestOrMarker(str))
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

			//add negative conjuction operator, as in the rule above
			else if (str[0].equalsIgnoreCase("startNegAnd"))
				rule += "\n\t(not (and";
			else if (str[0].equalsIgnoreCase("endNegAnd"))
				rule += "\n\t))";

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
			if (!isTestOrMarker(str))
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

			//ensure that negations are not true; grouping markers bind no fluent
			else if (!isTestOrMarker(str))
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

			//add event predicates that could make each fluent precondition true; tests and
			//grouping markers bind no ?f
			if (isTestOrMarker(str))
				continue;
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
	 * Every precond entry other than a test or a grouping marker is treated as a fluent, and any
	 * sign other than "pos" counts as negative. predicate values other than Initiates or Terminates add no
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
			if (!isTestOrMarker(str))
				rule += "_" + str[0] +str[1];
		}
		rule += "_" + event;

		//time which must be same as time of fluent precondition(s)
		rule += "\n\t(Time (timepoint " + time + "))";

		//add fluent and event predicates
		for (int j=0; j<precond.size(); j++ )
		{
			String[] str = (String[])precond.get(j).javaObjectValue(c);
			if (isTestOrMarker(str))
				continue;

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



	//helper method: true when token stands whole in text (an argument list or a prefix test),
	//between spaces or before a ")", so ?n is not found in ?n2
	boolean containsToken(String text, String token)
	{
		return (" " + text.replace(")", " ") + " ").indexOf(" " + token + " ") != -1;
	}

	//helper method: true for a test entry or a negated-group marker of a precondition list,
	//which names no fluent
	boolean isTestOrMarker(String[] entry)
	{
		return entry[0].equalsIgnoreCase("test") || entry[0].equalsIgnoreCase("startNegAnd") || entry[0].equalsIgnoreCase("endNegAnd");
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
