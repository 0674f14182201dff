/*
 * Immutable value that pairs a codec name with two capability flags and a limit on concurrent
 * instances. Equality, hashing and the text form all use these four fields, so two descriptors
 * with the same name but different instance limits are unequal.
 */
package io.telrivo.player;

public final class VideoCodecDescriptor {

	public final String name;
	public final boolean softwareOnly;
	public final boolean hardwareAccelerated;
	public final int maxSupportedInstances;

	/**
	 * The name must be non-null; the check throws before any field is assigned.
	 */
	public VideoCodecDescriptor(String name, boolean softwareOnly, boolean hardwareAccelerated, int maxSupportedInstances) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");

		this.name = name;
		this.softwareOnly = softwareOnly;
		this.hardwareAccelerated = hardwareAccelerated;
		this.maxSupportedInstances = maxSupportedInstances;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VideoCodecDescriptor)) {
			return false;
		}
		VideoCodecDescriptor other = (VideoCodecDescriptor) o;
		if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, other.name)) {
			return false;
		}
		if (this.softwareOnly != other.softwareOnly) {
			return false;
		}
		if (this.hardwareAccelerated != other.hardwareAccelerated) {
			return false;
		}
		if (this.maxSupportedInstances != other.maxSupportedInstances) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Folds the fields in declaration order with the usual multiply-by-31 scheme, so
		// descriptors that equals treats as equal always hash alike.
		int result = this.name.hashCode();
		result = result * 31 + Boolean.hashCode(this.softwareOnly);
		result = result * 31 + Boolean.hashCode(this.hardwareAccelerated);
		result = result * 31 + Integer.hashCode(this.maxSupportedInstances);
		return result;
	}

	@Override
	public final String toString() {
		// Produces, for example, VideoCodecDescriptor(name=avc, softwareOnly=false,
		// hardwareAccelerated=true, maxSupportedInstances=2).
		return "VideoCodecDescriptor(name=" + this.name + ", softwareOnly=" + this.softwareOnly
				+ ", hardwareAccelerated=" + this.hardwareAccelerated + ", maxSupportedInstances="
				+ this.maxSupportedInstances + ")";
	}
}
