/* Stand-in for Media3 database.StandaloneDatabaseProvider (called members only). */
package androidx.media3.database;

import android.content.Context;

public final class StandaloneDatabaseProvider implements DatabaseProvider {
    public StandaloneDatabaseProvider(Context context) {
    }
}
