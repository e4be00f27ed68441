package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.nio.ByteBuffer;

/**
 * The socket-id header of the tunnel's binary frames: a 4-byte big-endian signed id, then the
 * payload.
 */
public final class SocketUtil {

	private static final int HEADER_LENGTH = 4;

	private SocketUtil() {
	}

	public static Integer getSocketHeader(ByteBuffer frame) {
		// An absolute get, so the position does not move and the header stays in the frame. Throws
		// if fewer than 4 bytes remain.
		return frame.getInt(frame.position());
	}

	/** A buffer whose backing array holds only the payload. */
	public static ByteBuffer removeSocketHeader(ByteBuffer frame) {
		// A frame shorter than 4 bytes gives a negative size and throws.
		byte[] payload = new byte[frame.remaining() - HEADER_LENGTH];
		// The duplicate leaves the caller's position unchanged.
		frame.duplicate().position(frame.position() + HEADER_LENGTH).get(payload);
		return ByteBuffer.wrap(payload);
	}

	/** The payload's remaining bytes behind the header, ready to send. */
	public static ByteBuffer addSocketHeader(ByteBuffer payload, int socketId) {
		ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + payload.remaining());
		// The duplicate leaves the payload's position unchanged.
		frame.putInt(socketId).put(payload.duplicate());
		return frame.flip();
	}
}
