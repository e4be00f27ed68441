package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.util.zip.CRC32;

/**
 * Byte helpers for the SOCKS5 messages and the tunnel diagnostics.
 */
public final class ByteUtil {

	private ByteUtil() {
	}

	/** Reads the bytes as one big-endian unsigned number, e.g. a port {0x1F, 0x90} gives 8080. */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// An int keeps only the last four bytes, so a fifth byte shifts the first out. Four
			// bytes starting at 0x80 or above give a negative value.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** Writes the value big-endian into the given number of bytes. */
	public static byte[] intToBytes(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			// The cast keeps the low 8 bits, and higher bits that don't fit are dropped, e.g. 8080
			// written in one byte gives 0x90.
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/** Printable ASCII as it is, every other byte as [hex], for logs. */
	public static String makePrintableString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Java bytes are signed, so 0x80 to 0xFF are negative and go to the hex branch.
			if (b >= 0x20 && b < 0x7F) {
				sb.append((char) b);
			} else {
				sb.append(String.format("[%02X]", b & 0xFF));
			}
		}
		return sb.toString();
	}

	/** CRC32 of the bytes, the checksum the gateway answers a diagnostic batch with. */
	public static long calculateCheckSum(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}
}
