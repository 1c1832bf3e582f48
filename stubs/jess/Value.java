/*
 * Replacement for the rule engine's Value, written for this project: a symbol, string, number,
 * list, fact reference or Java object.
 */
package jess;

import java.io.Serializable;

public class Value implements Serializable {
	private static final long serialVersionUID = 1L;
	static final int SYMBOL = 1, STRING = 2, INTEGER = 4, FACT = 16, FLOAT = 32, LIST = 512, JAVA_OBJECT = 2048;
	static final Value TRUE = new Value("TRUE", SYMBOL), FALSE = new Value("FALSE", SYMBOL);

	final int type;
	final Object val;

	public Value(String s, int type) {
		this(type, type == INTEGER ? (Object) Integer.valueOf(s) : s);
	}

	public Value(int i, int type) {
		this(type, type == FLOAT ? (Object) Double.valueOf(i) : Integer.valueOf(i));
	}

	Value(int type, Object val) {
		this.type = type;
		this.val = val;
	}

	static Value of(Object o) {
		if (o instanceof Value)
			return (Value) o;
		if (o instanceof Integer || o instanceof Short || o instanceof Long)
			return new Value(INTEGER, (Object) ((Number) o).intValue());
		if (o instanceof Number)
			return new Value(FLOAT, ((Number) o).doubleValue());
		if (o instanceof Boolean)
			return ((Boolean) o) ? TRUE : FALSE;
		if (o instanceof String)
			return new Value(STRING, o);
		return new Value(JAVA_OBJECT, o);
	}

	static Value list(ValueVector vv) {
		return new Value(LIST, vv);
	}

	boolean isNumber() {
		return type == INTEGER || type == FLOAT;
	}

	double number() throws JessException {
		if (!isNumber())
			throw new JessException("Not a number: " + this, toString());
		return ((Number) val).doubleValue();
	}

	int intValue() throws JessException {
		return (int) number();
	}

	/**
	 * This stub returns the held object whatever the value's type, with no check, whereas Jess
	 * throws unless the value holds a Java object.
	 */
	public Object javaObjectValue(Context c) throws JessException {
		return val;
	}

	public ValueVector listValue(Context c) throws JessException {
		if (type != LIST)
			throw new JessException("Not a list: " + this, toString());
		return (ValueVector) val;
	}

	public Fact factValue(Context c) throws JessException {
		throw new JessException("Not a fact: " + this, toString());
	}

	/**
	 * Strings print here without surrounding quotes, unlike Jess, which quotes string values in
	 * toString.
	 */
	@Override
	public String toString() {
		return String.valueOf(val);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Value) || o instanceof FactIDValue)
			return false;
		Value v = (Value) o;
		if (type == SYMBOL || type == STRING)
			return (v.type == SYMBOL || v.type == STRING) && val.equals(v.val);
		return type == v.type && val.equals(v.val);
	}

	@Override
	public int hashCode() {
		return val.hashCode();
	}
}
