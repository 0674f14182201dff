/*
 * Immutable DRM settings (scheme, licenseKey and manifestType, each possibly null), with a check
 * for a ClearKey setup and field-by-field equals and hashCode.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

public final class DrmConfig {
    public final String scheme;
    public final String licenseKey;
    public final String manifestType;

    public DrmConfig(String scheme, String licenseKey, String manifestType) {
        this.scheme = scheme;
        this.licenseKey = licenseKey;
        this.manifestType = manifestType;
    }

    public final boolean isClearKeyConfigured() {
        boolean z = false;
        if (scheme == null) {
            return false;
        }
        // A non-null scheme counts only if its z5.l.D result equals "clearkey" ignoring case and
        // licenseKey is non-null with z5.l.n returning false for it.
        String trimmed = z5.l.D(scheme).toString();
        if (trimmed != null && trimmed.equalsIgnoreCase("clearkey")) {
            String str = licenseKey;
            if (str != null && !z5.l.n(str)) {
                z = true;
            }
        }
        return z;
    }

    public final String toString() {
        String str = licenseKey;
        // Prints only whether a key is present and never licenseKey itself, so the key value stays
        // out of the string.
        boolean hasKey = !(str == null || z5.l.n(str));
        StringBuilder sb = new StringBuilder();
        sb.append("ExoStreamDrm(scheme=");
        sb.append(scheme);
        sb.append(", manifestType=");
        sb.append(manifestType);
        sb.append(", hasKey=");
        sb.append(hasKey);
        sb.append(")");
        return sb.toString();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DrmConfig)) {
            return false;
        }
        DrmConfig other = (DrmConfig) obj;
        if (!Intrinsics.areEqual(scheme, other.scheme)) {
            return false;
        }
        if (!Intrinsics.areEqual(licenseKey, other.licenseKey)) {
            return false;
        }
        return Intrinsics.areEqual(manifestType, other.manifestType);
    }

    public final int hashCode() {
        // Each field folds in with the 31 multiplier and null counts as 0, so three null fields
        // hash to 0.
        int result = (scheme == null ? 0 : scheme.hashCode()) * 31;
        int i = 0;
        int i2 = (result + (licenseKey == null ? 0 : licenseKey.hashCode())) * 31;
        if (manifestType != null) {
            i = manifestType.hashCode();
        }
        return i2 + i;
    }
}
