/*
 * Replacement for the rule engine's Fact, written for this project: a fact of a template, with one
 * value per slot (a list for a multislot).
 */
package jess;

import java.io.Serializable;

public class Fact implements Serializable {
	private static final long serialVersionUID = 1L;
	final Template template;
	final Value[] values;
	int id = -1;
	long stamp;

	public Fact(String template, Rete engine) throws JessException {
		this.template = engine.template(template);
		values = new Value[this.template.slots.length];
		for (int i = 0; i < values.length; i++)
			values[i] = engine.defaultValue(this.template, i);
	}

	Fact(Template template, Value[] values) {
		this.template = template;
		this.values = values;
	}

	public void setSlotValue(String name, Value v) throws JessException {
		int i = template.slot(name);
		values[i] = template.fit(i, v);
	}

	public Value getSlotValue(String name) throws JessException {
		return values[template.slot(name)];
	}

	public int getFactId() {
		return id;
	}

	/** The content that makes two facts equal. */
	String key() {
		StringBuilder sb = new StringBuilder(template.name);
		for (Value v : values)
			sb.append('\u0001').append(v.type).append(':').append(v);
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(MAIN::" + template.name);
		for (int i = 0; i < values.length; i++)
			sb.append(" (").append(template.slots[i]).append(values[i].toString().isEmpty() ? "" : " " + values[i]).append(")");
		return sb.append(")").toString();
	}
}
