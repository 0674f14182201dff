/*
 * Value holder pairing a content length with an optional exception, equal and hashed by both
 * fields.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

public final class ProbeLengthResult {

    public final long contentLength;
    public final Exception error;

    public ProbeLengthResult(long contentLength, Exception type) {
        super();
        this.contentLength = contentLength;
        this.error = type;
    }

    @Override
    public final boolean equals(Object object) {
        boolean z = true;
        if (this == object) {
            return true;
        }
        if (!(object instanceof ProbeLengthResult)) {
            return false;
        }
        if (contentLength != ((ProbeLengthResult)object).contentLength) {
            return false;
        }
        // areEqual is null-safe, so two results with equal lengths and null errors are equal.
        if (!Intrinsics.areEqual(error, ((ProbeLengthResult)object).error)) {
            return false;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode(length) * 31 plus the error's hash, or 0 when null; length 5 with no error
        // gives 155.
        int hashCode = Long.hashCode(this.contentLength) * 31;
        Object error = this.error;
        return hashCode + (error == null ? 0 : error.hashCode());
    }

    @Override
    public final String toString() {
        return "ProbeLengthResult(contentLength=" + contentLength + ", error=" + error + ")";
    }
}
