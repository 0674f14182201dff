/*
 * Wraps an upstream byte source so that a PreviewException from open or read ends the stream
 * instead of failing. In that case open returns 0 and every later read returns -1 until the next
 * open. All other calls pass straight through to upstream.
 */
package io.telrivo.player;

import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import sources.UpstreamDataSource;

/** Turns [PreviewException] from the upstream source into end of stream. */
public final class PreviewDataSource2 implements DataSource {
	public final String tag;
	public final UpstreamDataSource upstream;

	public Uri uri;
	/**
	 * Set when a PreviewException is caught and cleared at the start of each open.
	 */
	public boolean endOfStream;

	/**
	 * Creates a source that reports end-of-stream on upstream read errors.
	 *
	 * @param tag log tag
	 * @param upstream wrapped byte source
	 */
	public PreviewDataSource2(String tag, UpstreamDataSource upstream) {
		this.tag = tag;
		this.upstream = upstream;
	}

	@Override
	public long open(DataSpec dataSpec) {
		this.endOfStream = false;
		this.uri = dataSpec.uri;
		try {
			return upstream.open(dataSpec);
		} catch (PreviewException e) {
			// The position is logged in whole KB, so 5,000 bytes logs as 4KB.
			String message = "[PREVIEW] read @" + (dataSpec.position / 1024) + "KB: " + e.getMessage()
					+ " → end of stream";
			Log.d(tag, message);
			endOfStream = true;
			return 0L;
		}
	}

	@Override
	public void close() {
		upstream.close();
	}

	@Override
	public Map<String, List<String>> getResponseHeaders() {
		return upstream.getResponseHeaders();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// -1 is the DataSource end-of-input result.
		if (endOfStream) return -1;

		try {
			return upstream.read(buffer, offset, length);
		} catch (PreviewException e) {
			String message = "[PREVIEW] read (continued): " + e.getMessage() + " → end of stream";
			Log.d(tag, message);
			endOfStream = true;
			return -1;
		}
	}

	@Override
	public Uri getUri() {
		Uri current = upstream.uri;
		// Prefers upstream's uri and falls back to the one from the last open.
		return current != null ? current : uri;
	}

	@Override
	public void addTransferListener(TransferListener transferListener) {
		upstream.addTransferListener(transferListener);
	}
}
