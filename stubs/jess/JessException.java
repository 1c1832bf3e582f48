/*
 * Replacement for the rule engine's JessException, written for this project: an error in rule
 * text or in its evaluation, with the offending text.
 */
package jess;

public class JessException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String programText;
	private int lineNumber = -1;

	public JessException(String message, String programText) {
		super(message);
		this.programText = programText;
	}

	JessException atLine(int line) {
		if (lineNumber < 0)
			lineNumber = line;
		return this;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getProgramText() {
		return programText;
	}
}
