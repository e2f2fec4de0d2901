// Stand-in of the host kernel: two values kept together.
package matrix.util;

public final class Pair<A, B> {
	private final A first;
	private final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> make(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
