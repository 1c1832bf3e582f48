package ObvoFen;
import jess.JessException;
import jess.Rete;

/** This class represents a Reasoner instance, with the Rete engine, the axioms of Event Calculus and
 *  the time.
 *
 */
public class ReasonerEngine {
  private String name;
  /** the Jess-Rete instance */
  public Rete engine;
  /** the axioms of the EC*/
  private DomainAxioms indexOfAxioms;
  /** the time */
  public Time ECTime;
  /** a flag for indicating whether the DEC-KT modules are run */
  public boolean useDECKT = false;
  /** indicates destructive update is active*/
  public boolean destrUpdate = false;
  /** indicates as a warning that destructive update is active*/
  public boolean destrUpdateWarning = false;
  /** serial number counter for rules */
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
    currentOutput = new String();
  }
  
  //Binds the Time instance to the given engine, resets it and runs the MAIN module
  public ReasonerEngine(String removeMe, String serial, Time t, Rete eng)throws JessException{
	    this.name = new String(serial);
	    this.engine = eng;
	    ECTime = t;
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
	engine.eval("(defrule RETRACTFACTS::RemoveFactsOlderThanT-2  (Time (timepoint ?t)) ?fact <- (EC (time ?t1&:(< ?t1 (- ?t 1)))) => (retract ?fact) )");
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
	boolean Inconsistent = true;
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
}
