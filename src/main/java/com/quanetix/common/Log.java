/*
 * Builds trace lines one function at a time. func opens an entry line, log calls append name=value
 * pairs to the open line, and end prints it; leavePrint or leave open and print an exit line. When
 * tracing is off, no line is ever created and every call does nothing.
 */
package com.quanetix.common;

/**
 * Function entry/exit trace on stderr, on only when "enabled" is true in the "log" part of Config.
 * A line is collected by func or leavePrint and the log calls after it, and printed by end.
 */
public final class Log {

	/**
	 * Read once when the class loads; later config changes have no effect.
	 */
	private static final boolean enabled = Config.getBool("log", "enabled");

	private final String name;
	private StringBuilder line;

	private Log(String name) {
		this.name = name;
	}

	public static Log func(String name) {
		Log log = new Log(name);
		if (enabled)
			log.line = new StringBuilder("> ").append(name);
		// A Log is returned even when tracing is off, so callers can chain calls without checks.
		return log;
	}

	public Log log(String name, Object value) {
		if (enabled)
			line.append(' ').append(name).append('=').append(value);
		return this;
	}

	public Log logHex(String name, long value) {
		return log(name, HEX.toString(value));
	}

	/**
	 * Logs only the length, never the bytes.
	 */
	public Log logLen(String name, byte[] value) {
		return log(name, value == null ? null : value.length);
	}

	public Log end() {
		if (enabled)
			System.err.println(line);
		return this;
	}

	public void failed(Exception e) {
		// Printed at once on its own line, apart from any line being collected.
		if (enabled)
			System.err.println("! " + name + " failed: " + e);
	}

	public void leave() {
		leavePrint().end();
	}

	public Log leavePrint() {
		if (enabled)
			line = new StringBuilder("< ").append(name);
		return this;
	}
}
