/*
 * Parses a stream of subtitle segments into Media3 cues. Each parse call points input at the new
 * bytes, inflating them first when Util.maybeInflate finds zlib data, then reads segments in
 * sequence. Each segment updates the shared DvbDisplayState, and an end segment (type 0x80) makes
 * the state build and emit a full cue list. A segment is a type byte and a 16-bit length followed
 * by the body, and parsing always resumes at the end of each segment's declared body. Emitted cues
 * replace those before them and carry no timing of their own.
 */
package dvb.subtitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

public final class DvbSubtitleDecoder implements SubtitleParser {
    public final ParsableByteArray input = new ParsableByteArray();
    public final ParsableByteArray output = new ParsableByteArray();
    public final DvbDisplayState state = new DvbDisplayState();
    /**
     * Created on first use and reused across calls.
     */
    public Inflater inflater;

    @Override
    public final void parse(byte[] data, int offset, int length, OutputOptions timestamp, Consumer<CuesWithTiming> consumer) {
        appendData(data, offset, length);

        // Three bytes is the smallest segment header. A segment whose body runs past the data
        // makes parseSegment jump to the end, which ends this loop.
        while(input.bytesLeft() >= 3) {
            // Only an end segment returns true, so any number of update segments can come before
            // one emitted cue list.
            if(!parseSegment(input, state)) {
                continue;
            }
            // Start and duration are left unset.
            consumer.accept(new CuesWithTiming(
                    state.buildCues(),
                    C.TIME_UNSET, C.TIME_UNSET));
        }
    }

    @Override
    public final int getCueReplacementBehavior() {
        // Each emitted list replaces the previous one rather than adding to it.
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }

    @Override
    public final void reset() {
        // Drops all page state; the inflater and byte buffers are kept.
        state.clear();
    }

    public final void appendData(byte[] data, int offset, int length) {
        // Input is rebuilt on each call, so a segment split across two calls is not joined. The
        // limit is offset+length and reading starts at offset.
        input.reset(data, offset + length);
        input.setPosition(offset);
        if(inflater == null) {
            inflater = new Inflater();
        }
        // When inflation succeeds, the segments are read from the inflated bytes instead.
        if(Util.maybeInflate(input, output, inflater)) {
            input.reset(output.getData(), output.limit());
        }
    }

