/*
 * Immutable value describing the system fonts for libass: a default font path, a font config list
 * and the number of fonts discovered. AssSession.initContext passes the path and list to the
 * native create call, treating an empty list as null, and logs the count.
 */
package app.subtitle.ass;

import java.util.Objects;
import unnamed.Strings;

public final class AssSystemFontConfig {

    public final String defaultFontPath;
    public final String fontConfigList;
    public final int discoveredCount;

    /**
     * The count comes first in the constructor but is stored in discoveredCount, which equals,
     * hashCode and toString handle last.
     */
    public AssSystemFontConfig(int discoveredFontCount, String defaultFontPath, String fontConfigList) {
        this.defaultFontPath = defaultFontPath;
        this.fontConfigList = fontConfigList;
        this.discoveredCount = discoveredFontCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AssSystemFontConfig)) {
            return false;
        }

        AssSystemFontConfig that = (AssSystemFontConfig) other;

        if (!Objects.equals(this.defaultFontPath, that.defaultFontPath)) {
            return false;
        }

        if (!Objects.equals(this.fontConfigList, that.fontConfigList)) {
            return false;
        }

        return this.discoveredCount == that.discoveredCount;
    }

    @Override
    public final int hashCode() {
        String defaultFontPath = this.defaultFontPath;
        int result = Strings.hashAppend((defaultFontPath == null ? 0 : defaultFontPath.hashCode()) * 31, 31, this.fontConfigList);
        return Integer.hashCode(this.discoveredCount) + result;
    }

    @Override
    public final String toString() {
        return Strings.startBuilder("AssSystemFontConfig(defaultFontPath=", this.defaultFontPath, ", fontConfigList=", this.fontConfigList, ", discoveredCount=")
                .append(this.discoveredCount).append(")").toString();
    }
}
