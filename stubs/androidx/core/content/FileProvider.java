// Stand-in for androidx.core.content.FileProvider (androidx.core is an AAR, not available here).
// Only the member the project calls: builds a content:// uri under the given authority whose path
// is the file's absolute path.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority);
        for (String segment : file.getAbsolutePath().split("/")) {
            if (!segment.isEmpty()) builder.appendPath(segment);
        }
        return builder.build();
    }
}
