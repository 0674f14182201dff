/*
 * Parses a 32-bit MPEG audio frame header into version, mode, bit rate, sample rate, samples per
 * frame, frame size and channel count, using lookup tables in k1.b_2. parseHeader checks the
 * fields in order and writes the instance fields only after every check passes. A false result
 * therefore leaves earlier values untouched.
 */
package image;

import java.io.Serializable;

public final class Mp3FrameHeader {
   public int bitrate;
   public int channelCount;
   public int frameSize;
   public Serializable mode;
   public int sampleRate;
   public int samplesPerFrame;
   public int version;

   public boolean parseHeader(int header) {
      // The mask requires the top 11 bits to be set, which is the frame sync. After that, version
      // code 1, layer code 0, bitrate codes 0 and 15 and sample rate code 3 are rejected in turn.
      if ((header & -2097152) == -2097152) {
         int ver = header >>> 19 & 3;
         if (ver != 1) {
            int layerCode = header >>> 17 & 3;
            if (layerCode != 0) {
               int bitrateCode = header >>> 12 & 15;
               if (bitrateCode != 0 && bitrateCode != 15) {
                  int sampleRateCode = header >>> 10 & 3;
                  if (sampleRateCode != 3) {
                     this.version = ver;
                     this.mode = k1.b_2.s[3 - layerCode];
                     int sr = k1.b_2.t[sampleRateCode];
                     this.sampleRate = sr;
                     // The table rate is used as is for version code 3, halved for code 2 and
                     // quartered for code 0. A table value of 44100 becomes 22050 or 11025.
                     if (ver == 2) {
                        this.sampleRate = sr / 2;
                     } else if (ver == 0) {
                        this.sampleRate = sr / 4;
                     }

                     // The padding bit adds one unit to the frame length: one byte in the 144 and
                     // 72 formulas, four bytes in the layer-code-3 formula.
                     int padding = header >>> 9 & 1;
                     if (layerCode != 1) {
                        if (layerCode != 2) {
                           if (layerCode != 3) {
                              throw new IllegalArgumentException();
                           }

                           this.samplesPerFrame = 384;
                        } else {
                           this.samplesPerFrame = 1152;
                        }
                     } else if (ver == 3) {
                        this.samplesPerFrame = 1152;
                     } else {
                        this.samplesPerFrame = 576;
                     }

                     if (layerCode == 3) {
                        if (ver == 3) {
                           sr = k1.b_2.u[bitrateCode - 1];
                        } else {
                           sr = k1.b_2.v[bitrateCode - 1];
                        }

                        this.bitrate = sr;
                        // Integer division truncates before padding is added. A bitrate of 32000
                        // at sampleRate 32000 gives (12 + padding) * 4, which is 48 or 52.
                        this.frameSize = (sr * 12 / this.sampleRate + padding) * 4;
                     } else {
                        int coef = 144;
                        if (ver == 3) {
                           if (layerCode == 2) {
                              sr = k1.b_2.w[bitrateCode - 1];
                           } else {
                              sr = k1.b_2.x[bitrateCode - 1];
                           }

                           this.bitrate = sr;
                           this.frameSize = sr * 144 / this.sampleRate + padding;
                        } else {
                           if (layerCode == 1) {
                              coef = 72;
                           }

                           this.bitrate = k1.b_2.y[bitrateCode - 1];
                           this.frameSize = this.bitrate * coef / this.sampleRate + padding;
                        }
                     }

                     // sampleRateCode is reused here to hold bits 6 and 7. A value of 3 gives one
                     // channel; every other value gives two.
                     sampleRateCode = header >> 6 & 3;
                     byte channels;
                     if (sampleRateCode == 3) {
                        channels = 1;
                     } else {
                        channels = 2;
                     }

                     this.channelCount = channels;
                     return true;
                  }
               }

               return false;
            }

            return false;
         }
      }

      return false;
   }
}
