/*
 * present is kept apart from value, so a present null can be told from absence. empty always
 * returns the one shared instance, cast to the caller's type, which works because it carries no
 * value.
 */
package zalsaTix.bytecodes;

/** A value that may be absent. */
public final class OptionalResult<T> {
	private static final OptionalResult<Object> EMPTY = new OptionalResult<Object>(false, null);

	public final boolean present;
	public final T value;

	private OptionalResult(boolean present, T value) {
		this.present = present;
		this.value = value;
	}

	public static <T> OptionalResult<T> of(T value) {
		return new OptionalResult<T>(true, value);
	}

	@SuppressWarnings("unchecked")
	public static <T> OptionalResult<T> empty() {
		return (OptionalResult<T>) EMPTY;
	}
}
