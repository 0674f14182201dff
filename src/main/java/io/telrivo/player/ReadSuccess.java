/*
 * Read result that carries the bytes returned by a successful read.
 */
package io.telrivo.player;

public final class ReadSuccess extends n0.j_2 {
	public final byte[] data;

	public ReadSuccess(byte[] data) {
		this.data = data;
	}
}
