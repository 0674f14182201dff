/*
 * Wraps an upstream DataSource and behaves in one of two ways, fixed by the constructor that was
 * called. Both modes share the fields gate and current, typed Object because their contents
 * differ. In mode 0, gate is the second DataSource and current is the source picked by the last
 * open; in mode 1, both hold BooleanSuppliers. Every DataSource call switches on mode. In mode 0,
 * read, getUri, getResponseHeaders and close follow the source that open chose; in mode 1 they
 * always use the upstream.
 */
package io.telrivo.player;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 opens local URIs on the second source and all others on the upstream.
 * Mode 1 refuses to open or read while the gate reports true, and invokes the callback
 * when the upstream answers with HTTP 429.
 */
public final class FallbackDataSource implements DataSource {

    public final DataSource upstream;

    /**
     * Starts as upstream in mode 0, so a read or close before any open reaches the upstream; in
     * mode 1 it is the supplier invoked on a 429.
     */
    public Object current;

    public final Object gate;

    /**
     * Set once by the constructor; any value other than 0 takes the mode 1 branches.
     */
    public final int mode;

    public FallbackDataSource(DataSource upstream, DataSource gate) {
        this.mode = 0;
        this.upstream = upstream;
        this.gate = gate;
        this.current = upstream;
    }

    public FallbackDataSource(DataSource upstream, BooleanSupplier isRangeUnsatisfiable, BooleanSupplier lenientPredicate) {
        this.mode = 1;
        this.upstream = upstream;
        this.gate = isRangeUnsatisfiable;
        this.current = lenientPredicate;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Mode 0 registers the listener on both sources so transfers are seen whichever one open
        // picks; mode 1 has only the upstream to register on.
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(transferListener, "transferListener");
                this.upstream.addTransferListener(transferListener);
                ((DataSource) this.gate).addTransferListener(transferListener);
                return;
            default:
                Intrinsics.checkNotNullParameter(transferListener, "transferListener");
                this.upstream.addTransferListener(transferListener);
                return;
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
                DataSource target = a.a_2.z(dataSpec.uri)
                    ? (DataSource) this.gate
                    : this.upstream;
                // current is set before opening, so a failed open still leaves later read, getUri
                // and close aimed at the source that was tried.
                this.current = target;
                return target.open(dataSpec);
            default:
                Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
                // The gate is consulted before each open and each read, so a true answer stops the
                // transfer before the upstream is touched.
                if ((Boolean) ((BooleanSupplier) this.gate).invoke()) {
                    throw new a1.d_2();
                }
                try {
                    return this.upstream.open(dataSpec);
                } catch (IOException e) {
                    // When the failure carries an HTTP response with code 429, the second supplier
                    // is called and its result ignored. The original exception is rethrown in
                    // every case, so callers still see the failure.
                    HttpDataSource.InvalidResponseCodeException httpError = HttpErrors.findInvalidResponse(e);
                    if (httpError != null && httpError.responseCode == 429) {
                        ((BooleanSupplier) this.current).invoke();
                    }
                    throw e;
                }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(buffer, "buffer");
                // Reads from whichever source the last open chose; this mode has no gate check.
                return ((DataSource) this.current).read(buffer, offset, readLength);
            default:
                Intrinsics.checkNotNullParameter(buffer, "buffer");
                if ((Boolean) ((BooleanSupplier) this.gate).invoke()) {
                    throw new a1.d_2();
                }
                try {
                    return this.upstream.read(buffer, offset, readLength);
                } catch (IOException e) {
                    HttpDataSource.InvalidResponseCodeException httpError = HttpErrors.findInvalidResponse(e);
                    if (httpError != null && httpError.responseCode == 429) {
                        ((BooleanSupplier) this.current).invoke();
                    }
                    throw e;
                }
        }
    }

    @Override
    public Uri getUri() {
        switch (this.mode) {
            case 0:
                return ((DataSource) this.current).getUri();
            default:
                return this.upstream.getUri();
        }
    }

    @Override
    public Map getResponseHeaders() {
        switch (this.mode) {
            case 0:
                Map responseHeaders = ((DataSource) this.current).getResponseHeaders();
                // A null header map fails here instead of reaching the caller.
                Intrinsics.checkNotNullExpressionValue(responseHeaders, "getResponseHeaders(...)");
                return responseHeaders;
            default:
                Map responseHeaders2 = this.upstream.getResponseHeaders();
                Intrinsics.checkNotNullExpressionValue(responseHeaders2, "getResponseHeaders(...)");
                return responseHeaders2;
        }
    }

    @Override
    public void close() throws IOException {
        switch (this.mode) {
            case 0:
                ((DataSource) this.current).close();
                return;
            default:
                this.upstream.close();
                return;
        }
    }
}