    /**
     * Reads one segment starting at the buffer position and applies it to the state. Returns true
     * only for an end segment. It leaves the position at the segment's end, or at the buffer limit
     * when the segment is cut short.
     */
    public static boolean parseSegment(ParsableByteArray buffer, DvbDisplayState state) {
        int totalBytes = buffer.limit();
        int segmentType = buffer.readUnsignedByte();
        int segmentLength = buffer.readUnsignedShort();
        int segmentEnd = buffer.getPosition() + segmentLength;
        // A body that runs past the data is skipped entirely.
        if(segmentEnd > totalBytes) {
            buffer.setPosition(totalBytes);
            return false;
        }

        boolean rendered = false;
        switch (segmentType) {
            // Window segment: a count byte, then 9-byte entries (id, left, top, width, height).
            // Entries stop when the declared length runs out, and a repeated id overwrites the
            // earlier window.
            case 0x17: {
                if (segmentLength < 1) {
                    break;
                }
                int windowCount = buffer.readUnsignedByte();
                int remaining = segmentLength - 1;

                HashMap<Integer, WindowRegion> windows = state.windows;

                for (int i = 0; i < windowCount && remaining >= 9; i++) {
                    int win_id = buffer.readUnsignedByte();
                    int win_left = buffer.readUnsignedShort();
                    int win_top = buffer.readUnsignedShort();
                    int win_width = buffer.readUnsignedShort();
                    int win_height = buffer.readUnsignedShort();
                    remaining -= 9;

                    windows.put(win_id, new WindowRegion(win_left, win_top, win_width, win_height));
                }
                break;
            }
            case 0x14: {
                // Palette segment: a 2-byte header (id and one skipped byte) plus 5-byte entries,
                // so a valid length leaves 2 after division by 5; length 12, for example, holds 2
                // entries.
                if (segmentLength % 5 != 2) {
                    break;
                }
                int palette_id = buffer.readUnsignedByte();
                buffer.skipBytes(1);

                ClutPalette pal = state.palettes.get(palette_id);
                if (pal == null) {
                    pal = new ClutPalette();
                    state.palettes.put(palette_id, pal);
                }
                int[] clut = pal.colors;

                // Integer division drops the 2 header bytes: 12 / 5 = 2.
                int nEntries = segmentLength / 5;
                for (int i = 0; i < nEntries; i++) {
                    int entry_id = buffer.readUnsignedByte();
                    int y = buffer.readUnsignedByte();
                    int cr = buffer.readUnsignedByte();
                    int cb = buffer.readUnsignedByte();
                    int alpha = buffer.readUnsignedByte();

                    int i_y = y;
                    int i_cb = cb - 128;
                    int i_cr = cr - 128;

                    // Convert YCrCb to RGB.
                    int r = (int) (i_y + (1.402 * i_cr));
                    // Cb and Cr are centred on 128, so Y 128 with Cb and Cr at 128 gives grey
                    // 128,128,128. The results are then clamped to 0..255.
                    int g = (int) (i_y - (0.34414 * i_cb) - (0.71414 * i_cr));
                    int b = (int) (i_y + (1.772 * i_cb));

                    r = Util.constrainValue(r, 0, 0xFF);
                    g = Util.constrainValue(g, 0, 0xFF);
                    b = Util.constrainValue(b, 0, 0xFF);

                    // ARGB
                    clut[entry_id] = (alpha << 24) | (r << 16) | (g << 8) | b;
                }
                // A fresh version makes every cached cue built with the old colours miss in
                // buildCues.
                pal.version = ++state.paletteVersionCounter;
                break;
            }
            case 0x15: {
                if(segmentLength < 4) {
                    break;
                }
                // Object segment: 16-bit id, one skipped byte and a coding byte. Its 0x40 bit
                // marks the last fragment, and its 0x80 bit marks a header with a 24-bit size and
                // a 16-bit width and height.
                int objectId = buffer.readUnsignedShort();
                buffer.skipBytes(1);
                int coding = buffer.readUnsignedByte();
                boolean complete = (coding & 0x40) != 0;
                boolean hasFullHeader = (coding & 0x80) != 0;
                int dataLen = segmentLength - 4;

                DvbObject obj;
                if(hasFullHeader) {
                    // The header needs 7 bytes: 3 for the size and 2 each for width and height.
                    if(dataLen < 7) {
                        break;
                    }
                    int segSize = buffer.readUnsignedInt24();
                    // The declared size includes the 4 bytes of width and height, so segSize - 4
                    // is the pixel data capacity.
                    if(segSize < 4) {
                        break;
                    }
                    int w = buffer.readUnsignedShort();
                    int h = buffer.readUnsignedShort();
                    // An object with a rejected size is dropped rather than kept with its old
                    // data.
                    if(!DvbDisplayState.isValidSize(w, h)) {
                        state.releaseObject(state.objects.remove(objectId));
                        break;
                    }
                    // 4 fixed bytes plus the 7 header bytes come before the data.
                    dataLen = segmentLength - 11;
                    // Releases the replaced object's indices from the budget before the new object
                    // takes its id.
                    state.releaseObject(state.objects.get(objectId));
                    obj = new DvbObject(w, h, segSize - 4, ++state.objectVersionCounter);
                    state.objects.put(objectId, obj);
                } else {
                    // A fragment without a header appends to the existing object; with no object,
                    // it is ignored.
                    obj = state.objects.get(objectId);
                    if(obj == null) {
                        break;
                    }
                }
                ParsableByteArray srcBuf = obj.buffer;
                int srcPos = srcBuf.getPosition();
                int srcLimit = srcBuf.limit();
                // Appends at the write position, capped at the remaining capacity, so excess bytes
                // are dropped.
                if(srcPos < srcLimit && dataLen > 0) {
                    int copyLen = Math.min(dataLen, srcLimit - srcPos);
                    buffer.readBytes(srcBuf.getData(), srcPos, copyLen);
                    srcBuf.setPosition(srcPos + copyLen);
                    // New data after a decode invalidates the cached indices and bumps the
                    // version, so cached cues no longer match.
                    if(obj.pixels != null) {
                        state.releaseObject(obj);
                        obj.version = ++state.objectVersionCounter;
                    }
                }
                // The object counts as complete once the last-fragment flag is seen or its buffer
                // is full; otherwise it waits for more fragments.
                if(!complete && srcBuf.getPosition() != srcBuf.limit()) {
                    break;
                }
                obj.complete = true;
                break;
            }
            case 0x16: {
                ArrayList<ObjectPlacement> placements = state.objectPlacements;
                // Page segment: an 11-byte header of width, height, three skipped bytes, state
                // code, palette update flag, palette id and placement count.
                if(segmentLength < 11) {
                    break;
                }
                int pageW = buffer.readUnsignedShort();
                int pageH = buffer.readUnsignedShort();
                // Skip three unused bytes.
                buffer.skipBytes(3);
                byte stateCode = (byte) buffer.readUnsignedByte();
                byte paletteUpdateFlag = (byte) buffer.readUnsignedByte();
                int paletteId = buffer.readUnsignedByte();
                int regionCount = buffer.readUnsignedByte();

                int remaining = segmentLength - 11;
                boolean firstDisplaySet = stateCode == (byte) 0x80;
                // State code 0x80 starts a new page, discarding all palettes, windows, objects and
                // cached cues before this header is applied.
                if(firstDisplaySet) {
                    state.clear();
                }
                state.displayWidth = pageW;
                state.displayHeight = pageH;
                state.paletteId = paletteId;
                state.active = true;

                boolean paletteUpdateOnly = (paletteUpdateFlag & 0x80) != 0;
                // A palette-only update keeps the previous placements, except on a new page, whose
                // placements are read below.
                if(paletteUpdateOnly && !firstDisplaySet) {
                    break;
                }

                placements.clear();
                // Placements are 8 bytes (object id, window id, type, x, y), plus 8 crop bytes
                // when type bit 0x40 is set. Reading stops at the count or when the length runs
                // out, and a crop entry with under 8 bytes left ends the list.
                for(int i = 0; i < regionCount && remaining >= 8; i++) {
                    int objId = buffer.readUnsignedShort();
                    int regId = buffer.readUnsignedByte();
                    int pType = buffer.readUnsignedByte();
                    int px = buffer.readUnsignedShort();
                    int py = buffer.readUnsignedShort();
                    int fd = remaining - 8;
                    boolean hasCrop = (pType & 0x40) != 0;
                    int cropX = 0;
                    int cropY = 0;
                    int cropW = 0;
                    int cropH = 0;
                    if(hasCrop) {
                        if(fd < 8) {
                            break;
                        }
                        cropX = buffer.readUnsignedShort();
                        cropY = buffer.readUnsignedShort();
                        cropW = buffer.readUnsignedShort();
                        cropH = buffer.readUnsignedShort();
                        // Accounts for the 8 base bytes and the 8 crop bytes together.
                        remaining -= 16;
                    } else {
                        remaining = fd;
                    }
                    placements.add(new ObjectPlacement(
                            objId, regId, px, py,
                            hasCrop, cropX, cropY, cropW, cropH));
                }
                break;
            }
            // End segment: tells parse to build and emit the cues.
            case 0x80:
                rendered = true;
                break;
            default:
                break;
        }
        // Moving to the declared end skips unread or unknown bytes, so the next header is read
        // from the right place.
        buffer.setPosition(segmentEnd);
        return rendered;
    }

}
