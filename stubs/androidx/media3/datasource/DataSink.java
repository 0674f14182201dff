/* Stand-in for Media3 DataSink (called members only). */
package androidx.media3.datasource;

public interface DataSink {
    interface Factory {
        DataSink createDataSink();
    }
}
