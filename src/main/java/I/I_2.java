package I;

/**
 * Stand-in for the class that hides this code's strings (log tags, bundle keys, the tag table,
 * names handed to Android). It decodes nothing: each offset gets a placeholder of its own, so
 * distinct offsets give distinct strings and none stands for what the original text says.
 */
public final class I_2 {
	public static String I(int offset) {
		return "I_2." + offset;
	}
}
