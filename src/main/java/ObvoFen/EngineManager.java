/*
 * Keeps a pool of Jess-backed ReasonerEngine models, starting from one root model, and advances
 * them together through event-calculus timepoints. A model branches into clones whenever fluents
 * are released and not constrained. ProgressReasonerXTimepoints drives each pass: it runs the
 * engines in pool order, finds unconstrained released fluents, and hands them to
 * CreateCombinations, which calls CreateCloneEngine once per non-empty subset. New clones go to
 * the end of the pool, so the same pass then runs them too. Per-model text builds up in
 * poolOfOutputs under the engine's name, and each clone is hung under its mother's node in the
 * caller's tree-node table. Models leave the pool when found inconsistent or when they contradict
 * sensed data.
 */
package ObvoFen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;

import jess.Context;
import jess.Fact;
import jess.FactIDValue;
import jess.JessException;
import jess.QueryResult;
import jess.Rete;
import jess.Value;
import jess.ValueVector;

/**
 Class that represents the engine manager module.
 * It is the central module that creates a new ReasonerEngine localized engine, prints (in a Jtree) the clone engines and handled assertions...
 * @param poolOfEngines the pool of ReasonerEngine instances that are alive and kicking 8-)
 * @param poolOfOutputs the text that should be printed in the UI output jTextArea
 * @param rootEngine a pointer to the root ReasonerEngine instance, that is the EC domain axiomatization
 * @see ReasonerMain
 * @see ReasonerEngine
 * @see UIFrame
 */


public class EngineManager {

    /**
     * Index 0 holds the root until it is dropped, and clones are appended at the end. Position
     * matters because ProgressReasonerXTimepoints tests index 0 for the root and walks the pool by
     * index while it grows.
     */
    public Vector poolOfEngines;
    /**
     * Maps each engine name to the text built up for that model, plus the key "Models produced"
     * for timing lines. Entries are replaced by concatenated copies rather than edited in place.
     */
    public Hashtable poolOfOutputs;
    public ReasonerEngine rootEngine;

    /**
     * Numbers the clones made at one released-fluent timepoint and forms the last part of their
     * names. It is reset to 1 before each such timepoint and advances only when a clone is
     * actually kept.
     */
    private int internalCounterForEnginesPerTimepoint;
    /**
     * Static, so it is shared by every manager; it is only used to take wall-clock readings around
     * a reasoning pass.
     */
    static Calendar currentTime;

    //ec time
    public Time ECTime;

	/**
	 * @param displayChanges sets to display (in the UI jtree) the models' changes from the parent model, for the current timepoint
     */
    public boolean displayChanges;
    /**
     * When set, each pass ends by printing the whole fact base of every pooled engine to standard
     * output.
     */
    public boolean showInfo;
	/**
	 * @param showUIInfo sets to display (in the UI jtree) the domain fluents of all models
	 * true: display mode
	 * false: execution mode
     */
    public boolean showUIInfo;
    public long elapseTime = 0;
    public int cntr = 0;

