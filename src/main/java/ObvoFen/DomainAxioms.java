/*
 * Holds an in-memory catalogue of a domain description: named objects, fluents, events and
 * predicates with their argument lists, plus HoldsAt and Happens axioms grouped by time point, a
 * flat list of predicate axioms, and effect axioms grouped by event name. Each add method wraps
 * its inputs in a small Object array, and the matching getter unwraps it, returning a fresh empty
 * ValueVector or Vector when nothing is stored under the key. Declarations reject a duplicate
 * name, while axiom groups accept repeats. getEffectAxioms filters one event's effect axioms by
 * comparing space-separated argument strings token by token.
 */
package ObvoFen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jess.ValueVector;

public class DomainAxioms {
	private Hashtable objects = new Hashtable();
	private Hashtable fluents = new Hashtable();
	private Hashtable events = new Hashtable();
	private Hashtable predicates = new Hashtable();
	/**
	 * Keys are Integer time points (the int parameter is autoboxed); each value is a Vector of
	 * three-element arrays.
	 */
	private Hashtable HoldsAtAxioms = new Hashtable();
	/**
	 * Keys are the time Strings exactly as passed to addHappensAxiom.
	 */
	private Hashtable HappensAxioms = new Hashtable();
	private Vector PredicateAxioms = new Vector();
	/**
	 * Keys are event names; each value is a Vector of six-element arrays in the order event, event
	 * arguments, predicate, effect, effect arguments, preconditions.
	 */
	private Hashtable effectAxioms = new Hashtable();
	
	
	public DomainAxioms(){}
	
	// *******************************
	// *  OBJECTS  		         *
	// *******************************
	public boolean addObject(String name, ValueVector listOfObjects){
		Object[] elements = new Object[2];
		elements[0] = name;
		elements[1] = listOfObjects;
		// A duplicate name returns false and keeps the first entry unchanged.
		if (!objects.containsKey(name)) {
			objects.put(name, elements);
			return true;
		}
		else return false;
	}

	public ValueVector getObjectsOf(String name){
		if (objects.get(name)!=null)
			return (ValueVector)((Object[])objects.get(name))[1];
		else return new ValueVector();
	}
	
	public Enumeration getAllObjectNames(){
		return objects.keys();
	}
		
		
	// *******************************
	// *  FLUENTS AND EVENTS	 *
	// *******************************
	public boolean addFluentOrEvent(String predicate, String name, ValueVector listOfArguments){
		Object[] elements = new Object[2];
		elements[0] = name;
		elements[1] = listOfArguments;
		// The kind is compared ignoring case, and any kind other than fluent or event falls
		// through to return false.
		if (predicate.equalsIgnoreCase("fluent")) {	
			if (!fluents.containsKey(name)) {
				fluents.put(name, elements);
				return true;
			}
		}
		else if (predicate.equalsIgnoreCase("event")) {	
			if (!events.containsKey(name)) {
				events.put(name, elements);
				return true;
			}
		}
		return false;
	}

	public ValueVector getArgumentsOfFluent(String name){
		if (fluents.get(name)!=null)
			return (ValueVector)((Object[])fluents.get(name))[1];
		else return new ValueVector();
	}
	
	public Enumeration getAllFluentNames(){
		return fluents.keys();
	}
	
	public ValueVector getArgumentsOfEvent(String name){
		if (events.get(name)!=null)
			return (ValueVector)((Object[])events.get(name))[1];
		else return new ValueVector();
	}
	
	public Enumeration getAllEventNames(){
		return events.keys();
	}
		
		
	// *******************************
	// *  PREDICATES		         *
	// *******************************
	public boolean addPredicate(String name, ValueVector listOfArguments){
		Object[] elements = new Object[2];
		elements[0] = name;
		elements[1] = listOfArguments;
		if (!predicates.containsKey(name)) {
			predicates.put(name, elements);
			return true;
		}
		else return false;
	}

	public ValueVector getArgumentsOfPredicate(String name){
		if (predicates.get(name)!=null)
			return (ValueVector)((Object[])predicates.get(name))[1];
		else return new ValueVector();
	}
	
	public Enumeration getAllPredicatetNames(){
		return predicates.keys();
	}
		
		
	// *******************************
	// *  HOLDSAT AXIOMS	         *
	// *******************************
	public boolean addHoldsAtAxiom(String epistemic, ValueVector listOfFluentArguments, int time){
		Object[] elements = new Object[3];
		elements[0] = epistemic;
		elements[1] = listOfFluentArguments;
		elements[2] = time;
		// No duplicate check is made, so adding the same axiom twice stores it twice in that
		// time's Vector.
		if (!HoldsAtAxioms.containsKey(time)) {
			Vector axioms = new Vector();
			axioms.addElement(elements);
			HoldsAtAxioms.put(time,axioms);
		}
		else 
			((Vector)HoldsAtAxioms.get(time)).addElement(elements);
		return true;

	}
	
