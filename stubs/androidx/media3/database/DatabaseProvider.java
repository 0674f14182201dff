/* Stand-in for Media3 database.DatabaseProvider (called members only). */
package androidx.media3.database;

public interface DatabaseProvider {
}
