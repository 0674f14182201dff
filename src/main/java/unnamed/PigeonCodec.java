/*
 * Message codec for pigeon data classes, chosen by the variant fixed at construction. Variant 0
 * is the wakelock codec: it writes ToggleMessage as type 128 and IsEnabledMessage as type 129,
 * each as a one-element list holding its Boolean. The other variants add no types of their own
 * and encode like StandardMessageCodec.
 */
package unnamed;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class PigeonCodec extends StandardMessageCodec {
    public final int variant;

    public PigeonCodec(int variant) {
        this.variant = variant;
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (this.variant == 0) {
            switch (type) {
                case (byte) 128: {
                    List<?> list = (List<?>) readValue(buffer);
                    return new ToggleMessage((Boolean) list.get(0));
                }
                case (byte) 129: {
                    List<?> list = (List<?>) readValue(buffer);
                    return new IsEnabledMessage((Boolean) list.get(0));
                }
                default:
                    break;
            }
        }
        return super.readValueOfType(type, buffer);
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (this.variant == 0 && value instanceof ToggleMessage) {
            stream.write(128);
            writeValue(stream, Collections.singletonList(((ToggleMessage) value).enable));
        } else if (this.variant == 0 && value instanceof IsEnabledMessage) {
            stream.write(129);
            writeValue(stream, Collections.singletonList(((IsEnabledMessage) value).enabled));
        } else {
            super.writeValue(stream, value);
        }
    }
}
