/*
 * Search helpers over StringBuffer and String that build no substrings; replaceAll uses indexOf to
 * find each match in place.
 */
package unnamed;

public class StringUtil {
    private StringUtil() {}

    /**
     * Searching resumes after the inserted text, so a repl that contains old is not matched again.
     * With buf "aXa", old "a" and repl "aa" the result is "aaXaa". An empty old leaves buf
     * unchanged.
     */
    public static void replaceAll(StringBuffer buf, String old, String repl) {
        int oldLen = old.length();
        if (oldLen == 0) {
            return;
        }
        int replLen = repl.length();
        int idx = indexOf(buf, old, 0);
        while (idx != -1) {
            buf.delete(idx, idx + oldLen);
            buf.insert(idx, repl);
            idx = indexOf(buf, old, idx + replLen);
        }
    }

    /**
     * Follows the rules of String.indexOf: an offset at or past the end returns the length for an
     * empty target and -1 otherwise, and a negative offset counts as 0. Each candidate is found by
     * scanning for the first character, and then the remaining characters are compared.
     */
    public static int indexOf(StringBuffer buf, String str, int offset) {
        int sourceCount = buf.length();
        int targetCount = str.length();
        if (offset >= sourceCount) {
            return (targetCount == 0) ? sourceCount : ((int) (-1));
        }
        if (offset < 0) {
            offset = 0;
        }
        if (targetCount == 0) {
            return offset;
        }
        char first = str.charAt(0);
        int max = sourceCount - targetCount;
        for (int i = offset; i <= max; ++i) {
            if (buf.charAt(i) != first) {
                while (++i <= max && buf.charAt(i) != first);
            }
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                for (int k = 1; j < end && buf.charAt(j) == str.charAt(k); j++, k++);
                if (j == end) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Searches backwards from end down to start
    public static int lastIndexOf(String str, char c, int start, int end) {
        int ret = -1;
        for (int i = end; i >= start; --i) {
            if (str.charAt(i) == c) {
                ret = i;
                break;
            }
        }
        return ret;
    }
}
