/*
 * Orders objects by PrimaryComparator first. Only on a tie does it compare the c fields of l2.a_2,
 * with the two arguments passed to a.a_2.m in reverse order. Ties therefore require both objects
 * to be l2.a_2.
 */
package io.telrivo.player;

import java.util.Comparator;

public final class FallbackComparator implements Comparator<Object> {
    public final PrimaryComparator primary;

    public FallbackComparator(PrimaryComparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object one, Object two) {
        int res = this.primary.compare(one, two);
        if (res != 0) {
            return res;
        }

        // Fallback: descending order of c
        return a.a_2.m(
                ((l2.a_2) two).c,
                ((l2.a_2) one).c
        );
    }
}
