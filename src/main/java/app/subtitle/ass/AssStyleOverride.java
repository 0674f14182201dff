/*
 * Immutable value holding subtitle style overrides: a customised flag, a font scale, and nullable
 * colour, bold, outline and background values. DEFAULT is the uncustomised instance with scale
 * 1.0, and AssSession starts its styleOverride field from it. equals and hashCode cover all six
 * fields, so two instances built from the same values compare equal and hash alike.
 */
package app.subtitle.ass;

import java.util.Objects;

public final class AssStyleOverride {

    public static final AssStyleOverride DEFAULT = new AssStyleOverride(false, 1.0, null, null, null, null);

    public final boolean customised;
    public final double fontScale;
    public final Integer colorArgb;
    public final Boolean bold;
    public final Integer outlineArgb;
    public final Integer backgroundArgb;

    public AssStyleOverride(boolean customised, double fontScale, Integer colorArgb, Boolean bold, Integer outlineArgb, Integer backgroundArgb) {
        this.customised = customised;
        this.fontScale = fontScale;
        this.colorArgb = colorArgb;
        this.bold = bold;
        this.outlineArgb = outlineArgb;
        this.backgroundArgb = backgroundArgb;
    }

    /**
     * fontScale is compared with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ,
     * which agrees with the Double.hashCode used below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AssStyleOverride)) {
            return false;
        } else {
            AssStyleOverride that = (AssStyleOverride) other;
            if (this.customised != that.customised) {
                return false;
            } else if (Double.compare(this.fontScale, that.fontScale) != 0) {
                return false;
            } else if (!Objects.equals(this.colorArgb, that.colorArgb)) {
                return false;
            } else if (!Objects.equals(this.bold, that.bold)) {
                return false;
            } else if (!Objects.equals(this.outlineArgb, that.outlineArgb)) {
                return false;
            } else {
                return Objects.equals(this.backgroundArgb, that.backgroundArgb);
            }
        }
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31, and a null boxed value
        // contributes 0, matching the Objects.equals checks in equals.
        int result = Boolean.hashCode(this.customised) * 31;
        result = (Double.hashCode(this.fontScale) + result) * 31;
        Integer colorArgb = this.colorArgb;
        result = (result + (colorArgb == null ? 0 : colorArgb.hashCode())) * 31;
        Boolean bold = this.bold;
        result = (result + (bold == null ? 0 : bold.hashCode())) * 31;
        Integer outlineArgb = this.outlineArgb;
        result = (result + (outlineArgb == null ? 0 : outlineArgb.hashCode())) * 31;
        Integer backgroundArgb = this.backgroundArgb;
        return result + (backgroundArgb != null ? backgroundArgb.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "AssStyleOverride(customised=" + this.customised + ", fontScale=" + this.fontScale + ", colorArgb=" + this.colorArgb + ", bold=" + this.bold + ", outlineArgb=" + this.outlineArgb + ", backgroundArgb=" + this.backgroundArgb + ")";
    }
}
