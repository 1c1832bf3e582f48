package ObvoFen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Drives UIFrame as a user would: presses its buttons and menu items and answers its dialogs. */
final class Gui {
	/** Dialog answers in the order the dialogs will open, taken by one thread. */
	private static final BlockingQueue<Runnable> answers = new LinkedBlockingQueue<Runnable>();
	private static final java.util.Set<Window> answered = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Window, Boolean>());
	static {
		Thread t = new Thread(() -> {
			while (true)
				try {
					answers.take().run();
				} catch (InterruptedException e) {
					return;
				}
		});
		t.setDaemon(true);
		t.start();
	}
	final EngineManager manager = new EngineManager();
	final UIFrame ui = new UIFrame(manager, manager.getRootEngine());

	Gui() {
		answers.clear();
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (type.isInstance(child) && p.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, p);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses the button or menu item (a menu path such as "File", "Exit") with that text. */
	void press(String... path) throws Exception {
		pressIn(path.length > 1 ? ui.getJMenuBar() : ui.getContentPane(), path);
	}

	/** Presses a button of one tab (0 EC Axioms, 1 Jess Rules, 2 Output). */
	void pressInTab(int tab, String text) throws Exception {
		pressIn((Container) find(ui.getContentPane(), JTabbedPane.class, x -> true).getComponentAt(tab), text);
	}

	private static void pressIn(Container c, String... path) throws Exception {
		AbstractButton b = null;
		for (String text : path) {
			b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
			c = b;
		}
		AbstractButton target = b;
		onEdt(target::doClick);
	}

	/** Types a key into the EC editor, which enables Parse Domain as typing does. */
	void typeIntoEditor() throws Exception {
		JTextArea area = ecText();
		KeyEvent typed = new KeyEvent(area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' ');
		onEdt(() -> area.getKeyListeners()[0].keyTyped(typed));
	}

	boolean enabled(String text) {
		return find(ui.getContentPane(), AbstractButton.class, x -> text.equals(x.getText())).isEnabled();
	}

	JTextArea ecText() {
		JTabbedPane tabs = find(ui.getContentPane(), JTabbedPane.class, x -> true);
		return find((Container) tabs.getComponentAt(0), JTextArea.class, x -> true);
	}

	String output(String model) {
		return manager.poolOfOutputs.get(model).toString();
	}

	/** Writes an EC text into the editor and parses it, answering the DECKT prompt. */
	void parse(String axioms, int answer) throws Exception {
		ecText().setText(axioms);
		typeIntoEditor();
		answerPane(answer, null);
		press("Parse Domain");
	}

	/** The output with the lines of each timepoint sorted, since their order is not fixed. */
	static String sorted(String output) {
		StringBuilder sb = new StringBuilder();
		for (String block : output.split("(?=---- )")) {
			String[] lines = block.split("\n");
			java.util.Arrays.sort(lines, 1, lines.length);
			sb.append(String.join("\n", lines)).append("\n");
		}
		return sb.toString();
	}

	void run(int timepoints) {
		ui.ProgressXTimepoints(timepoints);
	}

	/** Waits for the next dialog, lets the action answer it on the event thread, gives its title. */
	static AtomicReference<String> answer(Consumer<JDialog> action) {
		AtomicReference<String> title = new AtomicReference<String>();
		answers.add(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && answered.add(w)) {
						title.set(((JDialog) w).getTitle());
						try {
							onEdt(() -> action.accept((JDialog) w));
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		return title;
	}

	/** Answers an option pane with a value (YES_OPTION, NO_OPTION, ...) and, for an input, a text. */
	static AtomicReference<String> answerPane(Object value, String input) {
		return answer(d -> {
			JOptionPane pane = find(d.getContentPane(), JOptionPane.class, x -> true);
			if (input != null)
				pane.setInputValue(input);
			pane.setValue(value);
		});
	}

	static AtomicReference<String> answerFile(File f) {
		return answer(d -> {
			JFileChooser chooser = find(d.getContentPane(), JFileChooser.class, x -> true);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	/** Stands for the console: System.in reads what the test types, and blocks until then. */
	static final class Console extends InputStream {
		private final BlockingQueue<Integer> typed = new LinkedBlockingQueue<Integer>();

		void type(String line) {
			for (byte b : (line + "\n").getBytes())
				typed.add((int) b);
		}

		@Override
		public int read() {
			try {
				return typed.take();
			} catch (InterruptedException e) {
				return -1;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0)
				return 0;
			b[off] = (byte) read();
			int n = 1;
			while (n < len && !typed.isEmpty())
				b[off + n++] = (byte) (int) typed.poll();
			return n;
		}
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(100);
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static File write(File f, String text) throws Exception {
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

}
