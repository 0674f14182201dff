/*
 * Immutable pair of a level and a line of text, with value equality over both fields.
 */
package io.telrivo.player;

public final class DiagLine {
    public final String level;
    public final String line;

    public DiagLine(String level, String line) {
        super();
        this.level = level;
        this.line = line;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagLine)) {
            return false;
        }
        DiagLine other2 = (DiagLine) other;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.level, other2.level) && kotlin.jvm.internal.Intrinsics.areEqual(this.line, other2.line);
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the level hash plus the line hash; both fields are dereferenced, so
        // neither may be null.
        return this.line.hashCode() + (this.level.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "DiagLine(level=" + this.level + ", line=" + this.line + ")";
    }
}
