/*
 * Replacement for the rule engine's ValueVector, written for this project: a list of values.
 */
package jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValueVector implements Serializable {
	private static final long serialVersionUID = 1L;
	final List<Value> items = new ArrayList<Value>();

	public ValueVector add(String s) {
		return add(new Value(s, Value.SYMBOL));
	}

	public ValueVector add(int i) {
		return add(new Value(i, Value.INTEGER));
	}

	public ValueVector add(Value v) {
		items.add(v);
		return this;
	}

	public ValueVector add(Object o) {
		return add(new Value(Value.JAVA_OBJECT, o));
	}

	public Value get(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ValueVector && items.equals(((ValueVector) o).items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Value v : items)
			sb.append(sb.length() > 0 ? " " : "").append(v);
		return sb.toString();
	}
}
