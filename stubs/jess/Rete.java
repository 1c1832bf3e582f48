/*
 * Replacement for the rule engine's Rete class, written for this project: a small forward-chaining
 * engine holding templates, modules, rules, queries and facts. It reads the rule language that the
 * project generates and ships (deftemplate, defclass, deffacts, defmodule, defrule, defquery),
 * matches patterns left to right against facts indexed by template and slot value, and fires the
 * agenda of the module in focus, most recent facts first, each activation once.
 */
package jess;

import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Rete implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Template> templates;
	private Set<String> modules;
	private String currentModule;
	private Map<String, Rule> rules;
	private Map<String, Rule> queries;
	private Map<String, List<Object>> deffacts;
	private TreeMap<Integer, Fact> facts;
	private Set<String> fired;
	private LinkedList<String> focus;
	private Map<String, Value> globals;
	private int nextId;
	private long clock;

	/** Facts by template, and by the value of each single slot. */
	private transient Map<String, TIndex> index;
	private transient Map<String, Fact> byKey;
	private transient long version;
	/** Beans bound with definstance, their templates and the listeners that follow them. */
	private transient Map<Object, Fact> shadows;
	private transient Map<Object, String> shadowTemplates;
	private transient Map<Object, PropertyChangeListener> listeners;

	public Rete() {
		clear();
	}

	// ******************************* engine control *******************************

	public synchronized void clear() {
		if (listeners != null)
			for (Map.Entry<Object, PropertyChangeListener> e : listeners.entrySet())
				callBean(e.getKey(), "removePropertyChangeListener", e.getValue());
		templates = new HashMap<String, Template>();
		modules = new LinkedHashSet<String>();
		modules.add("MAIN");
		currentModule = "MAIN";
		rules = new LinkedHashMap<String, Rule>();
		queries = new HashMap<String, Rule>();
		deffacts = new LinkedHashMap<String, List<Object>>();
		globals = new HashMap<String, Value>();
		shadows = new IdentityHashMap<Object, Fact>();
		shadowTemplates = new IdentityHashMap<Object, String>();
		listeners = new IdentityHashMap<Object, PropertyChangeListener>();
		removeAllFacts();
	}

	private void removeAllFacts() {
		facts = new TreeMap<Integer, Fact>();
		fired = new HashSet<String>();
		focus = new LinkedList<String>();
		index = new HashMap<String, TIndex>();
		byKey = new HashMap<String, Fact>();
		nextId = 0;
		version++;
		if (rules != null)
			for (Rule r : rules.values())
				r.acts = null;
	}

	public synchronized void reset() throws JessException {
		removeAllFacts();
		for (List<Object> specs : deffacts.values())
			for (Object spec : specs)
				assertFact(buildFact((List<?>) spec, globals));
		for (Object bean : new ArrayList<Object>(shadows.keySet()))
			shadows.put(bean, assertFact(shadowFact(shadowTemplates.get(bean), bean)));
	}

	/** Fires the agenda of the module in focus until it is empty, then that of the module below. */
	public synchronized int run() throws JessException {
		int n = 0;
		while (true) {
			String module = focus.isEmpty() ? "MAIN" : focus.peek();
			Activation a = nextActivation(module);
			if (a == null) {
				if (focus.isEmpty())
					return n;
				focus.pop();
				continue;
			}
			fired.add(a.key);
			a.rule.acts.remove(a);
			HashMap<String, Value> b = new HashMap<String, Value>(a.bindings);
			try {
				for (Object action : a.rule.rhs)
					eval(action, b);
			} catch (JessException e) {
				throw new JessException("Error firing rule " + a.rule.name + ": " + e.getMessage(), e.getProgramText());
			} catch (RuntimeException e) {
				throw new JessException("Error firing rule " + a.rule.name + ": " + e, a.rule.name);
			}
			n++;
		}
	}

	public synchronized Value eval(String text) throws JessException {
		return evalForms(text);
	}

	/**
	 * Only a path on the file system is read, decoded as UTF-8; the batch function of Jess also
	 * looks the file up on the class path.
	 */
	public synchronized Value batch(String file) throws JessException {
		try {
			return evalForms(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
		} catch (IOException e) {
			throw new JessException("Cannot open file " + file + ": " + e, file);
		}
	}

	private Value evalForms(String text) throws JessException {
		List<Integer> lines = new ArrayList<Integer>();
		Value result = Value.TRUE;
		List<Object> forms = parse(text, lines);
		for (int i = 0; i < forms.size(); i++) {
			try {
				result = evalTop(forms.get(i));
			} catch (JessException e) {
				throw e.atLine(lines.get(i));
			} catch (RuntimeException e) {
				throw new JessException(e.toString(), print(forms.get(i))).atLine(lines.get(i));
			}
		}
		return result;
	}

	public Context getGlobalContext() {
		return new Context(this);
	}

	// ******************************* facts from Java *******************************

	public synchronized Fact assertFact(Fact f, Context c) throws JessException {
		return assertFact(f);
	}

	public synchronized Fact findFactByID(int id) {
		return facts.get(id);
	}

	public synchronized Fact findFactByFact(Fact f) {
		Fact found = byKey.get(f.key());
		return found != null ? found : facts.get(f.id);
	}

	public synchronized Fact getShadowFactForObject(Object bean) {
		return shadows.get(bean);
	}

	public synchronized void retract(Fact f) throws JessException {
		if (f == null || facts.get(f.id) != f)
			throw new JessException("No such fact", String.valueOf(f));
		removeFact(f);
	}

	public synchronized boolean retractString(String text) throws JessException {
		Fact f = byKey.get(buildFact((List<?>) parse(text, new ArrayList<Integer>()).get(0), globals).key());
		if (f != null)
			removeFact(f);
		return f != null;
	}

	public synchronized Value definstance(String template, Object bean, boolean dynamic) throws JessException {
		Fact f = assertFact(shadowFact(template, bean));
		shadows.put(bean, f);
		shadowTemplates.put(bean, template);
		if (dynamic && !listeners.containsKey(bean)) {
			PropertyChangeListener l = evt -> followBean(bean, evt.getPropertyName(), evt.getNewValue());
			listeners.put(bean, l);
			callBean(bean, "addPropertyChangeListener", l);
		}
		return new FactIDValue(f);
	}

	private synchronized void followBean(Object bean, String property, Object value) {
		Fact f = shadows.get(bean);
		if (f == null || facts.get(f.id) != f)
			return;
		try {
			Map<Integer, Value> change = new HashMap<Integer, Value>();
			change.put(f.template.slot(property), Value.of(value));
			modifyFact(f, change);
		} catch (JessException e) {
			// a property without a slot is not followed
		}
	}

	private Fact shadowFact(String template, Object bean) throws JessException {
		Template t = template(template);
		Value[] values = new Value[t.slots.length];
		try {
			for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors())
				for (int i = 0; i < t.slots.length; i++)
					if (t.slots[i].equals(p.getName()))
						values[i] = Value.of(p.getReadMethod().invoke(bean));
		} catch (Exception e) {
			throw new JessException("Cannot read bean " + bean + ": " + e, template);
		}
		return new Fact(t, values);
	}

	private static void callBean(Object bean, String method, PropertyChangeListener l) {
		try {
			bean.getClass().getMethod(method, PropertyChangeListener.class).invoke(bean, l);
		} catch (Exception e) {
			// a bean without property change support is bound statically
		}
	}

	// ******************************* copies *******************************

	public synchronized void bsave(OutputStream out) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(this);
		oos.flush();
	}

	public synchronized void bload(InputStream in) throws IOException, ClassNotFoundException {
		Rete r = (Rete) new ObjectInputStream(in).readObject();
		templates = r.templates;
		modules = r.modules;
		currentModule = r.currentModule;
		rules = r.rules;
		queries = r.queries;
		deffacts = r.deffacts;
		globals = r.globals;
		TreeMap<Integer, Fact> loaded = r.facts;
		removeAllFacts();
		for (Fact f : loaded.values()) {
			facts.put(f.id, f);
			addToIndex(f);
		}
		fired = r.fired;
		focus = r.focus;
		nextId = r.nextId;
		clock = r.clock;
	}

	// ******************************* rules *******************************

	public synchronized Iterator<Object> listDefrules() {
		// The iterator yields this stub's private Rule objects, whose only public behaviour is a
		// toString of "Defrule" plus the name; the iterator in Jess yields Defrule objects with
		// accessors such as getName.
		List<Object> list = new ArrayList<Object>();
		for (Rule r : rules.values())
			list.add(r);
		return list.iterator();
	}

	public synchronized void removeDefrule(String name) {
		rules.remove(name);
	}

	public synchronized QueryResult runQueryStar(String name, ValueVector args) throws JessException {
		return new QueryResult(query(name, args.items), getGlobalContext());
	}

	private List<Map<String, Value>> query(String name, List<Value> args) throws JessException {
		Rule q = queries.get(unqualified(name));
		if (q == null)
			throw new JessException("No such query " + name, name);
		HashMap<String, Value> b = new HashMap<String, Value>();
		for (int i = 0; i < q.params.size() && i < args.size(); i++)
			b.put(q.params.get(i), args.get(i));
		List<Map<String, Value>> rows = new ArrayList<Map<String, Value>>();
		match(q.lhs, 0, b, new ArrayList<Fact>(), (bb, t) -> rows.add(bb) && false);
		return rows;
	}

	private Activation nextActivation(String module) throws JessException {
		Activation best = null;
		for (Rule r : rules.values()) {
			if (!r.module.equals(module))
				continue;
			refresh(r);
			for (Iterator<Activation> it = r.acts.iterator(); it.hasNext();) {
				Activation a = it.next();
				if (fired.contains(a.key))
					it.remove();
				else if (best == null || a.recency > best.recency)
					best = a;
			}
		}
		return best;
	}

	/** Matches the rule again only when a template it reads has changed since its last match. */
	private void refresh(Rule r) throws JessException {
		long seen = 0;
		for (String t : r.templates) {
			TIndex ti = index.get(t);
			if (ti != null)
				seen = Math.max(seen, ti.version);
		}
		if (r.acts != null && seen == r.seen)
			return;
		List<Activation> acts = new ArrayList<Activation>();
		match(r.lhs, 0, new HashMap<String, Value>(), new ArrayList<Fact>(), (b, t) -> {
			acts.add(new Activation(r, b, t));
			return false;
		});
		r.acts = acts;
		r.seen = seen;
	}

	// ******************************* fact store *******************************

	Template template(String name) throws JessException {
		Template t = templates.get(unqualified(name));
		if (t == null)
			throw new JessException("No such template " + name, name);
		return t;
	}

	Value defaultValue(Template t, int slot) throws JessException {
		Value v = t.defaults[slot] == null ? (t.multi[slot] ? Value.list(new ValueVector()) : new Value("nil", Value.SYMBOL))
				: eval(t.defaults[slot], globals);
		return t.fit(slot, v);
	}

	/** Adds the fact unless an equal one is there, which is returned instead. */
	private Fact assertFact(Fact f) {
		Fact old = byKey.get(f.key());
		if (old != null)
			return old;
		f.id = nextId++;
		f.stamp = ++clock;
		facts.put(f.id, f);
		addToIndex(f);
		return f;
	}

	private void removeFact(Fact f) {
		facts.remove(f.id);
		removeFromIndex(f);
	}

	private void modifyFact(Fact f, Map<Integer, Value> change) {
		removeFromIndex(f);
		for (Map.Entry<Integer, Value> e : change.entrySet()) {
			f.values[e.getKey()] = f.template.fit(e.getKey(), e.getValue());
		}
		f.stamp = ++clock;
		if (byKey.containsKey(f.key()))
			facts.remove(f.id);
		else
			addToIndex(f);
	}

	private void addToIndex(Fact f) {
		TIndex ti = index.computeIfAbsent(f.template.name, k -> new TIndex(f.template.slots.length));
		ti.all.add(f);
		for (int i = 0; i < f.values.length; i++)
			if (!f.template.multi[i])
				ti.bySlot.get(i).computeIfAbsent(f.values[i], k -> new LinkedHashSet<Fact>()).add(f);
		ti.version = ++version;
		byKey.put(f.key(), f);
	}

	private void removeFromIndex(Fact f) {
		TIndex ti = index.get(f.template.name);
		ti.all.remove(f);
		for (int i = 0; i < f.values.length; i++)
			if (!f.template.multi[i]) {
				Set<Fact> s = ti.bySlot.get(i).get(f.values[i]);
				s.remove(f);
				if (s.isEmpty())
					ti.bySlot.get(i).remove(f.values[i]);
			}
		ti.version = ++version;
		byKey.remove(f.key());
	}

	private static class TIndex {
		final Set<Fact> all = new LinkedHashSet<Fact>();
		final List<Map<Value, Set<Fact>>> bySlot = new ArrayList<Map<Value, Set<Fact>>>();
		long version;

		TIndex(int slots) {
			for (int i = 0; i < slots; i++)
				bySlot.add(new HashMap<Value, Set<Fact>>());
		}
	}

	// ******************************* reader *******************************

	/** Reads the text into forms: a list is a java.util.List, an atom a Value. */
	static List<Object> parse(String text, List<Integer> lines) throws JessException {
		List<Object> top = new ArrayList<Object>();
		LinkedList<List<Object>> stack = new LinkedList<List<Object>>();
		int line = 1, n = text.length();
		for (int i = 0; i < n;) {
			char c = text.charAt(i);
			if (c == '\n')
				line++;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == ';') {
				while (i < n && text.charAt(i) != '\n')
					i++;
			} else if (c == '(') {
				if (stack.isEmpty())
					lines.add(line);
				stack.push(new ArrayList<Object>());
				i++;
			} else if (c == ')') {
				if (stack.isEmpty())
					throw new JessException("Unbalanced ')' at line " + line, text).atLine(line);
				List<Object> done = stack.pop();
				(stack.isEmpty() ? top : stack.peek()).add(done);
				i++;
			} else {
				Value atom;
				if (c == '"') {
					StringBuilder sb = new StringBuilder();
					for (i++; i < n && text.charAt(i) != '"'; i++)
						sb.append(text.charAt(i) == '\\' && i + 1 < n ? text.charAt(++i) : text.charAt(i));
					i++;
					atom = new Value(Value.STRING, sb.toString());
				} else if (c == '&' || c == '|') {
					atom = new Value(String.valueOf(c), Value.SYMBOL);
					i++;
				} else {
					int start = i;
					while (i < n && "()\";&|".indexOf(text.charAt(i)) < 0 && !Character.isWhitespace(text.charAt(i)))
						i++;
					atom = atom(text.substring(start, i));
				}
				if (stack.isEmpty()) {
					lines.add(line);
					top.add(atom);
				} else
					stack.peek().add(atom);
			}
		}
		if (!stack.isEmpty())
			throw new JessException("Unbalanced '(' in rule text", text).atLine(line);
		return top;
	}

	private static Value atom(String s) {
		if (s.matches("[-+]?\\d{1,9}"))
			return new Value(Value.INTEGER, Integer.valueOf(s));
		if (s.matches("[-+]?(\\d+\\.\\d*|\\d*\\.\\d+|\\d+)([eE][-+]?\\d+)?"))
			return new Value(Value.FLOAT, Double.valueOf(s));
		return new Value(s, Value.SYMBOL);
	}

	private static String print(Object form) {
		if (!(form instanceof List))
			return form instanceof Value && ((Value) form).type == Value.STRING ? "\"" + form + "\"" : String.valueOf(form);
		StringBuilder sb = new StringBuilder("(");
		for (Object o : (List<?>) form)
			sb.append(sb.length() > 1 ? " " : "").append(print(o));
		return sb.append(")").toString();
	}

	private static String symbol(Object o) {
		return o instanceof Value && ((Value) o).type == Value.SYMBOL ? (String) ((Value) o).val : null;
	}

	private static String unqualified(String name) {
		return name.indexOf("::") >= 0 ? name.substring(name.indexOf("::") + 2) : name;
	}

	private static boolean isVar(Object o) {
		String s = symbol(o);
		return s != null && (s.startsWith("?") || s.startsWith("$?")) && s.length() > 1;
	}

	private static String varName(Object o) {
		String s = symbol(o);
		return s.substring(s.indexOf('?') + 1);
	}

	// ******************************* constructs *******************************

	private Value evalTop(Object form) throws JessException {
		String head = form instanceof List && !((List<?>) form).isEmpty() ? symbol(((List<?>) form).get(0)) : null;
		if (head == null)
			return eval(form, globals);
		List<?> l = (List<?>) form;
		switch (head) {
		case "deftemplate":
			return deftemplate(l);
		case "defclass":
			return defclass(l);
		case "deffacts":
			deffacts.put(symbol(l.get(1)), new ArrayList<Object>(l.subList(2, l.size())));
			return Value.TRUE;
		case "defmodule":
			currentModule = symbol(l.get(1));
			modules.add(currentModule);
			return Value.TRUE;
		case "defrule":
		case "defquery":
			return defrule(l, head.equals("defquery"));
		default:
			return eval(form, globals);
		}
	}

	private Value deftemplate(List<?> l) throws JessException {
		List<String> names = new ArrayList<String>();
		List<Boolean> multi = new ArrayList<Boolean>();
		List<Object> defaults = new ArrayList<Object>();
		for (Object o : l.subList(2, l.size())) {
			if (!(o instanceof List))
				continue;
			List<?> slot = (List<?>) o;
			names.add(symbol(slot.get(1)));
			multi.add("multislot".equals(symbol(slot.get(0))));
			Object def = null;
			for (Object opt : slot.subList(2, slot.size()))
				if (opt instanceof List && "default".equals(symbol(((List<?>) opt).get(0))))
					def = ((List<?>) opt).get(1);
			defaults.add(def);
		}
		boolean[] m = new boolean[multi.size()];
		for (int i = 0; i < m.length; i++)
			m[i] = multi.get(i);
		String name = unqualified(symbol(l.get(1)));
		templates.put(name, new Template(name, names.toArray(new String[0]), m, defaults.toArray()));
		return Value.TRUE;
	}

	private Value defclass(List<?> l) throws JessException {
		List<String> names = new ArrayList<String>();
		try {
			for (PropertyDescriptor p : Introspector.getBeanInfo(Class.forName(symbol(l.get(2)))).getPropertyDescriptors())
				if (!p.getName().equals("class") && p.getReadMethod() != null)
					names.add(p.getName());
		} catch (Exception e) {
			throw new JessException("Cannot define class " + l.get(2) + ": " + e, print(l));
		}
		String name = unqualified(symbol(l.get(1)));
		// The template gets only the readable bean properties other than class; shadow templates
		// in Jess also carry an OBJECT slot that holds the bean itself.
		templates.put(name, new Template(name, names.toArray(new String[0]), new boolean[names.size()], new Object[names.size()]));
		return Value.TRUE;
	}

	private Value defrule(List<?> l, boolean isQuery) throws JessException {
		String name = symbol(l.get(1));
		String module = name.indexOf("::") >= 0 ? name.substring(0, name.indexOf("::")) : currentModule;
		if (!modules.contains(module))
			throw new JessException("No such module " + module, print(l));
		Rule r = new Rule(module + "::" + unqualified(name), module);
		int arrow = l.size();
		for (int i = 2; i < l.size(); i++)
			if ("=>".equals(symbol(l.get(i))))
				arrow = i;
		List<Object> lhs = new ArrayList<Object>();
		for (Object o : l.subList(2, arrow)) {
			if (o instanceof List && "declare".equals(symbol(((List<?>) o).get(0)))) {
				for (Object d : ((List<?>) o).subList(1, ((List<?>) o).size()))
					if (d instanceof List && "variables".equals(symbol(((List<?>) d).get(0))))
						for (Object v : ((List<?>) d).subList(1, ((List<?>) d).size()))
							r.params.add(varName(v));
			} else if (!(o instanceof Value && ((Value) o).type == Value.STRING))
				lhs.add(o);
		}
		r.lhs = parseCEs(lhs, r.templates);
		if (arrow < l.size())
			r.rhs = new ArrayList<Object>(l.subList(arrow + 1, l.size()));
		if (isQuery)
			queries.put(unqualified(name), r);
		else
			rules.put(r.name, r);
		return Value.TRUE;
	}

	private List<CE> parseCEs(List<?> forms, Set<String> used) throws JessException {
		List<CE> ces = new ArrayList<CE>();
		for (int i = 0; i < forms.size(); i++) {
			Object o = forms.get(i);
			String bind = null;
			if (isVar(o) && i + 2 < forms.size() && "<-".equals(symbol(forms.get(i + 1)))) {
				bind = varName(o);
				o = forms.get(i += 2);
			}
			if (!(o instanceof List))
				throw new JessException("Bad pattern " + print(o), print(forms));
			List<?> l = (List<?>) o;
			String head = symbol(l.get(0));
			List<?> rest = l.subList(1, l.size());
			if ("not".equals(head))
				ces.add(new NotCE(parseCEs(rest, used)));
			else if ("and".equals(head))
				ces.addAll(parseCEs(rest, used));
			else if ("or".equals(head)) {
				OrCE or = new OrCE();
				for (Object branch : rest)
					or.branches.add(parseCEs(java.util.Collections.singletonList(branch), used));
				ces.add(or);
			} else if ("test".equals(head))
				ces.add(new TestCE(l.get(1)));
			else
				ces.add(parsePattern(l, bind, used));
		}
		return ces;
	}

	private PatternCE parsePattern(List<?> l, String bind, Set<String> used) throws JessException {
		Template t = template(symbol(l.get(0)));
		used.add(t.name);
		PatternCE p = new PatternCE(t.name, bind);
		for (Object o : l.subList(1, l.size())) {
			List<?> s = (List<?>) o;
			SlotTest st = new SlotTest(t.slot(symbol(s.get(0))), t.multi[t.slot(symbol(s.get(0)))]);
			List<?> toks = s.subList(1, s.size());
			for (int i = 0; i < toks.size();) {
				Field f = new Field();
				while (true) {
					Object tok = toks.get(i++);
					String sym = symbol(tok);
					if (":".equals(sym))
						f.terms.add(new Term(Term.PRED, null, toks.get(i++)));
					else if (isVar(tok)) {
						f.multi |= sym.startsWith("$");
						f.terms.add(new Term(Term.VAR, varName(tok), null));
					} else if (sym != null && sym.startsWith("~") && sym.length() > 1)
						f.terms.add(new Term(Term.NOT, null, atom(sym.substring(1))));
					else
						f.terms.add(new Term(Term.LIT, null, tok));
					if (i < toks.size() && "&".equals(symbol(toks.get(i))))
						i++;
					else
						break;
				}
				st.fields.add(f);
			}
			if (!st.multi && st.fields.size() != 1)
				throw new JessException("A single slot takes one value: " + print(s), print(l));
			p.slots.add(st);
		}
		return p;
	}

	// ******************************* matching *******************************

	private interface Next {
		boolean found(HashMap<String, Value> b, ArrayList<Fact> t) throws JessException;
	}

	/** Tries the conditional elements from i on; returns true when the continuation asked to stop. */
	private boolean match(List<CE> ces, int i, HashMap<String, Value> b, ArrayList<Fact> t, Next next) throws JessException {
		if (i == ces.size())
			return next.found(b, t);
		CE ce = ces.get(i);
		if (ce instanceof PatternCE) {
			PatternCE p = (PatternCE) ce;
			Value bound = p.bind == null ? null : b.get(p.bind);
			for (Fact f : candidates(p, b)) {
				if (bound != null && !bound.equals(new FactIDValue(f)))
					continue;
				HashMap<String, Value> nb = matchPattern(p, f, b);
				if (nb == null)
					continue;
				if (p.bind != null)
					nb.put(p.bind, new FactIDValue(f));
				t.add(f);
				boolean stop = match(ces, i + 1, nb, t, next);
				t.remove(t.size() - 1);
				if (stop)
					return true;
			}
			return false;
		}
		if (ce instanceof NotCE)
			return !match(((NotCE) ce).body, 0, b, new ArrayList<Fact>(), (bb, tt) -> true) && match(ces, i + 1, b, t, next);
		if (ce instanceof TestCE)
			return truthy(eval(((TestCE) ce).expr, b)) && match(ces, i + 1, b, t, next);
		for (List<CE> branch : ((OrCE) ce).branches)
			if (match(branch, 0, b, t, (bb, tt) -> match(ces, i + 1, bb, tt, next)))
				return true;
		return false;
	}

	/** The facts of the pattern's template, narrowed by the most selective known single slot. */
	private Set<Fact> candidates(PatternCE p, HashMap<String, Value> b) {
		TIndex ti = index.get(p.template);
		if (ti == null)
			return java.util.Collections.emptySet();
		Set<Fact> best = ti.all;
		for (SlotTest st : p.slots) {
			if (st.multi)
				continue;
			Term first = st.fields.get(0).terms.get(0);
			Value key = first.kind == Term.LIT ? (Value) first.expr : first.kind == Term.VAR ? b.get(first.var) : null;
			if (key == null)
				continue;
			Set<Fact> s = ti.bySlot.get(st.slot).get(key);
			if (s == null)
				return java.util.Collections.emptySet();
			if (s.size() < best.size())
				best = s;
		}
		return best;
	}

	private HashMap<String, Value> matchPattern(PatternCE p, Fact f, HashMap<String, Value> b) throws JessException {
		HashMap<String, Value> nb = new HashMap<String, Value>(b);
		for (SlotTest st : p.slots) {
			Value v = f.values[st.slot];
			if (!st.multi) {
				if (!matchField(st.fields.get(0), v, nb))
					return null;
			} else {
				nb = matchList(st.fields, 0, ((ValueVector) v.val).items, 0, nb);
				if (nb == null)
					return null;
			}
		}
		return nb;
	}

	private HashMap<String, Value> matchList(List<Field> fs, int fi, List<Value> vals, int vi, HashMap<String, Value> b)
			throws JessException {
		if (fi == fs.size())
			return vi == vals.size() ? b : null;
		Field f = fs.get(fi);
		if (!f.multi) {
			if (vi >= vals.size() || !matchField(f, vals.get(vi), b))
				return null;
			return matchList(fs, fi + 1, vals, vi + 1, b);
		}
		for (int end = vi; end <= vals.size(); end++) {
			HashMap<String, Value> nb = new HashMap<String, Value>(b);
			ValueVector part = new ValueVector();
			part.items.addAll(vals.subList(vi, end));
			if (matchField(f, Value.list(part), nb)) {
				HashMap<String, Value> r = matchList(fs, fi + 1, vals, end, nb);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	private boolean matchField(Field f, Value v, HashMap<String, Value> b) throws JessException {
		for (Term term : f.terms) {
			switch (term.kind) {
			case Term.VAR:
				Value old = b.get(term.var);
				if (old == null)
					b.put(term.var, v);
				else if (!old.equals(v))
					return false;
				break;
			case Term.LIT:
				if (!v.equals(term.expr))
					return false;
				break;
			case Term.NOT:
				if (v.equals(term.expr))
					return false;
				break;
			default:
				if (!truthy(eval(term.expr, b)))
					return false;
			}
		}
		return true;
	}

	// ******************************* functions *******************************

	private static boolean truthy(Value v) {
		return !Value.FALSE.equals(v);
	}

	private Value eval(Object expr, Map<String, Value> b) throws JessException {
		if (!(expr instanceof List)) {
			if (!isVar(expr))
				return (Value) expr;
			Value v = b.get(varName(expr));
			if (v == null)
				throw new JessException("Unbound variable " + expr, String.valueOf(expr));
			return v;
		}
		List<?> l = (List<?>) expr;
		String f = symbol(l.get(0));
		List<?> a = l.subList(1, l.size());
		switch (f) {
		case "bind": {
			Value v = eval(a.get(1), b);
			b.put(varName(a.get(0)), v);
			return v;
		}
		case "if": {
			int elseAt = a.size();
			for (int i = 2; i < a.size(); i++)
				if ("else".equals(symbol(a.get(i))))
					elseAt = i;
			boolean cond = truthy(eval(a.get(0), b));
			Value v = Value.FALSE;
			for (Object action : cond ? a.subList(2, elseAt) : a.subList(Math.min(elseAt + 1, a.size()), a.size()))
				v = eval(action, b);
			return v;
		}
		case "assert": {
			Value v = Value.FALSE;
			for (Object spec : a) {
				Fact fact = buildFact((List<?>) spec, b);
				v = assertFact(fact) == fact ? new FactIDValue(fact) : Value.FALSE;
			}
			return v;
		}
		case "retract":
			for (Object o : a) {
				Fact fact = facts.get(factId(eval(o, b)));
				if (fact != null)
					removeFact(fact);
			}
			return Value.TRUE;
		case "modify": {
			Fact fact = facts.get(factId(eval(a.get(0), b)));
			if (fact == null)
				throw new JessException("No such fact to modify", print(expr));
			Map<Integer, Value> change = new HashMap<Integer, Value>();
			for (Object o : a.subList(1, a.size())) {
				List<?> s = (List<?>) o;
				int slot = fact.template.slot(symbol(s.get(0)));
				change.put(slot, slotValue(fact.template.multi[slot], s.subList(1, s.size()), b));
			}
			modifyFact(fact, change);
			return new FactIDValue(fact);
		}
		case "focus":
			for (int i = a.size() - 1; i >= 0; i--) {
				String m = symbol(a.get(i));
				if (!modules.contains(m))
					throw new JessException("No such module " + m, print(expr));
				focus.push(m);
			}
			return Value.TRUE;
		// Facts of every module are listed here; in Jess, (facts) with no argument lists only the
		// current module's facts.
		case "facts":
			for (Fact fact : facts.values())
				System.out.println("f-" + fact.id + "   " + fact);
			System.out.println("For a total of " + facts.size() + " facts in all modules.");
			return Value.TRUE;
		case "printout":
			// The first argument, the router name, is skipped and output always goes to
			// System.out, whereas Jess sends printout to the named router.
			for (Object o : a.subList(1, a.size()))
				System.out.print("crlf".equals(symbol(o)) ? "\n" : eval(o, b).toString());
			System.out.flush();
			return Value.TRUE;
		case "create$":
			return Value.list(flatten(a, b));
		case "member$": {
			Value x = eval(a.get(0), b);
			List<Value> items = eval(a.get(1), b).listValue(null).items;
			int at = items.indexOf(x);
			return at < 0 ? Value.FALSE : Value.of(at + 1);
		}
		case "length$":
			return Value.of(eval(a.get(0), b).listValue(null).size());
		case "complement$": {
			List<Value> first = eval(a.get(0), b).listValue(null).items;
			ValueVector rest = new ValueVector();
			for (Value v : eval(a.get(1), b).listValue(null).items)
				if (!first.contains(v))
					rest.add(v);
			return Value.list(rest);
		}
		case "count-query-results": {
			List<Value> args = new ArrayList<Value>();
			for (Object o : a.subList(1, a.size()))
				args.add(eval(o, b));
			return Value.of(query(symbol(a.get(0)), args).size());
		}
		case "and":
			for (Object o : a)
				if (!truthy(eval(o, b)))
					return Value.FALSE;
			return Value.TRUE;
		case "or":
			for (Object o : a)
				if (truthy(eval(o, b)))
					return Value.TRUE;
			return Value.FALSE;
		case "not":
			return truthy(eval(a.get(0), b)) ? Value.FALSE : Value.TRUE;
		case "eq":
		case "neq": {
			Value first = eval(a.get(0), b);
			boolean eq = true, neq = true;
			for (Object o : a.subList(1, a.size())) {
				boolean same = first.equals(eval(o, b));
				eq &= same;
				neq &= !same;
			}
			return (f.equals("eq") ? eq : neq) ? Value.TRUE : Value.FALSE;
		}
		case "=":
		case "<>":
		case "<":
		case ">":
		case "<=":
		case ">=":
			return compare(f, a, b);
		case "+":
		case "-":
		case "*":
		case "/":
			return arithmetic(f, a, b);
		case "run":
			return Value.of(run());
		case "reset":
			reset();
			return Value.TRUE;
		default:
			// Only the functions listed in this switch exist here; anything else, including Jess
			// built-ins such as str-cat, fails with Undefined function.
			throw new JessException("Undefined function " + f, print(expr));
		}
	}

	private static int factId(Value v) throws JessException {
		return v instanceof FactIDValue ? (Integer) v.val : v.intValue();
	}

	private ValueVector flatten(List<?> exprs, Map<String, Value> b) throws JessException {
		ValueVector vv = new ValueVector();
		for (Object o : exprs) {
			Value v = eval(o, b);
			if (v.type == Value.LIST)
				vv.items.addAll(((ValueVector) v.val).items);
			else
				vv.add(v);
		}
		return vv;
	}

	private Value compare(String op, List<?> a, Map<String, Value> b) throws JessException {
		double prev = eval(a.get(0), b).number();
		for (Object o : a.subList(1, a.size())) {
			double x = eval(o, b).number();
			boolean ok = op.equals("=") ? prev == x : op.equals("<>") ? prev != x : op.equals("<") ? prev < x
					: op.equals(">") ? prev > x : op.equals("<=") ? prev <= x : prev >= x;
			if (!ok)
				return Value.FALSE;
			prev = x;
		}
		return Value.TRUE;
	}

	private Value arithmetic(String op, List<?> a, Map<String, Value> b) throws JessException {
		Value first = eval(a.get(0), b);
		boolean ints = first.type == Value.INTEGER;
		double r = first.number();
		if (a.size() == 1 && op.equals("-"))
			r = -r;
		for (Object o : a.subList(1, a.size())) {
			Value v = eval(o, b);
			ints &= v.type == Value.INTEGER;
			double x = v.number();
			r = op.equals("+") ? r + x : op.equals("-") ? r - x : op.equals("*") ? r * x : r / x;
		}
		return ints && r == Math.rint(r) && !op.equals("/") ? Value.of((int) r) : new Value(Value.FLOAT, r);
	}

	private Fact buildFact(List<?> spec, Map<String, Value> b) throws JessException {
		Template t = template(symbol(spec.get(0)));
		Value[] values = new Value[t.slots.length];
		for (int i = 0; i < values.length; i++)
			values[i] = defaultValue(t, i);
		for (Object o : spec.subList(1, spec.size())) {
			List<?> s = (List<?>) o;
			int slot = t.slot(symbol(s.get(0)));
			values[slot] = slotValue(t.multi[slot], s.subList(1, s.size()), b);
		}
		return new Fact(t, values);
	}

	private Value slotValue(boolean multi, List<?> exprs, Map<String, Value> b) throws JessException {
		if (multi)
			return Value.list(flatten(exprs, b));
		if (exprs.size() != 1)
			throw new JessException("A single slot takes one value", print(exprs));
		return eval(exprs.get(0), b);
	}

	// ******************************* rule structure *******************************

	private static class Rule implements Serializable {
		private static final long serialVersionUID = 1L;
		final String name, module;
		final Set<String> templates = new HashSet<String>();
		final List<String> params = new ArrayList<String>();
		List<CE> lhs;
		List<Object> rhs = new ArrayList<Object>();
		transient List<Activation> acts;
		transient long seen;

		Rule(String name, String module) {
			this.name = name;
			this.module = module;
		}

		@Override
		public String toString() {
			return "Defrule " + name;
		}
	}

	private static class Activation {
		final Rule rule;
		final HashMap<String, Value> bindings;
		final String key;
		final long recency;

		Activation(Rule rule, HashMap<String, Value> bindings, List<Fact> facts) {
			this.rule = rule;
			this.bindings = bindings;
			StringBuilder sb = new StringBuilder(rule.name);
			long r = 0;
			for (Fact f : facts) {
				sb.append(' ').append(f.id).append('.').append(f.stamp);
				r = Math.max(r, f.stamp);
			}
			key = sb.toString();
			recency = r;
		}
	}

	private abstract static class CE implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	private static class PatternCE extends CE {
		private static final long serialVersionUID = 1L;
		final String template, bind;
		final List<SlotTest> slots = new ArrayList<SlotTest>();

		PatternCE(String template, String bind) {
			this.template = template;
			this.bind = bind;
		}
	}

	private static class NotCE extends CE {
		private static final long serialVersionUID = 1L;
		final List<CE> body;

		NotCE(List<CE> body) {
			this.body = body;
		}
	}

	private static class OrCE extends CE {
		private static final long serialVersionUID = 1L;
		final List<List<CE>> branches = new ArrayList<List<CE>>();
	}

	private static class TestCE extends CE {
		private static final long serialVersionUID = 1L;
		final Object expr;

		TestCE(Object expr) {
			this.expr = expr;
		}
	}

	private static class SlotTest implements Serializable {
		private static final long serialVersionUID = 1L;
		final int slot;
		final boolean multi;
		final List<Field> fields = new ArrayList<Field>();

		SlotTest(int slot, boolean multi) {
			this.slot = slot;
			this.multi = multi;
		}
	}

	private static class Field implements Serializable {
		private static final long serialVersionUID = 1L;
		final List<Term> terms = new ArrayList<Term>();
		boolean multi;
	}

	private static class Term implements Serializable {
		private static final long serialVersionUID = 1L;
		static final int VAR = 0, LIT = 1, NOT = 2, PRED = 3;
		final int kind;
		final String var;
		final Object expr;

		Term(int kind, String var, Object expr) {
			this.kind = kind;
			this.var = var;
			this.expr = expr;
		}
	}
}
