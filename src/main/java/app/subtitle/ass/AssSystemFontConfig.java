/*
 * Immutable value describing the system fonts for libass: a default font path, a font config list
 * and the number of fonts discovered. AssSession.initContext passes the path and list to the
 * native create call, treating an empty list as null, and logs the count.
 */
package app.subtitle.ass;

import java.util.Objects;

public final class AssSystemFontConfig {

    public final String primaryFontPath;
    public final String fontConfigList;
    public final int discoveredCount;

    /**
     * The count comes first in the constructor but is stored in discoveredCount, which equals,
     * hashCode and toString handle last.
     */
    public AssSystemFontConfig(int discoveredFontCount, String defaultFontPath, String fontConfigList) {
        this.primaryFontPath = defaultFontPath;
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

        if (!Objects.equals(this.primaryFontPath, that.primaryFontPath)) {
            return false;
        }

        if (!Objects.equals(this.fontConfigList, that.fontConfigList)) {
            return false;
        }

        return this.discoveredCount == that.discoveredCount;
    }

    @Override
    public final int hashCode() {
        String defaultFontPath = this.primaryFontPath;
        int result = ((defaultFontPath == null ? 0 : defaultFontPath.hashCode()) * 31 + this.fontConfigList.hashCode()) * 31;
        return Integer.hashCode(this.discoveredCount) + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("AssSystemFontConfig(defaultFontPath=").append(this.primaryFontPath).append(", fontConfigList=").append(this.fontConfigList).append(", discoveredCount=")
                .append(this.discoveredCount).append(")").toString();
    }
}
