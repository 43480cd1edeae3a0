/*
 * Holds named log channels as static singletons, plus aliases for the ErrorCode kinds. Every
 * channel funnels through Channel.write, which prints "name: message" to System.err. A channel
 * built as fatal throws IllegalStateException there instead, and of the channels here only fail is
 * fatal. The report, expect, cacheSwapped and release helpers only format a message before that
 * call.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Log channels and the throwing error kinds. */
public final class Diagnostics {

	public static final ErrorCode Closed = ErrorCode.CLOSED;
	public static final ErrorCode Modified = ErrorCode.MODIFIED;
	public static final ErrorCode Schema = ErrorCode.SCHEMA;
	public static final ErrorCode Lifecycle = ErrorCode.LIFECYCLE;

	public static final Channel sink = new Channel("sink", false);
	public static final Channel writer = new Channel("writer", false);
	public static final Channel log = new Channel("log", false);
	public static final Channel typeWarnings = new Channel("type", false);
	public static final Channel events = new Channel("events", false);
	public static final Channel trace = new Channel("trace", false);
	public static final Channel SizeReporter = new Channel("size", false);
	public static final Channel kindCheck = new Channel("kind", false);
	public static final Channel fail = new Channel("fail", true);

	public static void log(String msg) {
		log.write(msg);
	}

	/** One channel: logs to System.err, or throws if fatal. */
	public static final class Channel {
		final String name;
		final boolean fatal;
		/**
		 * The set is backed by a concurrent map, so report(String) can skip repeated keys when
		 * called from several threads; nothing here ever removes a key.
		 */
		final Set<String> seen = Collections
				.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

		Channel(String name, boolean fatal) {
			this.name = name;
			this.fatal = fatal;
		}

		/**
		 * The generic return type lets callers write return channel.write(...) in any method; a
		 * non-fatal channel returns null.
		 */
		public <T> T write(Object msg) {
			if (fatal) {
				throw new IllegalStateException(name + ": " + msg);
			}
			System.err.println(name + ": " + msg);
			return null;
		}

		public void write(String msg, String detail) {
			write((Object) (msg + detail));
		}

		public void report(Object... args) {
			write((Object) Arrays.deepToString(args));
		}

		/** Warns once per key. */
		public void report(String key) {
			// Set.add returns false for a key already seen, so each key prints at most once per
			// channel.
			if (seen.add(key)) {
				write((Object) key);
			}
		}

		public void report(int cap, int size) {
			write((Object) ("value larger than its slot " + size + " > " + cap));
		}

		/** Reports unless args are (expected, actual) and equal. */
		public void expect(Object... args) {
			// expect(3, 3) stays silent, while expect(3, 4) and expect(1, 2, 3) both report all
			// their arguments.
			if (args.length != 2 || !Objects.equals(args[0], args[1])) {
				report(args);
			}
		}

		public void cacheSwapped(String key, long limit, long bytes) {
			write((Object) (key + " " + bytes + " > " + limit));
		}

		public void release(String key, int oldCap, int newCap) {
			write((Object) (key + " " + oldCap + " -> " + newCap));
		}
	}
}
