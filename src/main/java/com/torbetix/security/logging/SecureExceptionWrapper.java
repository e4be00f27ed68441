package com.torbetix.security.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;

/**
 * The SecureExceptionWrapper wraps a Throwable instance and returns a new
 * Throwable with any of the logged contents replaced to remove newline
 * characters ('\n').
 *
 */
public class SecureExceptionWrapper extends Throwable {
	private static final long serialVersionUID = 8537216311600073338L;
	private final Throwable wrappedThrowable;
	private String cleansedStackTrace;
	public static final String THROWABLE_CYCLE = "<cycle in throwable graph>";

	/**
	 * Constructs a new SecureExceptionWrapper instance wrapping the provided
	 * wrappedThrowable.
	 * 
	 * @param wrappedThrowable The Throwable to be tamper-resistant securely logged
	 *                         using the SecureLogger.
	 */
	public SecureExceptionWrapper(Throwable wrappedThrowable) {
		// The wrapped throwable must be non-null, since the constructor builds the trace at once
		// and that calls toString on it.
		this.wrappedThrowable = wrappedThrowable;
		// build and cache the cleansed stack trace eagerly
		this.getStackTraceString();
	}

	/*
	 * Overridden Methods
	 */

	@Override
	public synchronized Throwable getCause() {
		return wrappedThrowable.getCause();
	}

	@Override
	public StackTraceElement[] getStackTrace() {
		return wrappedThrowable.getStackTrace();
	}

	@Override
	public void setStackTrace(StackTraceElement[] stackTrace) {
		wrappedThrowable.setStackTrace(stackTrace);
	}

	@Override
	public String toString() {
		return SecureLoggerUtil.escapeMessage(wrappedThrowable.toString());
	}

	@Override
	public String getLocalizedMessage() {
		return SecureLoggerUtil.escapeMessage(wrappedThrowable.getLocalizedMessage());
	}

	@Override
	public String getMessage() {
		return SecureLoggerUtil.escapeMessage(wrappedThrowable.getMessage());
	}

	@Override
	public void printStackTrace(PrintWriter printWriter) {
		// Unlike the PrintStream overload, no trailing line separator is added here.
		printWriter.write(this.getStackTraceString());
	}

	@Override
	public void printStackTrace(PrintStream printStream) {
		printStream.println(this.getStackTraceString());
	}

	@Override
	public void printStackTrace() {
		System.err.println(this.getStackTraceString());
	}

	/**
	 * Build a stack trace string with all the nested exceptions.
	 * 
	 * @return A cleaned-up string represent the stack trace with all its caus with
	 *         newlines escaped.
	 */
	public String getStackTraceString() {
		// Built once and cached; later changes to the wrapped throwable's stack trace are not
		// reflected in the returned string.
		if (cleansedStackTrace == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The identity map tracks throwables already printed, so a cause or suppressed
				// chain that loops back stops at the cycle marker instead of recursing forever.
				baos = stackTraceString(baos, "", wrappedThrowable, new IdentityHashMap<Throwable, Boolean>());
				cleansedStackTrace = new String(baos.toByteArray(),Charset.defaultCharset());
			} catch (IOException e) {
				// On a write failure the cached trace becomes this error text, so it is never
				// rebuilt for this instance.
				cleansedStackTrace = "ERROR: " + SecureLoggerUtil.escapeMessage(e.toString());
			}
		}

		return cleansedStackTrace;
	}

	/**
	 * Build a stack trace string with all the nested exceptions.
	 * 
	 * @param baos   A ByteArrayOutputStream used to write the stack trace.
	 * @param indent A String representing the identation of the stack trace cause.
	 * @param t      The source Throwable for the stack trace being built.
	 * @return baos
	 * @throws IOException
	 */
	private ByteArrayOutputStream stackTraceString(ByteArrayOutputStream baos, String indent, Throwable t, IdentityHashMap<Throwable,Boolean> visitedNodes)
			throws IOException {

		// The throwable line is escaped, but the frame lines below are written as-is from
		// StackTraceElement.toString.
		String throwableString = t.toString();
		String cleansedString = SecureLoggerUtil.escapeMessage(throwableString);

		// getBytes here uses the platform default charset, matching the decode in
		// getStackTraceString.
		baos.write(indent.getBytes());
		baos.write(cleansedString.getBytes());
		baos.write("\n".getBytes());

		// A repeated throwable still gets its header line printed; only its frames and children
		// are skipped, and the marker has no trailing newline.
		if (visitedNodes.containsKey(t)) {
			baos.write(indent.getBytes());
			baos.write(THROWABLE_CYCLE.getBytes());
			return baos;
		}

		visitedNodes.put(t, true);
		StackTraceElement[] stack = t.getStackTrace();
		if (stack != null) {
			for (StackTraceElement stackTraceElement : stack) {
				baos.write(indent.getBytes());
				baos.write("\tat ".getBytes());
				baos.write(stackTraceElement.toString().getBytes());
				baos.write("\n".getBytes());
			}
		}

		Throwable[] suppressedExceptions = t.getSuppressed();
		if (suppressedExceptions != null) {
			for (Throwable parent : suppressedExceptions) {
				baos.write(indent.getBytes());
				baos.write("\tSuppressed: \n".getBytes());
				// Each nesting level adds one tab to the indent, for suppressed exceptions and
				// causes alike.
				baos = stackTraceString(baos, indent + "\t", parent, visitedNodes);
			}
		}

		Throwable parent = t.getCause();
		if (parent != null) {
			baos.write(indent.getBytes());
			baos.write("Caused by: \n".getBytes());
			baos = stackTraceString(baos, indent + "\t", parent, visitedNodes);
		}

		return baos;

	}

}
