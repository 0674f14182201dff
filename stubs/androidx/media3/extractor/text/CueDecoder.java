/* Stand-in for Media3 CueDecoder (called members only): reads a Parcel-marshalled Bundle holding a
 * duration and a list of cue bundles, each with its text. */
package androidx.media3.extractor.text;

import android.os.Bundle;
import android.os.Parcel;
import androidx.media3.common.text.Cue;
import java.util.ArrayList;

public final class CueDecoder {
    static final String BUNDLE_FIELD_CUES = "c";
    static final String BUNDLE_FIELD_DURATION_US = "d";
    static final String CUE_FIELD_TEXT = "0";

    public CuesWithTiming decode(long startTimeUs, byte[] bytes, int offset, int length) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, offset, length);
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(Bundle.class.getClassLoader());
        parcel.recycle();
        ArrayList<Bundle> bundled = bundle.getParcelableArrayList(BUNDLE_FIELD_CUES);
        ArrayList<Cue> cues = new ArrayList<>();
        if (bundled != null) for (Bundle b : bundled) cues.add(new Cue(b.getCharSequence(CUE_FIELD_TEXT)));
        return new CuesWithTiming(cues, startTimeUs, bundle.getLong(BUNDLE_FIELD_DURATION_US));
    }
}
