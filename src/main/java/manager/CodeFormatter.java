/*
 * Formats a card number by inserting a space after every fourth character.
 */
package manager;

/**
 * Formats a member card number for display.
 */
public class CodeFormatter {

	private static CodeFormatter instance;

	public static synchronized CodeFormatter getInstance() {
		if (instance == null) {
			instance = new CodeFormatter();
		}
		return instance;
	}

	/** Groups of four digits: 1234567890 gives "1234 5678 90". */
	public String format(String code) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			// A space goes before each index that is a multiple of four except 0, so "12345678"
			// gives "1234 5678" with no trailing space.
			if (i > 0 && i % 4 == 0) {
				out.append(' ');
			}
			out.append(code.charAt(i));
		}
		return out.toString();
	}
}
