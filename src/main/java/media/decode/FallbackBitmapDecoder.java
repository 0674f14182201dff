/*
 * A DecodeTask whose decode, in mode 0, returns the inherited result unchanged when there is one
 * and otherwise decodes the buffer's remaining bytes with BitmapFactory, then rotates and adjusts
 * that bitmap; in any other mode, the inherited result always goes through BitmapOps.adjust.
 */
package media.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import bridge.ImageHandle;

import compat.DecodeTask;

import imaging.BitmapOps;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FallbackBitmapDecoder extends DecodeTask {
    /**
     * Chosen at construction, and only 0 enables the BitmapFactory fallback.
     */
    public final int mode;

    public FallbackBitmapDecoder(ImageHandle handle, int mode) {
        super(25, handle);
        this.mode = mode;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, Mp3FrameHeader header) {
        switch (this.mode) {
            case 0:
                Bitmap decodedBitmap = super.decode(byteBuffer, header);
                if (decodedBitmap != null) {
                    break;
                }
                // Fall back to BitmapFactory when the default decoder yields nothing
                int remaining = byteBuffer.remaining();
                byte[] bytes = new byte[remaining];
                // Copying advances the buffer to its limit, so the rewind afterwards puts its
                // position back to zero for any later reader.
                byteBuffer.get(bytes);
                ((Buffer) byteBuffer).rewind();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining, options);
                // A nonzero header.sampleRate is used as a rotation in degrees; the unrotated
                // bitmap is recycled after the rotated copy is made. A null fallback result is not
                // rotated.
                if (decoded != null && header.sampleRate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(header.sampleRate);
                    Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    decoded.recycle();
                    decodedBitmap = BitmapOps.adjust(rotated, header.channelCount);
                } else {
                    // Also reached when decoded is null, which is then passed to BitmapOps.adjust
                    // as is.
                    decodedBitmap = BitmapOps.adjust(decoded, header.channelCount);
                }
                break;
            default:
                decodedBitmap = BitmapOps.adjust(super.decode(byteBuffer, header), header.channelCount);
                break;
        }
        return decodedBitmap;
    }
}
