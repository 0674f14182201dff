/*
 * Turns the decoded page state (palettes, windows, object data and object placements) into Media3
 * bitmap cues. Segment parsing fills the maps and the placement list. buildCues then walks each
 * placement in order: it clips the object to its crop, its window and the display, converts
 * palette indices to ARGB, and wraps the result in a Cue positioned as fractions of the display
 * size. Decoded index bytes are kept on each object under a shared byte budget. Cues from the
 * previous call are reused when object version, palette version and geometry all match, and the
 * version counters are what make cached results go stale.
 */
package dvb.subtitle;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class DvbDisplayState {
    // Sanity cap on the area of a single object bitmap. Larger declared sizes
    // are treated as a corrupt stream.
    public static final long MAX_OBJECT_AREA = 1920L * 1152L * 4L;

    /**
     * True only for positive dimensions whose product fits MAX_OBJECT_AREA. The product is
     * computed in long, so large inputs cannot overflow int: 1920x1152 passes, while 0x100 or
     * 65535x65535 fail.
     */
    public static boolean isValidSize(int i, int i2) {
        return i > 0 && i2 > 0 && ((long) i) * ((long) i2) <= MAX_OBJECT_AREA;
    }

    // Upper bound on the bytes of decoded object pixels kept in the cache.
    public static final long OBJECT_CACHE_BUDGET = 16L * 1024L * 1024L;

    // Largest cropped area that is written into the shared pixelBuffer.
    private static final int MAX_DISPLAY_AREA = 1920 * 1080;

    // Scratch buffer for the cropped image, grown when needed. It is only kept
    // for areas up to 1920*1080 ints (~8.3 MB).
    public int[] pixelBuffer;

    /**
     * Page size in pixels from the page segment. buildCues divides placement coordinates by these
     * to get cue fractions, and returns no cues while either is zero or less.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * Key into palettes for the table used by every placement on the page.
     */
    public int paletteId;
    /**
     * Set by a page segment and cleared by clear(); while false, buildCues returns nothing.
     */
    public boolean active;
    /**
     * Increasing source for ClutPalette.version. clear() leaves it untouched, so palette versions
     * never repeat.
     */
    public long paletteVersionCounter;
    public final HashMap<Integer, ClutPalette> palettes = new HashMap<>();
    public final HashMap<Integer, WindowRegion> windows = new HashMap<>();
    public final HashMap<Integer, DvbObject> objects = new HashMap<>();
    public final ArrayList<ObjectPlacement> objectPlacements = new ArrayList<>();
    /**
     * Cues produced by the previous buildCues call. They are searched as a cache and then replaced
     * wholesale by the new list.
     */
    public ArrayList<RenderedCue> cues = new ArrayList<>();
    /**
     * Increasing source for DvbObject.version, also kept across clear().
     */
    public long objectVersionCounter;
    /**
     * Sum of the lengths of all cached DvbObject.pixels arrays, in bytes. It grows in buildCues
     * and shrinks in releaseObject.
     */
    public long cacheBytes;

    /**
     * Builds the list of bitmap cues for the current page state.
     * Per-object rendering is cached by version+palette+crop so unchanged objects
     * can be re-used while the crop and display size stay stable.
     */
    public ArrayList<Cue> buildCues() {
        // With no active page or no usable display size, the cache is dropped too, so no stale cue
        // survives into the next page.
        if(!active || displayWidth <= 0 || displayHeight <= 0) {
            cues.clear();
            return new ArrayList<>();
        }
        var result = new ArrayList<Cue>();
        var pal = palettes.get(paletteId);
        // A missing palette renders nothing, since every index needs a colour.
        if(pal == null || objectPlacements.isEmpty()) {
            cues.clear();
            return result;
        }
        // Collects only what is rendered now, so cache entries for placements that disappeared are
        // discarded when this list replaces cues.
        var newCues = new ArrayList<RenderedCue>(objectPlacements.size());
        for(int i = 0; i < objectPlacements.size(); i++) {
            var placement = objectPlacements.get(i);
            var obj = objects.get(placement.objectId);
            Cue bitmapCue = null;
            // An object still receiving data, with a rejected size, or with an empty data buffer
            // yields no cue for this placement.
            if(obj != null && obj.complete && isValidSize(obj.width, obj.height)
                    && obj.buffer.limit() != 0) {
                int cropX = 0;
                int cropY = 0;
                int cropW = obj.width;
                int cropH = obj.height;
                if(placement.hasCrop) {
                    cropX = placement.cropX;
                    cropY = placement.cropY;
                    cropW = placement.cropWidth;
                    cropH = placement.cropHeight;
                }
                // A negative crop origin shortens the crop by the same amount: cropX -3 with width
                // 10 becomes origin 0 and width 7.
                if(cropX < 0) {
                    cropW += cropX;
                    cropX = 0;
                }
                if(cropY < 0) {
                    cropH += cropY;
                    cropY = 0;
                }
                // Keeps the crop inside the object: with width 100 and cropX 90, a requested width
                // of 20 becomes 10.
                cropW = Math.min(cropW, obj.width - cropX);
                cropH = Math.min(cropH, obj.height - cropY);
                if(cropW > 0 && cropH > 0) {
                    int x = placement.x;
                    int y = placement.y;
                    var window = windows.get(placement.windowId);
                    if(window != null) {
                        int winX = window.x;
                        int winY = window.y;
                        int winW = window.width;
                        int winH = window.height;
                        if(winW > 0 && winH > 0) {
                            // Intersects the placed rectangle with the window and moves the crop
                            // origin by whatever was cut from the left or top. For example, x 5
                            // with window x 10 gives left 10, and cropX grows by 5. If the
                            // rectangles do not overlap, the width or height turns zero or
                            // negative and the later check drops the cue.
                            int left = Math.max(x, winX);
                            int top = Math.max(y, winY);
                            int right = Math.min(x + cropW, winX + winW);
                            int bottom = Math.min(y + cropH, winY + winH);
                            cropX += left - x;
                            cropY += top - y;
                            x = left;
                            y = top;
                            cropW = right - left;
                            cropH = bottom - top;
                        }
                    }
                    // Applies the same clipping against the display, whose origin is 0,0 and whose
                    // far edges are displayWidth and displayHeight.
                    int clampedX = Math.max(x, 0);
                    int clampedY = Math.max(y, 0);
                    int right = Math.min(x + cropW, displayWidth);
                    int bottom = Math.min(y + cropH, displayHeight);
                    cropX += clampedX - x;
                    cropY += clampedY - y;
                    x = clampedX;
                    y = clampedY;
                    cropW = right - x;
                    cropH = bottom - y;
                    if(cropW > 0 && cropH > 0) {
                        // These values, together with the final geometry and display size, form
                        // the cache key recorded in RenderedCue.
                        long version = obj.version;
                        int cachedPaletteId = paletteId;
                        long cachedPaletteVersion = pal.version;
                        // Linear search of the last call's cues. A full match reuses its Cue
                        // without redecoding or allocating a bitmap.
                        for(int ci = 0; ci < cues.size(); ci++) {
                            var cached = cues.get(ci);
                            if(cached.objectId == placement.objectId
                                    && cached.objectVersion == version
                                    && cached.paletteId == cachedPaletteId
                                    && cached.paletteVersion == cachedPaletteVersion
                                    && cached.x == x
                                    && cached.y == y
                                    && cached.width == cropW
                                    && cached.height == cropH
                                    && cached.cropX == cropX
                                    && cached.cropY == cropY
                                    && cached.displayWidth == displayWidth
                                    && cached.displayHeight == displayHeight) {
                                bitmapCue = cached.cue;
                                break;
                            }
                        }
                        if(bitmapCue != null) {
                            newCues.add(new RenderedCue(placement.objectId, version, cachedPaletteId, cachedPaletteVersion,
                                    x, y, cropW, cropH, cropX, cropY,
                                    displayWidth, displayHeight, bitmapCue));
                            result.add(bitmapCue);
                            continue;
                        }
                        int[] clut = pal.colors;
                        int[] argbPixels;
                        byte[] pixels = obj.pixels;
                        // Decodes the run-length data into one index byte per pixel the first time
                        // the object is drawn, provided the whole object fits under
                        // OBJECT_CACHE_BUDGET. Later placements and palette changes reuse these
                        // indices.
                        if(pixels == null) {
                            long area = (long) obj.width * obj.height;
                            if(area > 0 && area <= MAX_OBJECT_AREA
                                    && cacheBytes + area <= OBJECT_CACHE_BUDGET) {
                                pixels = new byte[(int) area];
                                int canvasSize = pixels.length;
                                int newPx = 0, ny = 0;
                                boolean truncated = false;
                                var segbuf = obj.buffer;
                                segbuf.setPosition(0);
                                // Stops when all rows are filled or the data ends. A nonzero byte
                                // is one pixel of that index. A zero byte introduces a command: 0
                                // ends the line, bit 0x40 selects a 14-bit length using the next
                                // byte, and bit 0x80 means an index byte follows (otherwise the
                                // index is 0).
                                while(ny < obj.height && segbuf.bytesLeft() > 0) {
                                    int byte1 = segbuf.readUnsignedByte();
                                    if(byte1 != 0) {
                                        // A literal past the row end wraps to the start of the
                                        // next row; past the last row, decoding stops.
                                        if(newPx >= obj.width) {
                                            ny++;
                                            if(ny >= obj.height) { newPx = 0; break; }
                                            newPx = 0;
                                        }
                                        pixels[ny * obj.width + newPx] = (byte) byte1;
                                        newPx++;
                                    } else {
                                        if (segbuf.bytesLeft() <= 0) break;
                                        int cmd = segbuf.readUnsignedByte();
                                        if (cmd == 0) {
                                            // End of line: a short line leaves part of the row unfilled.
                                            if (newPx < obj.width) truncated = true;
                                            ny++; newPx = 0; continue;
                                        }
                                        int rl;
                                        // For example, command 0x85 gives a run of 5 followed by
                                        // an index byte, and 0x41 followed by 0x00 gives a run of
                                        // 256 in index 0.
                                        if ((cmd & 0x40) == 0) { rl = cmd & 0x3F; }
                                        else { if (segbuf.bytesLeft() <= 0) break; rl = ((cmd & 0x3F) << 8) | segbuf.readUnsignedByte(); }
                                        byte idx = 0;
                                        if ((cmd & 0x80) != 0) { if (segbuf.bytesLeft() <= 0) break; idx = (byte) segbuf.readUnsignedByte(); }
                                        // A zero-length run consumes its bytes but draws nothing.
                                        if (rl <= 0) continue;
                                        if (newPx >= obj.width) { ny++; if (ny >= obj.height) { newPx = 0; break; } newPx = 0; }
                                        int pos = ny * obj.width + newPx;
                                        // Caps the run at the end of the canvas, so a long run on
                                        // the last row cannot write past the array.
                                        int toFill = Math.min(rl, canvasSize - pos);
                                        if (toFill <= 0) break;
                                        // Index 0 runs need no write because a new byte array
                                        // already holds zeros.
                                        if (idx != 0) Arrays.fill(pixels, pos, pos + toFill, idx);
                                        newPx += toFill;
                                        // A run longer than the rest of the row spills into the
                                        // following rows, and the cursor is recomputed from the
                                        // linear end. For example, width 10, newPx 8 on row 0, run
                                        // 5: end is 13, so ny becomes 1 and newPx 3.
                                        if (newPx > obj.width) { int end = pos + toFill; ny = (end - 1) / obj.width; newPx = end - ny * obj.width; }
                                    }
                                }
                                // Reaching the last cell counts as full coverage. This includes an
                                // end-of-line on the final row, which leaves ny equal to the
                                // height.
                                boolean complete = ny * obj.width + newPx >= canvasSize;
                                if(!complete) {
                                    truncated = true;
                                }
                                obj.pixels = pixels;
                                obj.pixelsIncomplete = truncated;
                                // Counts one byte per pixel against the budget; releaseObject
                                // subtracts the same length.
                                cacheBytes += canvasSize;
                            } else {
                                // Object dims are out of range or the cache budget would be
                                // exceeded; skip caching for this frame.
                                pixels = null;
                            }
                        }
                        // Unfilled cells in the index array map to clut[0], while the direct
                        // decoder below leaves them as 0. The cached indices are therefore used
                        // only when that makes no difference: either the decode covered every cell
                        // or clut[0] is itself 0.
                        if(pixels != null && (!obj.pixelsIncomplete || clut[0] == 0)) {
                            int n = cropW * cropH;
                            // Crops up to MAX_DISPLAY_AREA share pixelBuffer across cues and
                            // calls; larger ones get a one-off array.
                            if(n <= MAX_DISPLAY_AREA) {
                                if(pixelBuffer == null || pixelBuffer.length < n) {
                                    pixelBuffer = new int[n];
                                }
                                argbPixels = pixelBuffer;
                            } else {
                                argbPixels = new int[n];
                            }
                            // With a full-width crop the rows are contiguous, so a single loop
                            // starting at row cropY covers them.
                            if(cropX == 0 && cropW == obj.width) {
                                int start = cropY * obj.width;
                                for(int k = 0; k < n; k++) {
                                    argbPixels[k] = clut[pixels[start + k] & 0xFF];
                                }
                            } else {
                                int pos = 0;
                                for(int row = 0; row < cropH; row++) {
                                    int src = (cropY + row) * obj.width + cropX;
                                    for(int c = 0; c < cropW; c++) {
                                        argbPixels[pos++] = clut[pixels[src + c] & 0xFF];
                                    }
                                }
                            }
                        } else {
                            // Fallback when there is no index cache or its gaps would be coloured
                            // differently. It decodes straight to ARGB over the full object on
                            // every call, using the same code rules as above, and leaves unfilled
                            // cells as 0.
                            int[] buf;
                            if(!isValidSize(obj.width, obj.height)) {
                                buf = null;
                            } else {
                                long rasterArea = (long) obj.width * obj.height;
                                if(rasterArea > MAX_OBJECT_AREA) {
                                    buf = null;
                                } else {
                                    buf = new int[(int) rasterArea];
                                    var segBuf = obj.buffer;
                                    segBuf.setPosition(0);
                                    int px = 0, py = 0;
                                    while(py < obj.height && segBuf.bytesLeft() > 0) {
                                        int byte1 = segBuf.readUnsignedByte();
                                        if(byte1 != 0) {
                                            if(px >= obj.width) {
                                                py++;
                                                if(py >= obj.height) break;
                                                px = 0;
                                            }
                                            buf[py * obj.width + px] = clut[byte1];
                                            px++;
                                            continue;
                                        }
                                        if(segBuf.bytesLeft() <= 0) break;
                                        int nextByte = segBuf.readUnsignedByte();
                                        if(nextByte == 0) { py++; px = 0; continue; }
                                        int runLen;
                                        if((nextByte & 0x40) == 0) {
                                            runLen = nextByte & 0x3F;
                                        } else {
                                            if(segBuf.bytesLeft() <= 0) break;
                                            runLen = ((nextByte & 0x3F) << 8) | segBuf.readUnsignedByte();
                                        }
                                        int runColor;
                                        if((nextByte & 0x80) != 0) {
                                            if(segBuf.bytesLeft() <= 0) break;
                                            runColor = clut[segBuf.readUnsignedByte()];
                                        } else {
                                            // Runs without an index byte take palette entry 0, and
                                            // unlike in the index decoder they are written
                                            // explicitly.
                                            runColor = clut[0];
                                        }
                                        if(runLen <= 0) continue;
                                        if(px >= obj.width) {
                                            py++;
                                            if(py >= obj.height) break;
                                            px = 0;
                                        }
                                        int idx = py * obj.width + px;
                                        // For example, with 100 cells left and a run of 300, only
                                        // 100 are filled.
                                        runLen = Math.min(runLen, buf.length - idx);
                                        if(runLen <= 0) break;
                                        int end = idx + runLen;
                                        Arrays.fill(buf, idx, end, runColor);
                                        px += runLen;
                                        if(px > obj.width) {
                                            py = (end - 1) / obj.width;
                                            px = end - py * obj.width;
                                        }
                                    }
                                }
                            }
                            // Nothing is drawn for this placement when the object size is rejected
                            // here.
                            if(buf == null) continue;
                            // Only a partial object needs copying out row by row; a full-size crop
                            // hands over the decoded buffer directly.
                            if(cropX != 0 || cropY != 0 || cropW != obj.width || cropH != obj.height) {
                                int n = cropW * cropH;
                                int[] out;
                                if(n <= MAX_DISPLAY_AREA) {
                                    if(pixelBuffer == null || pixelBuffer.length < n) {
                                        pixelBuffer = new int[n];
                                    }
                                    out = pixelBuffer;
                                } else {
                                    out = new int[n];
                                }
                                for(int row = 0; row < cropH; row++) {
                                    int src = (cropY + row) * obj.width + cropX;
                                    System.arraycopy(buf, src, out, row * cropW, cropW);
                                }
                                buf = out;
                            }
                            argbPixels = buf;
                        }
                        // The stride equals cropW, so rows are read back to back from the start of
                        // the array.
                        var argbBitmap = Bitmap.createBitmap(argbPixels, 0, cropW, cropW, cropH, Bitmap.Config.ARGB_8888);
                        float displayW = displayWidth;
                        float displayH = displayHeight;
                        bitmapCue = new Cue.Builder().setBitmap(argbBitmap)
                                .setLine(y / displayH, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_START)
                                .setPosition(x / displayW).setPositionAnchor(Cue.ANCHOR_TYPE_START)
                                .setSize(cropW / displayW).setBitmapHeight(cropH / displayH)
                                .build();
                        newCues.add(new RenderedCue(placement.objectId, version, cachedPaletteId, cachedPaletteVersion,
                                x, y, cropW, cropH, cropX, cropY,
                                displayWidth, displayHeight, bitmapCue));
                    }
                }
            }
            if(bitmapCue != null) {
                result.add(bitmapCue);
            }
        }
        // Replacing rather than merging keeps the cache limited to what the current page shows.
        cues = newCues;
        return result;
    }

    /**
     * Drops an object's decoded indices and returns their bytes to the budget; null and undecoded
     * objects are ignored. The floor at zero keeps the counter from going negative.
     */
    public void releaseObject(DvbObject obj) {
        if(obj == null) {
            return;
        }
        var pixels = obj.pixels;
        if(pixels != null) {
            cacheBytes = Math.max(0, cacheBytes - pixels.length);
            obj.pixels = null;
            obj.pixelsIncomplete = false;
        }
    }

    /**
     * Resets the page to empty and inactive. The two version counters are kept, so versions issued
     * afterwards differ from all earlier ones, and emptying cues means nothing old can be matched.
     */
    public void clear() {
        palettes.clear();
        windows.clear();
        objects.clear();
        objectPlacements.clear();
        cues.clear();
        pixelBuffer = null;
        cacheBytes = 0;
        active = false;
        displayWidth = 0;
        displayHeight = 0;
        paletteId = 0;
    }
}
