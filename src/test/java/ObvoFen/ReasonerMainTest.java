/*
 * Starts the whole program through ReasonerMain.main on a daemon thread. System.out is copied to a
 * buffer and System.in is replaced by a console that never types. The test waits up to four
 * minutes for the console prompt that follows the scripted events. It then checks that the
 * reasoner window is showing and counts the event manager's messages by prefix.
 */
package ObvoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The program as it starts: window, event manager, the domain and the sixty events. */
public class ReasonerMainTest extends JmsPeer {
	@Test
	public void startRunsSixtyEventsThenWaitsForTheConsole() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		InputStream in = System.in;
		// Copies each byte to the real output and to the buffer, so the run stays visible while
		// the test searches the buffer.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		System.setIn(new Gui.Console());
		try {
			Thread main = new Thread(() -> ReasonerMain.main(new String[0]));
			main.setDaemon(true);
			main.start();
			Gui.waitFor(() -> printed.toString().contains("Send an event manually (simulated event)? (press Enter)"), 240000);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		assertTrue(printed.toString().contains("Send an event manually (simulated event)? (press Enter)"));
		boolean shown = false;
		for (Frame f : Frame.getFrames())
			shown |= f instanceof UIFrame && f.isShowing() && f.getTitle().endsWith("The Rule-based Event Calculus Reasoner");
		assertTrue(shown);
		// 3 sensor queries plus 40 ResetAlert, 20 SetActiveAlert and 20 caregiver notifications
		// make the 83 messages waited for.
		Gui.waitFor(() -> sent.size() >= 83, 5000);
		assertEquals(3, count("QueryState(DoorSensors:DoorClosed("));
		assertEquals(40, count("Happens(ResetAlert(NoActivity,all,1),"));
		assertEquals(20, count("Happens(SetActiveAlert(NoActivity,"));
		assertEquals(20, count("Happens(Do_NotifyCaregiver(NoActivity),"));
		assertTrue(sent.contains("Happens(SetActiveAlert(NoActivity,135480,135580),173)."));
	}

	int count(String prefix) {
		int n = 0;
		for (String s : sent)
			if (s.startsWith(prefix))
				n++;
		return n;
	}
}
