/*
 * Replacement for the rule engine's QueryResult, written for this project: the rows of variable
 * bindings that a query found.
 */
package jess;

import java.util.List;
import java.util.Map;

public class QueryResult {
	private final List<Map<String, Value>> rows;
	private final Context context;
	private int row = -1;

	QueryResult(List<Map<String, Value>> rows, Context context) {
		this.rows = rows;
		this.context = context;
	}

	public boolean next() {
		return ++row < rows.size();
	}

	public Value get(String var) throws JessException {
		Value v = row < rows.size() ? rows.get(row).get(var) : null;
		if (v == null)
			throw new JessException("No variable " + var + " in the query result", var);
		return v;
	}

	public short getShort(String var) throws JessException {
		return (short) get(var).intValue();
	}

	public Object getObject(String var) throws JessException {
		Value v = get(var);
		return v instanceof FactIDValue ? v.factValue(context) : v.javaObjectValue(context);
	}
}
