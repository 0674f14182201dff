/*
 * Comparator whose order, fixed at construction, picks the element type and key, and each case
 * passes its two keys to ComparisonsKt.compareValues.
 */
package io.telrivo.player;

import java.io.File;
import java.util.Comparator;

public final class SortOrderComparator implements Comparator {
    public final int order;

    public SortOrderComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result;
        // 0 compares startTimeUs of CuesWithTiming values, and 1 sorts ExitRecords by ascending timestampMs. 2
        // swaps the arguments for descending order, and any other value compares File names.
        // Elements must match the expected type or the casts throw.
        switch(this.order) {
            case 0:
                result = kotlin.comparisons.ComparisonsKt.compareValues(((androidx.media3.extractor.text.CuesWithTiming) first).startTimeUs,((androidx.media3.extractor.text.CuesWithTiming) second).startTimeUs);
                break;
            case 1:
                result = kotlin.comparisons.ComparisonsKt.compareValues(((ExitRecord) first).timestampMs,((ExitRecord) second).timestampMs);
                break;
            case 2:
                result = kotlin.comparisons.ComparisonsKt.compareValues(((ExitRecord) second).timestampMs,((ExitRecord) first).timestampMs);
                break;
            case 3:
                result = kotlin.comparisons.ComparisonsKt.compareValues(((File) first).getName(),((File) second).getName());
                break;
            default:
                result = kotlin.comparisons.ComparisonsKt.compareValues(((File) first).getName(),((File) second).getName());
        }
        return result;
    }
}
