/*
 * Replacement for the rule engine's FactIDValue, written for this project: a value that refers to
 * a fact by its id.
 */
package jess;

public class FactIDValue extends Value {
	private static final long serialVersionUID = 1L;
	private final transient Fact fact;

	public FactIDValue(Fact f) {
		super(FACT, Integer.valueOf(f.getFactId()));
		fact = f;
	}

	@Override
	public Fact factValue(Context c) throws JessException {
		Fact f = c == null ? null : c.engine.findFactByID((Integer) val);
		if (f == null)
			f = fact;
		if (f == null)
			throw new JessException("No such fact: " + this, toString());
		return f;
	}

	@Override
	public String toString() {
		return "<Fact-" + val + ">";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FactIDValue && val.equals(((FactIDValue) o).val);
	}
}
