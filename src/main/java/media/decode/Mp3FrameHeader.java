/*
 * Holds the fields of the last MPEG audio frame header that parse accepted; every check that
 * returns false runs before any field is written, so a rejected header leaves the previous values
 * in place.
 */
package media.decode;

import mpeg.FrameTables;

public final class Mp3FrameHeader {
    public String mimeType;
    public int version;
    public int sampleRate = 0;
    public int frameSize = 0;
    public int channelCount = 0;
    public int bitrate = 0;
    public int samplesPerFrame = 0;

    // Parses a 32-bit MPEG audio frame header; returns false if the header is not valid.
    public final boolean parse(int header) {
        // -2097152 has its eleven highest bits set, so all eleven of those bits must also be set
        // in header, the frame sync.
        if ((header & (-2097152)) != -2097152) {
            return false;
        }
        int versionBits = (header >>> 19) & 3;
        if (versionBits == 1) {
            return false;
        }
        int layerBits = (header >>> 17) & 3;
        if (layerBits == 0) {
            return false;
        }
        int bitrateIndex = (header >>> 12) & 15;
        if (bitrateIndex == 0 || bitrateIndex == 15) {
            return false;
        }
        int sampleRateIndex = (header >>> 10) & 3;
        if (sampleRateIndex == 3) {
            return false;
        }
        this.version = versionBits;
        this.mimeType = FrameTables.mimeTypesByLayer[3 - layerBits];
        int baseSampleRate = FrameTables.sampleRates[sampleRateIndex];
        int padding = (header >>> 9) & 1;
        this.sampleRate = baseSampleRate;
        // versionBits 2 halves the table rate and 0 quarters it, while 3 keeps it unchanged.
        if (versionBits == 2) {
            this.sampleRate = baseSampleRate / 2;
        } else if (versionBits == 0) {
            this.sampleRate = baseSampleRate / 4;
        }
        // Channel mode bits equal to 3 give one channel; any other value gives two.
        this.channelCount = ((header >> 6) & 3) != 3 ? 2 : 1;
        int samples;
        // layerBits is 1 to 3 here because 0 was rejected above; 3 gives 384 samples, 2 gives
        // 1152, and 1 gives 1152 only for versionBits 3, otherwise 576.
        switch (layerBits) {
            case 1:
                if (versionBits == 3) {
                    samples = 1152;
                    break;
                } else {
                    samples = 576;
                    break;
                }
            case 2:
                samples = 1152;
                break;
            case 3:
                samples = 384;
                break;
            default:
                throw new IllegalArgumentException();
        }
        this.samplesPerFrame = samples;
        if (layerBits == 3) {
            if (versionBits == 3) {
                int rate = FrameTables.bitratesV1L1[bitrateIndex - 1];
                this.bitrate = rate;
                // Frames with layerBits 3 count in 4-byte slots: rate 32000 at sampleRate 32000
                // with padding 1 gives (12 + 1) * 4 = 52 bytes.
                this.frameSize = (((rate * 12) / this.sampleRate) + padding) * 4;
            } else {
                int rate = FrameTables.bitratesV2L1[bitrateIndex - 1];
                this.bitrate = rate;
                this.frameSize = (((rate * 12) / this.sampleRate) + padding) * 4;
            }
        } else if (versionBits == 3) {
            int rate = layerBits == 2 ? FrameTables.bitratesV1L2[bitrateIndex - 1] : FrameTables.bitratesV1L3[bitrateIndex - 1];
            this.bitrate = rate;
            // With rate 128000, sampleRate 44100 and padding 0, this is 18432000 / 44100 = 417
            // bytes after integer division.
            this.frameSize = ((rate * 144) / this.sampleRate) + padding;
        } else {
            int rate = FrameTables.bitratesV2L2L3[bitrateIndex - 1];
            this.bitrate = rate;
            this.frameSize = ((layerBits == 1 ? 72 : 144) * rate / this.sampleRate) + padding;
        }
        return true;
    }
}
