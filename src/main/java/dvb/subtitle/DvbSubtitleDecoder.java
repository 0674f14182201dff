package dvb.subtitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;

import l2.a_2;
import l2.l;
import l2.m_2;

import p0.a0_2;
import p0.j_2;
import p0.p0_2;

public final class DvbSubtitleDecoder implements m_2 {
    public final a0_2 input = new a0_2();
    public final a0_2 output = new a0_2();
    public final DvbDisplayState state = new DvbDisplayState();
    public Inflater inflater;

    @Override
    public final void w(byte[] data, int offset, int length, l timestamp, j_2 consumer) {
        appendData(data, offset, length);

        while(input.a() >= 3) {
            if(!parseSegment(input, state)) {
                continue;
            }
            // Start and duration are left unset.
            consumer.accept(new a_2(
                    -9223372036854775807L, -9223372036854775807L,
                    state.buildCues()));
        }
    }

    @Override
    public final int r() {
        return 2;
    }

    @Override
    public final void reset() {
        state.clear();
    }

    public final void appendData(byte[] data, int offset, int length) {
        input.N(data, offset + length);
        input.P(offset);
        if(inflater == null) {
            inflater = new Inflater();
        }
        if(p0_2.T(input, output, inflater)) {
            input.N(output.a_3, output.c);
        }
    }

    public static boolean parseSegment(a0_2 buffer, DvbDisplayState state) {
        int totalBytes = buffer.c;
        int segmentType = buffer.C();
        int segmentLength = buffer.J();
        int segmentEnd = buffer.b + segmentLength;
        if(segmentEnd > totalBytes) {
            buffer.P(totalBytes);
            return false;
        }

        boolean rendered = false;
        switch (segmentType) {
            case 0x17: {
                if (segmentLength < 1) {
                    break;
                }
                int windowCount = buffer.C();
                int remaining = segmentLength - 1;

                HashMap<Integer, WindowRegion> windows = state.windows;

                for (int i = 0; i < windowCount && remaining >= 9; i++) {
                    int win_id = buffer.C();
                    int win_left = buffer.J();
                    int win_top = buffer.J();
                    int win_width = buffer.J();
                    int win_height = buffer.J();
                    remaining -= 9;

                    windows.put(win_id, new WindowRegion(win_left, win_top, win_width, win_height));
                }
                break;
            }
            case 0x14: {
                if (segmentLength % 5 != 2) {
                    break;
                }
                int palette_id = buffer.C();
                buffer.Q(1);

                ClutPalette pal = state.palettes.get(palette_id);
                if (pal == null) {
                    pal = new ClutPalette();
                    state.palettes.put(palette_id, pal);
                }
                int[] clut = pal.colors;

                int nEntries = segmentLength / 5;
                for (int i = 0; i < nEntries; i++) {
                    int entry_id = buffer.C();
                    int y = buffer.C();
                    int cr = buffer.C();
                    int cb = buffer.C();
                    int alpha = buffer.C();

                    int i_y = y;
                    int i_cb = cb - 128;
                    int i_cr = cr - 128;

                    // Convert YCrCb to RGB.
                    int r = (int) (i_y + (1.402 * i_cr));
                    int g = (int) (i_y - (0.34414 * i_cb) - (0.71414 * i_cr));
                    int b = (int) (i_y + (1.772 * i_cb));

                    r = p0_2.j(r, 0, 0xFF);
                    g = p0_2.j(g, 0, 0xFF);
                    b = p0_2.j(b, 0, 0xFF);

                    // ARGB
                    clut[entry_id] = (alpha << 24) | (r << 16) | (g << 8) | b;
                }
                pal.version = ++state.paletteVersionCounter;
                break;
            }
            case 0x15: {
                if(segmentLength < 4) {
                    break;
                }
                int objectId = buffer.J();
                buffer.Q(1);
                int coding = buffer.C();
                boolean complete = (coding & 0x40) != 0;
                boolean hasFullHeader = (coding & 0x80) != 0;
                int dataLen = segmentLength - 4;

                DvbObject obj;
                if(hasFullHeader) {
                    if(dataLen < 7) {
                        break;
                    }
                    int segSize = buffer.F();
                    if(segSize < 4) {
                        break;
                    }
                    int w = buffer.J();
                    int h = buffer.J();
                    if(!DvbDisplayState.isValidSize(w, h)) {
                        state.releaseObject(state.objects.remove(objectId));
                        break;
                    }
                    dataLen = segmentLength - 11;
                    state.releaseObject(state.objects.get(objectId));
                    obj = new DvbObject(w, h, segSize - 4, ++state.objectVersionCounter);
                    state.objects.put(objectId, obj);
                } else {
                    obj = state.objects.get(objectId);
                    if(obj == null) {
                        break;
                    }
                }
                a0_2 srcBuf = obj.buffer;
                int srcPos = srcBuf.b;
                int srcLimit = srcBuf.c;
                if(srcPos < srcLimit && dataLen > 0) {
                    int copyLen = Math.min(dataLen, srcLimit - srcPos);
                    buffer.m(srcBuf.a_3, srcPos, copyLen);
                    srcBuf.P(srcPos + copyLen);
                    if(obj.pixels != null) {
                        state.releaseObject(obj);
                        obj.version = ++state.objectVersionCounter;
                    }
                }
                if(!complete && srcBuf.b != srcBuf.c) {
                    break;
                }
                obj.complete = true;
                break;
            }
            case 0x16: {
                ArrayList<ObjectPlacement> placements = state.objectPlacements;
                if(segmentLength < 11) {
                    break;
                }
                int pageW = buffer.J();
                int pageH = buffer.J();
                // Skip three unused bytes.
                buffer.Q(3);
                byte stateCode = (byte) buffer.C();
                byte version = (byte) buffer.C();
                int firstPage = buffer.C();
                int regionCount = buffer.C();

                int remaining = segmentLength - 11;
                boolean firstDisplaySet = stateCode == (byte) 0x80;
                if(firstDisplaySet) {
                    state.clear();
                }
                state.displayWidth = pageW;
                state.displayHeight = pageH;
                state.pageId = firstPage;
                state.active = true;

                boolean hasRegionList = (version & 0x80) != 0;
                if(hasRegionList && !firstDisplaySet) {
                    break;
                }

                placements.clear();
                for(int i = 0; i < regionCount && remaining >= 8; i++) {
                    int objId = buffer.J();
                    int regId = buffer.C();
                    int pType = buffer.C();
                    int px = buffer.J();
                    int py = buffer.J();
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
                        cropX = buffer.J();
                        cropY = buffer.J();
                        cropW = buffer.J();
                        cropH = buffer.J();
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
            case 0x80:
                rendered = true;
                break;
            default:
                break;
        }
        buffer.P(segmentEnd);
        return rendered;
    }

}
