/*
 * Part of the rule engine replacement written for this project: a fact template with its slots,
 * which slots are multislots, and the default expression of each.
 */
package jess;

import java.io.Serializable;

class Template implements Serializable {
	private static final long serialVersionUID = 1L;
	final String name;
	final String[] slots;
	final boolean[] multi;
	final Object[] defaults;

	Template(String name, String[] slots, boolean[] multi, Object[] defaults) {
		this.name = name;
		this.slots = slots;
		this.multi = multi;
		this.defaults = defaults;
	}

	/** A single value set into a multislot becomes a one-element list. */
	Value fit(int slot, Value v) {
		return multi[slot] && v.type != Value.LIST ? Value.list(new ValueVector().add(v)) : v;
	}

	int slot(String slotName) throws JessException {
		for (int i = 0; i < slots.length; i++)
			if (slots[i].equals(slotName))
				return i;
		throw new JessException("No slot " + slotName + " in template " + name, slotName);
	}
}
