// Stand-in of the host kernel: the two MQL commands the trigger program sends, answered from the Context.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {
	private static final String GET_ENV = "get env ";

	public static String exec(Context context, String command) throws MatrixException {
		if (command.startsWith(GET_ENV)) {
			return context.getEnv(command.substring(GET_ENV.length()));
		}
		if (command.equals("print transaction report")) {
			return context.getReport();
		}
		throw new MatrixException("unknown MQL command: " + command);
	}
}
