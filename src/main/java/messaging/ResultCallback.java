/*
 * Receives one result value, e.g. a cached byte count or a copy status.
 */
package messaging;

public interface ResultCallback {
    void onResult(Object result);
}
