package ObvoFen;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BNetwork {
	Vector nodeIDs = new Vector();
	Vector Priors = new Vector();
	Vector JointPDs = new Vector();
	Element XMLBNtree ;
	String ActivityName = new String() ;
	String ActivityID = new String() ;
	Hashtable activityConditions;// This is a shortcut in order to check easier the conditions of the BN. 
								 //Instead of going over the variables of the activity to check the conditions, 
								 //all conditions for this activity, at any time, can be found in this 
								 //hashmap.
	HashMap eventFrequency;//this hashmap will hold the frequency of occurrences, regardless activity they belong to, 
							//of all the events that appear in the form verb(person,objectID).
							// the key of this hashmap is the previously described event, without the time stamp
							// and the entry for each key is a set holding all the time instances that this event occured.
	private Set actionNodeIDs ; // holds the ids of the action nodes so that is has easier the access 
								// to the action nodes.
	private Set actionsNotExecutedYet ;// holds the action nodes that have not been executed yet so 
									  // that is it easier to have this set in order to know which actions
									 // have not been executed yet and which have.
	private String actionProbabilities ; // this string holds the probability of the actions we have not 
										// executed yet held every time.
	/**
	 * This is the constructor of the class based on an XML Element which has 
	 * been parsed from the XML description of the network.
	 * @param BNNode: an Element which holds the data from (parsed) XML structure
	 * which includes the XML parameters and their associated values.
	 * it creates the internal data structures as well: it populates the JointPDs data structure
	 * and calculates their values.
	 */
	public BNetwork(Element BNNode) {	
		XMLBNtree = BNNode;
		this.eventFrequency = new HashMap() ;
		this.actionNodeIDs = new HashSet();
		this.actionsNotExecutedYet = new HashSet();
		this.actionProbabilities = new String();
		// The order matters. populateNetwork fills nodeIDs, Priors and actionNodeIDs.
		// CreateJointPDs needs nodeIDs. calculateValue needs every joint entry and prior in place.
		// The reset needs actionNodeIDs.
		populateNetwork(XMLBNtree);
		CreateJointPDs();
		for(int i=0;i<JointPDs.size();i++)	
			((JointPD)JointPDs.get(i)).calculateValue();
	    ResetListOfActionsToMonitor();
	}
	
	/**
	 * Default constructor, used only for testing purposes.
	 */
	public BNetwork() {
		this.eventFrequency = new HashMap() ;
		this.actionNodeIDs = new HashSet();
		this.actionsNotExecutedYet = new HashSet();
		this.actionProbabilities = new String();

		try {
		    //Using factory get an instance of document builder
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    //parse using builder to get DOM representation of the XML file
		    Document dom = db.parse(new File("./EC files/Lissi2013/deliverable/LISSIvanKasteren/BN graphs/TakeShowerBNRecognition.xml"));
		    dom.getDocumentElement().normalize();
		    XMLBNtree = dom.getDocumentElement();
		    
		}catch (SAXParseException err) {
		System.out.println ("** Parsing error" + ", line " 
		     + err.getLineNumber () + ", uri " + err.getSystemId ());
		    System.out.println(" " + err.getMessage ());
		}catch (SAXException e) {
		    Exception   x = e.getException ();
		    ((x == null) ? e : x).printStackTrace ();
		}catch (Throwable t) {
		    t.printStackTrace ();
		}

		
		
		populateNetwork(XMLBNtree);
		CreateJointPDs();
		for(int i=0;i<JointPDs.size();i++)	
			((JointPD)JointPDs.get(i)).calculateValue();
	    ResetListOfActionsToMonitor();
				
		//lets test a bit the calculateActivityProbability
		Vector tempTimes=new Vector();
		tempTimes.add(100);		tempTimes.add(150);
		// The same empty table serves as both start and end times, so activity variables find no
		// recorded times.
		Hashtable tempHash=new Hashtable();
		calculateActivityProbability("701","HoldsAt(TimeOfTheDay(Morning),3).\nHoldsAt(LastLocation(JohnDoe,Restrooms),3).", tempHash,tempHash,"Happens(CupboardOpens(Ned,Groceries,701),3).");
		calculateActivityProbability("701","HoldsAt(TimeOfTheDay(Morning),3).\nHoldsAt(LastLocation(JohnDoe,Restrooms),3).", tempHash,tempHash,"Happens(CupboardCloses(Ned,Groceries,702),4).");
		calculateActivityProbability("701","HoldsAt(TimeOfTheDay(Morning),3).\nHoldsAt(LastLocation(JohnDoe,Restrooms),3).", tempHash,tempHash,"Happens(StartsInteractingWith(Ned,Fridge,703),5).");
		calculateActivityProbability("701","HoldsAt(TimeOfTheDay(Morning),3).\nHoldsAt(LastLocation(JohnDoe,Restrooms),3).", tempHash,tempHash,"Happens(StopsInteractingWith(Ned,Fridge,704),6).");
	}	

	
	/** 
	 * The method initialises all the priors for this Bayesian Network
	 * as ConditionalProb objects (conditional probabilities) and keeps
	 * they node IDs (only!) in two vectors.
	 * 
	 * @param BNnode element that holds BN specific information from 
	 * the structured XML file.
	 */
	public void populateNetwork(Element BNnode){
		//Activity name
		ActivityName = new String(BNnode.getElementsByTagName("activity").item(0).getTextContent());
		
		//Activity ID
		ActivityID = new String(BNnode.getElementsByTagName("activityID").item(0).getTextContent());
		
		//Get all variables from the xml structure.
		NodeList listOfVariables = BNnode.getElementsByTagName("variable");
		for(int i=0; i<listOfVariables.getLength() ; i++){
			Node variable = listOfVariables.item(i);
			Element xmlVarElement = (Element)variable;	
			
			//if this variable is an action then add it to the actionNodeIDs set
			if(xmlVarElement.getElementsByTagName("type").item(0).getTextContent().equalsIgnoreCase("action"))
			    this.actionNodeIDs.add(xmlVarElement.getElementsByTagName("id").item(0).getTextContent());

		//Get all priors for this variable.
			NodeList listOfPriors = xmlVarElement.getElementsByTagName("prior");
			for(int j=0; j<listOfPriors.getLength() ; j++){
				Node priors = listOfPriors.item(j);
				Element xmlPriorElement = (Element)priors;	
		
		//Get all conditionals for this prior.
				NodeList listOfCondts = xmlPriorElement.getElementsByTagName("conditional");
				// The conditional texts must be written exactly as joint entries hold them, i.e. a
				// variable id, optionally prefixed with "!".
				String[] conditionals = new String[listOfCondts.getLength()];
				for(int k=0; k<listOfCondts.getLength() ; k++){
					Node cond = listOfCondts.item(k);
					Element xmlCondElement = (Element)cond;	
					
					conditionals[k]=xmlCondElement.getTextContent();
				}
				
		//Add this prior to the list of priors for this BN.
				addPrior(xmlVarElement.getElementsByTagName("id").item(0).getTextContent(),
						 conditionals,
					     Double.parseDouble(xmlPriorElement.getElementsByTagName("value").item(0).getTextContent())
					     );
				
			}
		}
		
	}
	/**
	 * This method adds additional probabilities to the ones already defined for each 
	 * variable. The information is based only on affirmative probabilities (when the 
	 * variable has value 'true').
	 * 
	 * @param name String that holds the name of the variable that is referred to 
	 * @param cond other variables that this variable probability is conditioned on
	 * @param num the numeric value that the probability of name would be true if 
	 * 			  all variable entries in cond where the same with the values passed 
	 * 			  in this method as arguments. 
	 */
	public void addPrior(String name,String[] cond,double num){
		// The value starts at 1 in the constructor and is then overwritten with the XML value.
		ConditionalProb Pr = new ConditionalProb(name);
		Pr.setProbabilityValue(num);
		Pr.addParent(cond);
		Priors.add(Pr);
		boolean exists = false ;		
		// Duplicates are detected case-insensitively, so a variable with several priors gets one
		// nodeIDs entry while every prior is kept in Priors.
		for(int i=0; i< this.nodeIDs.size() ; i++){
			if(((String)nodeIDs.elementAt(i)).equalsIgnoreCase(name)){
				// Setting i past the end stops the search once a match is found.
				i=nodeIDs.size();
				exists=true;
			}
		}
		if(!exists)
			nodeIDs.add(name);
	}
	
	
	/**
	 * This method creates JointPD objects for every possible join of each variable.
	 * These are numerous depending on the number of available variables in the domain. 
	 * Any method using these elements must make sure that there is no joint probability 
	 * object with zero value as the result would be erroneous according to the 
	 * implemented method. This implementation consumes lots of memory and only serves
	 * the purpose of testing whether the logic of the recognition process would work. For 
	 * proper implementation this module should be for example implemented as a logical 
	 * programme.
	 */
	public void CreateJointPDs(){	
		if(nodeIDs.size()>0){ // check if there is at least one variable in the network
			JointPD JPD = new JointPD(nodeIDs.get(0).toString()); //create a JPD unit for the first variable
			JointPDs.add(JPD);
			JPD = new JointPD("!"+nodeIDs.get(0).toString()); //create a JPD unit for the negation of first variable
			JointPDs.add(JPD);
		}
		// Each pass doubles the list, so n variables give 2^n joint entries. For 3 variables: 2,
		// then 4, then 8. The size is captured before the inner loop so that copies added in this
		// pass are not extended again.
		for(int i=1;i<nodeIDs.size();i++){ // combine every remaining variable with the existing joint entries
			int JointPDsSize = JointPDs.size();
			for(int j=0; j<JointPDsSize;j++){
				JointPD JPD= (JointPD)JointPDs.get(j);
				// The copy is taken before the original gains the new variable. The original
				// becomes the positive branch and the copy the "!" branch.
				JointPD JPDcopy = new JointPD(JPD.variables);	//clones the already existing joint probability distribution
				JPD.addVariableID(nodeIDs.get(i).toString()); // add new variable + keep values positive
				JPDcopy.addVariableID("!"+nodeIDs.get(i).toString()); // add the other variable + make values negative
				JointPDs.add(JPDcopy);
			}
		}
	}	
	
	
	/**
	 * This method computes conditional probabilities based on 
	 * the numerator and denominator unit probabilities.
	 * @param id variable appearing in the numerator
	 * @param evidence joint probability of the denominator to be used like Pr(evidence)
	 * @return Pr(id|evidence) rounded to 7 decimal digits
	 */
	public double computeConditionalProbability(String id, Set evidence){
		double numerator=0.0; 
		double denominator=0.0;
		
		for(int i=0; i< this.JointPDs.size(); i++){
			//Step 1. Examine evidence that holds this joint probability.
			if(((JointPD)JointPDs.get(i)).variables.containsAll(evidence)){
				denominator += ((JointPD)JointPDs.get(i)).value;
				//check whether the id is included in this joint probability.
				if(((JointPD)JointPDs.get(i)).variables.contains(id)){
					numerator += ((JointPD)JointPDs.get(i)).value;
				}
			}
		}
		// If no joint entry contains all the evidence, both sums are 0 and the result is NaN.
		// Math.round(NaN) gives 0, so 0.0 is returned. Example: matching entries summing to 0.4,
		// of which those holding id sum to 0.1, give 0.25.
		double result= numerator/denominator*10000000; 
		result=Math.round(result);
		return (result/10000000);
	}
	
	
	/** This method receives information about the environment/domain that is related to 
	 * the corresponding activity of the encapsulating node. The information, sensed data,
	 * has been translated into a structured format and contains: the current time instance, 
	 * the well known information about the state of fluents, known intervals of activity initiations
	 * and terminations, and the new event that has just happened and has made this activity 
	 * to be considered for recognition through this process.
	 * @param currentTime current system time. 
	 * @param currentState is the information of the state the environment is now.
	 * @param RecActStartTimes this is the hashmap where all the time instances of individual activities, for which 
	 * an initiation has been detected, are stored. Every entry of this map has a key that corresponds to the identity
	 * of the individual performing (or logged at the time of the event) an activity and the description of the activity.
	 *  The entry is a vector of the time instances that this activity was reported to have started.
	 * @param RecActEndTimes This is a hashmap with similar structure to RecActStartTimes. It returns a 
	 * data structure for the timestamps of every time an activity was reported to have terminated.
	 * @param occurringEvent the event that has caused the decision process for the activity probability to be triggered.
	 * @return the activity probability as a percentage for recognition networks, otherwise 0
	 */
	public int calculateActivityProbability(String currentTime, String currentState, Hashtable RecActStartTimes, Hashtable RecActEndTimes, String occurringEvent){//this version is required because
		// I want to be able to break the eventName and add the current time instance to identify the unique occurrence of this event 
										// in the hashmap(s).
		// Step 1. Check the currently known state process comprised of known properties and their values.
		String eventKey=occurringEvent.substring(occurringEvent.indexOf("(")+1,occurringEvent.indexOf(")"));
		// The time parsed is the last argument inside the first parenthesised term, not the
		// Happens time step. For "Happens(CupboardOpens(Ned,Groceries,701),3)." the text between
		// the first "(" and the first ")" is "CupboardOpens(Ned,Groceries,701", so eventTime is
		// 701 and eventKey becomes "CupboardOpens(Ned,Groceries".
		int eventTime=Integer.parseInt(eventKey.substring(eventKey.lastIndexOf(",")+1));
		eventKey=eventKey.substring(0,eventKey.lastIndexOf(","));
		// Times are kept in a Set, so a repeated event with the same time counts once toward its
		// frequency.
		if(!this.eventFrequency.containsKey(eventKey)){
			Set times = new HashSet();
			times.add(eventTime);
			this.eventFrequency.put(eventKey, times);			
		}else
			((Set)this.eventFrequency.get(eventKey)).add(eventTime);
		
		Set evidence= new HashSet() ;// this Set holds the IDs of all the variables that are checked to be true at this time instance. Theoretically each of these variables is a unit probability.
		
		NodeList listOfVariables = this.XMLBNtree.getElementsByTagName("variable");
		for(int i=0; i<listOfVariables.getLength() ; i++){
			Node variable = listOfVariables.item(i);
			Element xmlVarElement = (Element)variable;	

			// Step 2. Compute each fluent's value and check it against the value required by the fluent that currently represents the state in the BN.
			if(xmlVarElement.getElementsByTagName("type").item(0).getTextContent().equalsIgnoreCase("fluent")){
				String condition=new String("HoldsAt("+xmlVarElement.getElementsByTagName("name").item(0).getTextContent());
				boolean conditionCheck=false;
				if(xmlVarElement.getElementsByTagName("state").item(0).getTextContent().equalsIgnoreCase("positive")){
					// This is a plain substring test on "HoldsAt(" plus the name, so a name that
					// is a prefix of another fluent's name also matches.
					if(currentState.indexOf(condition)!=-1)
						conditionCheck=true;
				}else{
					if(currentState.indexOf(condition)==-1)
						conditionCheck=true;
				}
				// Fluent and activity variables always add either id or "!id". Action variables
				// add only the plain id and only when they match the event.
				if(conditionCheck)
					evidence.add(xmlVarElement.getElementsByTagName("id").item(0).getTextContent());
				else
					evidence.add("!"+xmlVarElement.getElementsByTagName("id").item(0).getTextContent());
			}else if(xmlVarElement.getElementsByTagName("type").item(0).getTextContent().equalsIgnoreCase("activity")){
				boolean conditionCheck=false;
				String key=new String(xmlVarElement.getElementsByTagName("user").item(0).getTextContent()+","+xmlVarElement.getElementsByTagName("name").item(0).getTextContent());
				int delay=Integer.parseInt(xmlVarElement.getElementsByTagName("conditionWindow").item(0).getTextContent());
				// The key is user + "," + name and must match the RecActEndTimes keys in that
				// form. With no entry, conditionCheck stays false, so a "negative" variable still
				// gets its plain id.
				Vector times=(Vector) RecActEndTimes.get(key);
				ComparisonOperators operator=ComparisonOperators.valueOf(xmlVarElement.getElementsByTagName("conditionType").item(0).getTextContent());
				switch(operator){
					case InTheLastXSec:
						if(times!=null)
							if(Integer.parseInt(currentTime)-delay<=(Integer)times.elementAt(times.size()-1))
								conditionCheck=true;
						break;
					case AtLeastXSec:
						if(times!=null)
							if(Integer.parseInt(currentTime)-delay>=(Integer)times.elementAt(times.size()-1))
								conditionCheck=true;
						break;
					case ExactlyBeforeXSec:
						if(times!=null)
							if(Integer.parseInt(currentTime)-delay==(Integer)times.elementAt(times.size()-1))
								conditionCheck=true;
						break;
				}
				if((xmlVarElement.getElementsByTagName("state").item(0).getTextContent().equalsIgnoreCase("positive") && conditionCheck)||(xmlVarElement.getElementsByTagName("state").item(0).getTextContent().equalsIgnoreCase("negative") && (!conditionCheck)))
					evidence.add(xmlVarElement.getElementsByTagName("id").item(0).getTextContent());
				else
					evidence.add("!"+xmlVarElement.getElementsByTagName("id").item(0).getTextContent());				
			}else if(xmlVarElement.getElementsByTagName("type").item(0).getTextContent().equalsIgnoreCase("action")){	
				if(occurringEvent.indexOf(xmlVarElement.getElementsByTagName("name").item(0).getTextContent().toString())!=-1){
					boolean conditionCheck = true; // by default unless specified differently no conditions apply for this event
					if(xmlVarElement.getElementsByTagName("conditionType").getLength()>0){// this is the case where a condition is actually included in this action specification
						conditionCheck = false;
						String action = xmlVarElement.getElementsByTagName("name").item(0).getTextContent().toString();
						int num = Integer.parseInt(xmlVarElement.getElementsByTagName("conditionWindow").item(0).getTextContent());
						ComparisonOperators operator=ComparisonOperators.valueOf(xmlVarElement.getElementsByTagName("conditionType").item(0).getTextContent());
						switch(operator){
							case MoreThanXTimes:
								// The count is found only when the variable's name equals an
								// eventFrequency key exactly, that is, the event text up to but
								// not including its last argument. MoreThanXTimes with num 2 needs
								// three distinct times.
								if(this.eventFrequency.containsKey(action))
									if(((Set)this.eventFrequency.get(action)).size()>num) // the action has occurred more than num times
										conditionCheck = true;
								break;
						}
					}
					if(conditionCheck){
						evidence.add(xmlVarElement.getElementsByTagName("id").item(0).getTextContent());
						// This removal happens inside the evidence loop, so the composition branch
						// below already sees this action as executed.
						this.UpdateListOfActionsToMonitor(xmlVarElement.getElementsByTagName("id").item(0).getTextContent());
					}
				}
			}
		}
		System.out.println("Probabilistic Estimation component found that the current evidence is: "+evidence.toString()); // this is very useful as it belongs in one line and on the console only.
		// add here the necessary rules to check which is the correct probability to return (only for the activity or for the set of actions as well)		
		if(this.XMLBNtree.getElementsByTagName("BNtype").item(0).getTextContent().equalsIgnoreCase("activity_recognition")){
			System.out.println("Pr("+ActivityID+"|"+evidence+")="+computeConditionalProbability(ActivityID, evidence));				
			// The percentage is rounded to an int. For example, 0.8734567 gives 87.
			return((int) Math.round(computeConditionalProbability(ActivityID, evidence)*100));
		}else if(this.XMLBNtree.getElementsByTagName("BNtype").item(0).getTextContent().equalsIgnoreCase("activity_composition")){
			System.out.println("The probabilities of the actions that have not been performed yet are as follows:");

			// Rebuilt on every call with one line per pending action. These values are percentages
			// without integer rounding, unlike the recognition branch.
			actionProbabilities = new String();// reset the string with the action probabilities
			// Actions already executed are added as positive evidence. Pending ones are the
			// targets and are left out of the evidence.
			Set temp = new HashSet();// this is part of the update process  for the evidence that are required when we have activty compositions
			temp.addAll(this.actionNodeIDs);
			temp.removeAll(this.actionsNotExecutedYet);
			evidence.addAll(temp);
			Iterator itr=this.actionsNotExecutedYet.iterator();
			while(itr.hasNext()){
				String id = itr.next().toString();
				String newResult = new String("Pr("+id+"|"+evidence+")="+(computeConditionalProbability(id, evidence)*100));
				actionProbabilities = actionProbabilities.concat(newResult+"\n");	
				System.out.println(newResult);
			}
			System.out.println("----- End of list of pending actions -----\n");				
		    return 0;
		}
		// Returned when BNtype is neither activity_recognition nor activity_composition.
		return 0;//by default it does not really matter what the rule is.
	}
	
	/**
	 * This method removes an action id from the actionsNotExecutedYet Set of this BN when the action with this id has been executed.
	 * @param actionID the action description that has been performed 
	 */
	public void UpdateListOfActionsToMonitor(String actionID){
		this.actionsNotExecutedYet.remove(actionID);
	}	
	
	/**
	 * This method regenerates the list of pending actiosn so that it is again as it was originally.
	 */
	public void ResetListOfActionsToMonitor(){
		// This only adds back ids and removes none, so after it the pending set holds every action
		// id.
		this.actionsNotExecutedYet.addAll(this.actionNodeIDs);
	}	
	
	
	//************************************************************************************************************************************************
	//*********************   Methods that access internal Data of the BNetwork component    *********************************************
	//************************************************************************************************************************************************	
	public String getActionProbabilities(){
		return this.actionProbabilities;
	}
	
	
	
	
	
	/**
	 * This class implements a joint probability distribution.
	 */
	public class JointPD{
		Set variables;
		double value;
		
		public JointPD(String element){// constructor with one single variable.
			this.variables = new HashSet();
			this.variables.add(element);
			this.value=1;
		}
		
		/**
		 * The elements are copied into a new set, so extending this entry does not change the
		 * source set.
		 */
		public JointPD(Set elements){// constructor with many variables (e.g. prior conditioned on many variables)
			this.variables = new HashSet();
			this.variables.addAll(elements);
			this.value=1;
		}
		
		public JointPD(){// constructor with no variables
			this.variables = new HashSet();
			this.value=1;
		}
		
		public void addVariableID(String variable){
			this.variables.add(variable);
		}
		
		public void calculateValue(){
			String priorName=new String();
			Iterator itr=this.variables.iterator();
			while(itr.hasNext()){
				priorName=new String(itr.next().toString());
				//Step 1. check if priorName appears positive or negative and rewrite it so that it refers to one of the priors.
				boolean negated=false;
				if(priorName.startsWith("!")){
					negated=true;
					priorName=priorName.substring(1);
				}
				//Step 2. Lookup the right prior for this.
				for(int i=0; i< Priors.size(); i++){
					// The first prior in XML order whose name matches and whose conditionals are
					// all present wins. A prior with no conditionals has an empty set, which every
					// joint entry contains, so listing it before conditional priors of the same
					// variable hides them. Matching is exact and case-sensitive, with "!" as part
					// of the id.
					if(  ((ConditionalProb)Priors.get(i)).name.equalsIgnoreCase(priorName)  &&  (variables.containsAll(((ConditionalProb)Priors.get(i)).conditionals))  ){
						if(!negated)
							this.value*=((ConditionalProb)Priors.get(i)).value;
						else
							this.value*=(1-(((ConditionalProb)Priors.get(i)).value));
						// Setting i past the end stops the search after the first matching prior.
						i=Priors.size();// to get out of the for loop
					}
				}
			}
			//Rounds to 7 decimal digits
			this.value=this.value*10000000; 
			this.value=Math.round(this.value);
			this.value=this.value/10000000;
		}
	}	
	
	/**
	 * This class represents the associative part of each variable in the Bayesian Network. It holds one-sided information:
	 * the probability of the variable being true given its conditionals; the negated case is computed as (1-value).
	 */
	public class ConditionalProb{
		String name;
		Set conditionals;
		double value;
		
		public ConditionalProb(String id){
			this.name= new String(id);
			this.conditionals = new HashSet();
			this.value=1;
		}
		
		public ConditionalProb(String id, String[] elements){
			this.name= new String(id);
			if(elements.length>0)
				this.conditionals = new HashSet(Arrays.asList(elements));
			else
				this.conditionals = new HashSet();
		}
		
		public void addParent(String[] elements){
			// An empty array keeps the empty set from the constructor, so the prior is
			// unconditioned.
			if(elements.length>0)
				this.conditionals = new HashSet(Arrays.asList(elements));
		}
		
		public void setProbabilityValue(double num){
			this.value=num;
		}
	}
	
	private enum ComparisonOperators{
		InTheLastXSec,
		AtLeastXSec,
		ExactlyBeforeXSec,
		MoreThanXTimes,
		less,
		lessequal,
		greater,
		greaterequal,
		equal
	}
}
