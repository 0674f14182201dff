/* Stand-in for Media3 MediaCodecUtil (called members only): decoder queries and their failure type. */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
    private MediaCodecUtil() {
    }

    /**
     * Lists the platform decoders for mimeType, keeping only those with secure or tunneled playback
     * when asked for. A failure of the platform codec list is reported as DecoderQueryException.
     */
    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> decoderInfos = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (codecInfo.isEncoder()) {
                    continue;
                }
                for (String type : codecInfo.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    android.media.MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                    if (secure && !capabilities.isFeatureSupported(
                            android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                        continue;
                    }
                    if (tunneling && !capabilities.isFeatureSupported(
                            android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                        continue;
                    }
                    boolean hardware = Build.VERSION.SDK_INT >= 29 && codecInfo.isHardwareAccelerated();
                    boolean softwareOnly = Build.VERSION.SDK_INT >= 29 && codecInfo.isSoftwareOnly();
                    decoderInfos.add(new MediaCodecInfo(codecInfo.getName(), mimeType, capabilities, hardware,
                            softwareOnly));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return decoderInfos;
    }

    /** Thrown when the decoder list for a MIME type cannot be read. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }
}