    /**
	 * The constructor method of the engine manager
     */
    public EngineManager() {

		//initialize the time class
        ECTime = new Time(0,0);

        poolOfEngines = new Vector();
        poolOfOutputs = new Hashtable();
		//0 is for root engine
		internalCounterForEnginesPerTimepoint=1;

        displayChanges = false;
        showInfo = false;
        showUIInfo = true;

        // If building the root engine throws, the error is printed, rootEngine stays null, and
        // both the pool and the output table stay empty.
        try {
            rootEngine = new ReasonerEngine("Model 1", ECTime, this);
            poolOfEngines.add(rootEngine);

            // The root's output entry must exist before any pass, because later appends read the
            // old text with get(...).toString().
            poolOfOutputs.put(rootEngine.getName(), new String());
            poolOfOutputs.put("Models produced", new String());

        }
        catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());
        }
    }

    ReasonerEngine getRootEngine(){
        return rootEngine;
    }

    /**
     * Restores the manager to a single root model at timepoint 0. The pool and output table are
     * rebuilt rather than emptied, which discards every clone, and the root's Jess engine is wiped
     * and re-initialized.
     */
    public void ResetReasoner() {

        ECTime.setTimepoint(0);
        ECTime.setEndtimepoint(0);
        poolOfEngines = new Vector();
        poolOfEngines.add(rootEngine);
        rootEngine.currentOutput = new String();
        rootEngine.destrUpdateWarning = false;

        poolOfOutputs = new Hashtable();
        poolOfOutputs.put(rootEngine.getName(), new String());
        poolOfOutputs.put("Models produced", new String(""));

        try {
            // clear() empties the Jess engine entirely, so InitializeReasoner must follow to load
            // the domain again.
            rootEngine.engine.clear();
            rootEngine.InitializeReasoner();
            System.out.println("-------> Engine Reset Completed.");

        }
        catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());
        }
    }

    /**
     * Advances every model by the given number of timepoints, branching and pruning along the way.
     * It refreshes the text area when currentModelInOutput names a model or "Models produced".
     * treeNodes must already hold a node under each mother engine's name.
     */
    public void ProgressReasonerXTimepoints(int timepoints, JTextArea outputjTextArea, String currentModelInOutput, Hashtable treeNodes) {

        int currentEngineCounter = 0;
        int indexOfCurrentEng;
        int startTime;

        // The target comes from the root's clock, so every engine, including clones that start
        // later, stops at the same timepoint; for example, root at 10 and timepoints 5 give an end
        // of 15.
        int endTimepoint = rootEngine.ECTime.getTimepoint() + timepoints;

        currentTime = Calendar.getInstance();
        long T1 = currentTime.getTimeInMillis();

        // A do-while over a growing pool: clones appended during this pass raise size() and are
        // run in the same pass, each starting from its own timepoint.
        do {
            indexOfCurrentEng = currentEngineCounter;
            ReasonerEngine currentEng = (ReasonerEngine) (poolOfEngines.get(indexOfCurrentEng));

            try {

                startTime = currentEng.ECTime.getTimepoint();
                System.out.println(">>> Running " + currentEng.getName() + " from "
                        + startTime + " to " + (endTimepoint) + " for timepoints " + (endTimepoint - currentEng.ECTime.getTimepoint()));

                // At timepoint 0 with destructive update, state constraints and trigger axioms are
                // applied first. This lets the initial predicates and the results at 0 be shown
                // before running.
                if (startTime == 0 && currentEng.destrUpdate) {
                    if (showUIInfo) {
                        currentEng.engine.eval("(focus STATECONSTRT)");
                        currentEng.engine.run();
                        currentEng.engine.eval("(focus TRIGGERAXIOMS)");
                        currentEng.engine.run();
                        poolOfOutputs.put(currentEng.getName(), new String(poolOfOutputs.get(currentEng.getName()).toString().concat("---- Domain Predicates ----\n" + currentEng.PrintPredicates())));
                        poolOfOutputs.put(currentEng.getName(), new String(poolOfOutputs.get(currentEng.getName()).toString().concat(currentEng.PrintResults(0, false))));
                    }
                }


                // Each engine runs only the gap from its own timepoint; a clone made at time 12
                // with an end of 15 runs 3 timepoints.
                currentEng.RunXtimes((endTimepoint - startTime));


                if (startTime == 0) {
                    // also include timepoint 0 in the printed results and the released fluents check
                    startTime = startTime - 1;
                    // Without destructive update the predicates were not printed above, so they
                    // are printed once here.
                    if (!currentEng.destrUpdate && showUIInfo) {
                        poolOfOutputs.put(currentEng.getName(), new String(poolOfOutputs.get(currentEng.getName()).toString().concat("---- Domain Predicates ----\n" + currentEng.PrintPredicates())));
                    }
                }

                if (showUIInfo) {
                    // Prints from startTime + 1, which is 0 for an engine that started at 0
                    // because of the shift above.
                    poolOfOutputs.put(currentEng.getName(), new String(poolOfOutputs.get(currentEng.getName()).toString().concat(currentEng.PrintResults(startTime + 1, displayChanges))));
                }

                if (currentModelInOutput.equalsIgnoreCase(currentEng.getName())) {
                    outputjTextArea.setText(poolOfOutputs.get(currentEng.getName()).toString());
                }

                if (rootEngine.useDECKT == false) {

// cross check for any released fluents...


                    for (int time = endTimepoint; time > (startTime); time--) {

                        // Times are scanned from the end back to just after startTime. At each
                        // time, a released fluent is kept only if no constrained literal at the
                        // same time has the same posF text, compared case-insensitively.
                        QueryResult releasedFacts = currentEng.engine.runQueryStar("MAIN::get_Released_Literals", new ValueVector().add(time));

                        Vector releasedFluents = new Vector();

                        while (releasedFacts.next()) {

                            // The constrained query is re-run for every released fact, so its
                            // cursor starts fresh for each comparison.
                            QueryResult constrainedFacts = currentEng.engine.runQueryStar("MAIN::get_Constrained_Literals", new ValueVector().add(time));

                            boolean fluentIsConstrained = false;

                            while (constrainedFacts.next()) {

                                if (constrainedFacts.get("posF").toString().equalsIgnoreCase(releasedFacts.get("posF").toString())) {
                                    fluentIsConstrained = true;
                                    break;
                                }
                            }

                            if (fluentIsConstrained == false) {
                                releasedFluents.add(releasedFacts.get("posF").toString());
                            }
                        }

                        // ready to start engines...

                        internalCounterForEnginesPerTimepoint = 1;

                        // Under destructive update no clones are made; only a warning is printed.
                        if (releasedFluents.size() > 0 && currentEng.destrUpdate) {

                            System.out.println("------> WARNING!!!\n" +
                                    "\tBecause of released fluents, more models should be produced!\n" +
                                    "\tTry running the axiomatization with destructive update DISABLED!");

                        } else if (releasedFluents.size() > 0) {

                            // create each combination as a copy of currentEng
                            // and also as a branch to JTree
                            CreateCombinations(releasedFluents, releasedFluents, new Vector(), currentEng, time, indexOfCurrentEng, treeNodes);

                            // if the root engine is still first in the pool, check it for inconsistency

                            if (((ReasonerEngine) (poolOfEngines.get(0))).getName().equalsIgnoreCase(rootEngine.getName())) {

                                // Runs the root's consistency module and drops the root if the
                                // checkConcistency query returns any row.
                                rootEngine.engine.eval("(focus CONSISTENCYCHECK)");
                                rootEngine.engine.run();

                                QueryResult answer = rootEngine.engine.runQueryStar("MAIN::checkConcistency", new ValueVector());

                                boolean Inconsistent = false;

                                while (answer.next()) {
                                    Inconsistent = true;
                                }

                                if (Inconsistent) {
                                    poolOfOutputs.put(rootEngine.getName(), new String(
                                            ((String) poolOfOutputs.get(rootEngine.getName())).concat("\n\n ---- Model dropped due to state constraint violation.")));

                                    poolOfEngines.remove(0);
                                    // the clones moved down one place, so the next one is at this index
                                    currentEngineCounter--;
                                }
                            }
                        }
                    }
                }
            }
            catch (JessException je) {
                System.out.print("An error occurred at line " + je.getLineNumber());
                System.out.println(": " + je.getProgramText());
                System.out.println("Message: " + je.getMessage());
            }
            currentEngineCounter++;

        } while (currentEngineCounter < poolOfEngines.size());

        // The root's clock is moved forward explicitly only when its end timepoint differs from
        // that of the engine now at index 0. Both fields are set to its current timepoint plus the
        // step, for example from 10 to 15.
        if (!poolOfEngines.isEmpty() && rootEngine.ECTime.getEndtimepoint() != (((ReasonerEngine) (poolOfEngines.get(0))).getECTimeInstance().getEndtimepoint())) {
            rootEngine.ECTime.setEndtimepoint(rootEngine.ECTime.getTimepoint() + timepoints);
            rootEngine.ECTime.setTimepoint(rootEngine.ECTime.getTimepoint() + timepoints);
        }

        currentTime = Calendar.getInstance();
        long T2 = currentTime.getTimeInMillis();

        // The start is derived as end minus the step, so a 5-step pass ending at 15 reports "t=10
        // to t=15" along with the elapsed milliseconds.
        String execInfo = new String("Reasoning time from timepoint t=" + (rootEngine.ECTime.getEndtimepoint() - timepoints)
                + " to t=" + +rootEngine.ECTime.getEndtimepoint() + " is " + (T2 - T1) + " msec.\n");

        System.out.println(execInfo);
        execInfo = new String("\t----\n" + execInfo);
        poolOfOutputs.put("Models produced", new String(poolOfOutputs.get("Models produced").toString().concat(execInfo)));
        if (currentModelInOutput.equalsIgnoreCase("Models produced")) {
            // Appends rather than replacing, because the text area already shows the earlier
            // "Models produced" text.
            outputjTextArea.append(execInfo);
        }

        if (showInfo) {
            try {

                // A JessException in any engine stops the dump for the remaining engines.
                for (int i = 0; i < poolOfEngines.size(); i++) {
                    System.out.println("KB of " + ((ReasonerEngine) (poolOfEngines.get(i))).getName());
                    ((ReasonerEngine) (poolOfEngines.get(i))).engine.eval("(facts *)");
                }
            }
            catch (JessException je) {
                System.out.print("An error occurred at line " + je.getLineNumber());
                System.out.println(": " + je.getProgramText());
                System.out.println("Message: " + je.getMessage());
            }
        }
    }

    /**
     * Enumerates every non-empty subset of allFacts by include/exclude recursion and makes one
     * clone per subset the moment its last element is added. For [a, b]: add a, clone {a}; recurse
     * on [b], add b, clone {a, b}; back out, drop a, recurse on [b], clone {b}. So n released
     * fluents give up to 2^n − 1 clones, all from the same mother at startTime. result is shared
     * and changed in place, so each add must be undone before the exclude branch.
     */
    public void CreateCombinations(Vector allFacts, Vector remainingFacts, Vector result, ReasonerEngine motherEng, int startTime, int placeInPool, Hashtable treeNodes) {

//THE ALGORITHM

        // Main inductive step:
        // 1. Pick the first of the remaining things, include it in the result and proceed recursively to form the rest of the subsets using the other things.
        // 2. Now have the thing leave the result so that subsets are made with the other things that do not include this excluded thing.
        // Base case: no remaining things, nothing more to combine.

        if (remainingFacts.size() > 0) { // base case else form subsets

            // include in result that is get position 0
            result.add(remainingFacts.elementAt(0));

            // Create the new engine by adding the fact

            boolean cloneCreated = CreateCloneEngine(motherEng, result, allFacts, startTime, treeNodes);

            // Only kept clones take a number, so names stay consecutive even when some subsets
            // turn out inconsistent.
            if (cloneCreated) {
                internalCounterForEnginesPerTimepoint++;
            }

            // A copy is taken so the caller's remainingFacts is never shortened and both recursive
            // calls see the same tail.
            Vector sublist = new Vector(remainingFacts);
            sublist.remove(0);

            // subsets of the remaining things that include this thing
            CreateCombinations(allFacts, sublist, result, motherEng, startTime, (placeInPool + 1), treeNodes);

            // remove the thing from the result again
            result.remove(result.size() - 1);

            // subsets of the remaining things that do not include this thing
            CreateCombinations(allFacts, sublist, result, motherEng, startTime, (placeInPool + 1), treeNodes);
        }
    }

    /**
     * Copies motherEngine's whole Jess state into a new Rete and moves it one step forward to
     * startTime. It then asserts HoldsAt for each fluent in factsToBeAsserted and ConstrainedAt
     * for every released fluent, and keeps the clone only if the consistency query returns
     * nothing. A kept clone is appended to the pool, given an output entry and added as a child of
     * the mother's tree node. Returns true only in that case; an inconsistency or a JessException
     * returns false.
     */
    public boolean CreateCloneEngine(ReasonerEngine motherEngine, Vector factsToBeAsserted, Vector allReleasedFacts, int startTime, Hashtable treeNodes) {

        boolean cloneCreated = false;
        //Clone Engine

        try {
            Rete newEngine = new Rete();
            // The clone's clock starts one step before startTime so the effect and event-calculus
            // modules run for that step; it is raised to startTime afterwards.
            Time newECTime = new Time(startTime-1, startTime);

            //first retract the '(Model (isConsistent false))' fact
            motherEngine.engine.retractString("(Model (isConsistent false))");

            System.out.print(">>> Creating clone engine " + motherEngine.getName() +".("+startTime+")"+ internalCounterForEnginesPerTimepoint +" ......");

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                OutputStream bufferedOut = new BufferedOutputStream(out);
                // bsave/bload copies the mother's saved state through a byte array into the new
                // engine. On IOException or ClassNotFoundException only a message is printed, and
                // cloning goes on with whatever state was loaded.
                motherEngine.engine.bsave(bufferedOut);

                try {
                    byte[] bytes = out.toByteArray();
                    InputStream bufferedIn = new BufferedInputStream(new ByteArrayInputStream(bytes));
                    newEngine.bload(bufferedIn);

                } catch (ClassNotFoundException cnfe) {
                    System.out.println("Java IOException: " + cnfe.toString());
                }
            } catch (IOException ioe) {
                System.out.println("Java IOException: " + ioe.toString());
            }

            // get the time fact of the mother engine
            Fact timeFact = motherEngine.engine.getShadowFactForObject(motherEngine.getECTimeInstance());

            // get its ID
            // retract from the new engine

            newEngine.retract(newEngine.findFactByID(timeFact.getFactId()));

            //Assert the new time as ECTime Object by using DefObject method from clones

            newEngine.definstance("Time", newECTime, true);

            // Module order is new-fact cleanup, then effect axioms, then event-calculus rules, all
            // at startTime − 1.
            newEngine.eval("(focus RETRACTNEWFACTS)");
            newEngine.run();

            newEngine.eval("(focus EFFECTAXIOMS)");
            newEngine.run();

            newEngine.eval("(focus EVENTCALC)");
            newEngine.run();

            //now add 1 to timepoint
            newECTime.setTimepoint(newECTime.getTimepoint() + 1);

            //Check for new inconsistencies that might arise due to assertions above
            newEngine.eval("(focus STATECONSTRT)");
            newEngine.run();

            //Assert the new fluents

            Context context = newEngine.getGlobalContext();

            for (int j = 0; j < (factsToBeAsserted.size()); j++) {

                // Each chosen fluent becomes an EC fact with predicate HoldsAt at startTime; 1 and
                // 4 are Jess's symbol and integer type codes.
                Fact holdsAt = new Fact("EC", newEngine);
                holdsAt.setSlotValue("predicate", new Value("HoldsAt", 1));
                holdsAt.setSlotValue("epistemic", new Value("no", 1));

                String factID = new String(factsToBeAsserted.elementAt(j).toString());
                // Takes the digits between the first "-" and the last character, so "<Fact-12>"
                // gives "12". The text must have this shape, or parseInt throws.
                factID = factID.substring(factID.indexOf("-") + 1, factID.length() - 1);

                // The ID is resolved in the clone, which relies on the loaded copy keeping the
                // mother's fact IDs.
                holdsAt.setSlotValue("posLtrs", new FactIDValue(newEngine.findFactByID(Integer.parseInt(factID))));
                holdsAt.setSlotValue("time", new Value(startTime, 4));

                newEngine.assertFact(holdsAt, context);

            }

            newEngine.eval("(focus STATECONSTRT)");
            newEngine.run();
            newEngine.eval("(focus CONSISTENCYCHECK)");
            newEngine.run();

            // Any row returned by checkConcistency marks the model inconsistent; the loop only
            // needs to see that one exists.
            QueryResult answer = newEngine.runQueryStar("MAIN::checkConcistency", new ValueVector());

            boolean Inconsistent = false;

            while (answer.next()) {
                Inconsistent = true;
            }


            if (Inconsistent) {
                System.out.println("Model dropped, constraint violation.");
            } else {


                // Every released fluent, not just the chosen subset, is asserted as ConstrainedAt
                // at startTime.
                for (int j = 0; j < (allReleasedFacts.size()); j++) {

                    Fact constrainedAt = new Fact("EC", newEngine);
                    constrainedAt.setSlotValue("predicate", new Value("ConstrainedAt", 1));
                    constrainedAt.setSlotValue("epistemic", new Value("no", 1));
                    String factID = new String(allReleasedFacts.elementAt(j).toString());
                    factID = factID.substring(factID.indexOf("-") + 1, factID.length() - 1);

                    constrainedAt.setSlotValue("posLtrs", new FactIDValue(newEngine.findFactByID(Integer.parseInt(factID))));
                    constrainedAt.setSlotValue("time", new Value(startTime, 4));

                    newEngine.assertFact(constrainedAt, context);

                }

                newEngine.eval("(focus TRIGGERAXIOMS)");
                newEngine.run();


                cloneCreated = true;

                ReasonerEngine newReasonerEng;

                // The name embeds the branching time and the counter; for example, mother "Model
                // 1", time 7 and counter 2 give "Model 1.(7)2".
                newReasonerEng = new ReasonerEngine(motherEngine.getName() +"."+"("+startTime+")"+internalCounterForEnginesPerTimepoint, newECTime, newEngine, this);

                poolOfEngines.add(newReasonerEng);
                // The clone's output starts fresh with results from timepoint 0 rather than
                // continuing the mother's text.
                poolOfOutputs.put(newReasonerEng.getName(), new String(newReasonerEng.PrintResults(0, displayChanges)));

                DefaultMutableTreeNode node = new DefaultMutableTreeNode(newReasonerEng.getName());
                treeNodes.put(node.toString(), node);

                // The mother's name must already be a key in treeNodes; otherwise get returns null
                // and the add throws.
                String name = new String(motherEngine.getName());
                ((DefaultMutableTreeNode) treeNodes.get(name)).add(node);

                System.out.println("OK");
            }

        } catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());

            cloneCreated = false;
        }

        return cloneCreated;

    }

    /**
     * Calls RetractOldECFacts on each engine in pool order. A single JessException ends the loop
     * and leaves the later engines untouched.
     */
    public void FlushAllEngines() {
        try {
            for (int i = 0; i < poolOfEngines.size(); i++) {
                ((ReasonerEngine) poolOfEngines.get(i)).RetractOldECFacts();
            }
        }
        catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());
        }
    }

    /**
     * Rolls every engine back to the given timepoint and appends a retraction header plus the
     * results from that timepoint to its output. As in the other loops, an exception stops the
     * remaining engines.
     */
    public void RetractAllEngines(int timepoint) {

        ReasonerEngine currentEng;

        try {
            for (int i = 0; i < poolOfEngines.size(); i++) {
                currentEng = ((ReasonerEngine) poolOfEngines.get(i));

                currentEng.RetractEngineToTimepoint(timepoint);

                poolOfOutputs.put(currentEng.getName(), new String(poolOfOutputs.get(currentEng.getName()).toString().concat("\n---- Retracting to timepoint " + timepoint + " ----\n")
                        + currentEng.PrintResults(timepoint, displayChanges)));
            }
        }
        catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());
        }
    }

    /**
     * Returns one header-plus-results string per engine, taken at each engine's own end timepoint.
     * On a JessException the strings built so far are returned.
     */
    public Vector getCurrentStateOfAllEngines() {

        Vector output = new Vector();
        try {
            for (int i = 0; i < poolOfEngines.size(); i++) {
                output.add("---- " + ((ReasonerEngine) poolOfEngines.get(i)).getName() + " ----\n"
                        + ((ReasonerEngine) poolOfEngines.get(i)).PrintResults(((ReasonerEngine) poolOfEngines.get(i)).ECTime.getEndtimepoint(), false));
            }
        }
        catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());
        }
        return output;
    }


    /**
     * Every engine in the pool parses and asserts the formula; the rules of the first are
     * returned. An empty pool or a JessException returns an empty string.
     */
    public String AssertNewFormula(String formula) {

        try {
            String rules = new String();

            for(int i = 0; i < poolOfEngines.size(); i++){
                // An exception partway through leaves earlier engines with the formula and later
                // ones without it, and the empty string is returned.
                String engineRules = ((ReasonerEngine) poolOfEngines.get(i)).ParseAndAssertECFormula(formula);
                if (i == 0)
                    rules = engineRules;
            }
            return rules;
        }
        catch (JessException je) {
            System.out.print("An error occurred at line " + je.getLineNumber());
            System.out.println(": " + je.getProgramText());
            System.out.println("Message: " + je.getMessage());
        }

        return new String();

    }

    /**
     * Drops every model whose current output disagrees with a sensed formula. A leading "~"
     * negates the formula, and everything from its last comma on is cut, so
     * "~HoldsAt(Light(On),5)" becomes "HoldsAt(Light(On)". A plain formula drops models whose text
     * lacks that prefix, and a negated one drops models whose text contains it. The formula must
     * contain a comma.
     */
    public void ExecuteCheckDueToSensing(String formula) {

        boolean negFormula = false;

        if (formula.startsWith("~")) {
            negFormula = true;
            formula = formula.substring(1, formula.length());
        }


        formula = formula.substring(0, formula.lastIndexOf(","));

        for (int i = 0; i < poolOfEngines.size(); i++) {
            String state = new String(((ReasonerEngine) poolOfEngines.get(i)).currentOutput);

            if ((!negFormula && state.indexOf(formula) == -1) || (negFormula && state.indexOf(formula) != -1)) {
                poolOfOutputs.put(((ReasonerEngine) poolOfEngines.get(i)).getName(),
                        new String(((String) poolOfOutputs.get(((ReasonerEngine) poolOfEngines.get(i)).getName())).concat("\n\n ---- Model dropped due to conflict with sense data.")));
                // Stepping i back keeps the engine that shifts into index i from being skipped;
                // the root can be dropped here too.
                poolOfEngines.remove(i);
                i--;

            }
        }
    }
}
