// Stand-in of the host kernel: the checked exception its calls throw.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