	public Vector getHoldsAtByTimepoint(int time){
		if (HoldsAtAxioms.get(time)!=null)
			return (Vector)HoldsAtAxioms.get(time);
		else return new Vector();
	}
	
	public Enumeration getAllHoldsAtTimepoints(){
		return HoldsAtAxioms.keys();
	}
		
		
	// *******************************
	// *  HAPPENS AXIOMS		 *
	// *******************************
	public boolean addHappensAxiom(String name, String listOfEventArguments, String time){
		Object[] elements = new Object[3];
		elements[0] = name;
		elements[1] = listOfEventArguments;
		elements[2] = time;
		if (!HappensAxioms.containsKey(time)) {
			Vector axioms = new Vector();
			axioms.addElement(elements);
			HappensAxioms.put(time,axioms);
		}
		else 
			((Vector)HappensAxioms.get(time)).addElement(elements);
		return true;
	}

	public Vector getHappensByTimepoint(int time){
		// Happens axioms are keyed by the time as a string
		String key = String.valueOf(time);
		if (HappensAxioms.get(key)!=null)
			return (Vector)HappensAxioms.get(key);
		else return new Vector();
	}
	
	public Enumeration getAllHappensTimepoints(){
		// These keys are Strings, unlike the Integer keys from getAllHoldsAtTimepoints.
		return HappensAxioms.keys();
	}
		
		
	// *******************************
	// *  PREDICATE AXIOMS 	         *
	// *******************************
	public boolean addPredicateAxiom(String name, String listOfPredArguments){
		Object[] elements = new Object[2];
		elements[0] = name;
		elements[1] = listOfPredArguments;
		PredicateAxioms.add(elements);
		return true;
	}

	public Vector getAllPredicateAxioms(){
		// Returns the stored Vector itself, so a caller that modifies it changes the axioms held
		// here.
		return PredicateAxioms;
	}

	
	// *******************************
	// *  EFFECT AXIOMS 	         *
	// *******************************
	public void addEffectAxiom(ValueVector precond, String predicate, String event,
                                   String eventArgs, String effect, String effectArgs, String time){
		Object[] elements = new Object[6];
		elements[0] = event;
		elements[1] = eventArgs;
		elements[2] = predicate;
		elements[3] = effect;
		elements[4] = effectArgs;
		elements[5] = precond;
		if (!effectAxioms.containsKey(event)) {
			Vector axioms = new Vector();
			axioms.addElement(elements);
			effectAxioms.put(event,axioms);
		}
		else 
			((Vector)effectAxioms.get(event)).addElement(elements);
	}

	/**
	 * Arguments are matched against each axiom's event arguments at index 1, not its effect
	 * arguments. An empty arguments string skips the loop and accepts every axiom of the event; a
	 * null one throws NullPointerException at the String copy.
	 */
	public Vector getEffectAxioms(String event, String arguments){
		if (effectAxioms.get(event)!=null) {
			Vector axioms = (Vector)effectAxioms.get(event);
			Vector answer = new Vector();
			Enumeration vEnum = axioms.elements();
			while(vEnum.hasMoreElements()){
				Object[] obj = (Object[])vEnum.nextElement();
				String effectArgs = new String(arguments);
				String axiomEffectArgs = (String)obj[1];
				// One mismatching token rejects the axiom, but the loop still walks the remaining
				// tokens.
				boolean axiomAccepted = true;
				// Query tokens split on spaces are checked in order against the first token of the
				// axiom's remaining argument string. A token starting with "?" on either side
				// always matches. For example, "door1 ?t" accepts "door1 door2" but not "door10 door2".
				while (effectArgs.length()>0) {
					if (effectArgs.indexOf(" ")!=-1) {
						String arg = new String(effectArgs.substring(0,effectArgs.indexOf(" ")));
						if (!(axiomEffectArgs + " ").startsWith(arg + " ") && !axiomEffectArgs.startsWith("?") && !arg.startsWith("?"))
							axiomAccepted = false;
						System.out.println(">> " + arg + " >>> " + axiomEffectArgs);
						effectArgs = effectArgs.substring(effectArgs.indexOf(" ")+1);
						// When the axiom string has no space left, indexOf gives -1 and
						// substring(0) keeps its last token, so extra query tokens are compared
						// with it again: "a b b" is accepted for axiom "a b", while "a b c" is
						// rejected.
						axiomEffectArgs = axiomEffectArgs.substring(axiomEffectArgs.indexOf(" ")+1);
					}
					else {
						// The final query token is checked with the same rule; axiom tokens after
						// it are ignored, so "door1" accepts "door1 door2".
						String arg = effectArgs;
						effectArgs = new String();
						if (!(axiomEffectArgs + " ").startsWith(arg + " ") && !axiomEffectArgs.startsWith("?") && !arg.startsWith("?"))
							axiomAccepted = false;
					}
				}
				if (axiomAccepted) answer.addElement(obj);
			}
			return answer;
		}
		else return new Vector();
	}
		
		
}
