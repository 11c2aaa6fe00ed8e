/*
 * Treats null, the text "null" or whitespace-only strings as empty.
 */
package selrario;

public class Util {
	public static boolean isEmpty(String s) {
		return s == null || "null".equals(s) || "".equals(s.trim());
	}
}
