/*
 * Replacement for the rule engine's Context, written for this project: it only ties values that
 * refer to facts to the engine that holds them.
 */
package jess;

public class Context {
	final Rete engine;

	Context(Rete engine) {
		this.engine = engine;
	}
}
