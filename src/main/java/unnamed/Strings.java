/*
 * String building helper: concat starts a StringBuilder with the given parts appended in order
 * (null parts print as "null"), so callers can keep appending or call toString().
 */
package unnamed;

public final class Strings {
    private Strings() {}

    public static StringBuilder concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
