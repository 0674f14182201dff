/* Stand-in for Media3 DeviceInfo (called members only). */
package androidx.media3.common;

public final class DeviceInfo {
}
