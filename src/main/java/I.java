/**
 * Reports error messages; the caller then throws.
 */
public final class I {

	/**
	 * The shared reporter
	 */
	public static final I I_2 = new I();

	/**
	 * Prints the message.
	 */
	public final void Z(String message) {
		// Output goes to standard output, not standard error, with no stack trace attached.
		System.out.println(message);
	}

}
