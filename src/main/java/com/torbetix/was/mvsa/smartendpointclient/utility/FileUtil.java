/*
 * Each call reads or writes a whole file as UTF-8, and a write replaces any existing content.
 * Names go through Path.of, so a relative name resolves against the working directory unless the
 * temp variants are used.
 */
package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Saves and reads the endpoint's small files by name, in the working directory or in the
 * java.io.tmpdir directory.
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static void saveToLocalFile(String fileName, String content) throws IOException {
		Files.writeString(Path.of(fileName), content, StandardCharsets.UTF_8);
	}

	public static String readFromLocalFile(String fileName) throws IOException {
		return Files.readString(Path.of(fileName), StandardCharsets.UTF_8);
	}

	public static void saveToTempFile(String fileName, String content) throws IOException {
		Files.writeString(tempFile(fileName), content, StandardCharsets.UTF_8);
	}

	public static String readFromTempFile(String fileName) throws IOException {
		return Files.readString(tempFile(fileName), StandardCharsets.UTF_8);
	}

	/**
	 * A missing file is not an error. Other I/O failures come out as an unchecked
	 * IllegalStateException, unlike the read and write methods, which throw IOException. The name
	 * resolves as in the local methods, not under java.io.tmpdir.
	 */
	public static void deleteFile(String fileName) {
		try {
			Files.deleteIfExists(Path.of(fileName));
		} catch (IOException e) {
			throw new IllegalStateException("Failed to delete " + fileName, e);
		}
	}

	private static Path tempFile(String fileName) {
		return Path.of(System.getProperty("java.io.tmpdir"), fileName);
	}
}
