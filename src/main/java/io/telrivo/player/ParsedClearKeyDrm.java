/*
 * Holds a key list, optional raw JWK bytes and an optional license URL, and compares instances by
 * content.
 */
package io.telrivo.player;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ParsedClearKeyDrm {

    public final Object keys;

    public final byte[] jwk;

    public final String licenseUrl;

    public ParsedClearKeyDrm(List keys, byte[] jwk, String licenseUrl) {
        this.keys = keys;
        this.jwk = jwk;
        this.licenseUrl = licenseUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ParsedClearKeyDrm) {
            ParsedClearKeyDrm other = (ParsedClearKeyDrm) o;
            return
                    this.keys.equals(other.keys)
                    && Arrays.equals(this.jwk, other.jwk)
                    && Intrinsics.areEqual(this.licenseUrl, other.licenseUrl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = keys.hashCode();
        // Uses the same fields and content rules as equals, so equal objects hash equally; a null
        // jwk or URL contributes 0.
        result = (result * 31) + (jwk != null ? Arrays.hashCode(jwk) : 0);
        result = (result * 31) + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the key count and two presence flags, never the key bytes or the URL.
        return "ParsedClearKeyDrm(keys=" + ((List) keys).size()
                + ", hasJwk=" + (jwk != null)
                + ", hasLicenseUrl="+ (licenseUrl != null)
                + ")";
    }
}
