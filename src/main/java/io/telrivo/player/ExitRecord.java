/*
 * Value object for one process-exit entry: time, reason, status, importance, two memory figures in
 * kB, a description and a trace stream. All fields are final and set once by the constructor.
 * toString, equals and hashCode each cover all eight fields.
 */
package io.telrivo.player;

public final class ExitRecord {
    public final int importance;
    public final long pssKb;
    public final kotlin.jvm.functions.Function0 traceStream;
    public final int reason;
    public final long rssKb;
    public final String description;
    public final long timestampMs;
    public final int status;

    public ExitRecord(long timestampMs, int reason, int status, int importance, long pssKb, long rssKb, String description, kotlin.jvm.functions.Function0 traceStream) {
        this.timestampMs = timestampMs;
        this.reason = reason;
        this.status = status;
        this.importance = importance;
        this.pssKb = pssKb;
        this.rssKb = rssKb;
        this.description = description;
        this.traceStream = traceStream;
    }

    @Override
    public final String toString() {
        // Prints the fields in constructor order, labels traceStream as openTraceStream, and
        // prints a null field as null.
        StringBuilder sb = new StringBuilder();
        sb.append("ExitRecord(timestampMs=");
        sb.append(this.timestampMs);
        sb.append(", reason=");
        sb.append(this.reason);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", importance=");
        sb.append(this.importance);
        sb.append(", pssKb=");
        sb.append(this.pssKb);
        sb.append(", rssKb=");
        sb.append(this.rssKb);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(", openTraceStream=");
        sb.append(this.traceStream);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExitRecord)) {
            return false;
        }
        ExitRecord el = (ExitRecord) other;
        // The primitive fields are compared before the two object fields, and every one of the
        // eight must match.
        if (this.timestampMs != el.timestampMs) {
            return false;
        }
        if (this.reason != el.reason) {
            return false;
        }
        if (this.status != el.status) {
            return false;
        }
        if (this.importance != el.importance) {
            return false;
        }
        if (this.pssKb != el.pssKb) {
            return false;
        }
        if (this.rssKb != el.rssKb) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.description, el.description)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.traceStream, el.traceStream);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in constructor order as result = result * 31 + fieldHash, where a null
        // description or traceStream contributes 0.
        int result = Long.hashCode(this.timestampMs) * 31;
        int tmp = (((result + Integer.hashCode(this.reason)) * 31 + Integer.hashCode(this.status)) * 31 + Integer.hashCode(this.importance)) * 31;
        int result2 = tmp + Long.hashCode(this.pssKb);
        int result3 = ((result2 * 31) + Long.hashCode(this.rssKb)) * 31;
        String str = this.description;
        int tmp2 = (result3 + (str != null ? str.hashCode() : 0)) * 31;
        kotlin.jvm.functions.Function0 opener = this.traceStream;
        return tmp2 + (opener != null ? opener.hashCode() : 0);
    }
}
