/*
 * Registers value types, each with a numeric tag, a Java class, a byte size (-1 when variable) and
 * a serializer, and uses them to tag values in a stream. Each constant's constructor enters itself
 * in typesByTag and typesByClass, so those tables, declared above the constants, must be
 * initialized first, and a repeated tag fails. write picks a type from the value's runtime class,
 * with null mapping to NULL_TOKEN and unregistered classes to OBJECT, then writes the type and the
 * payload; read reads the type and dispatches to its serializer. Boxed types reuse the primitive
 * serializers behind a one-byte null flag.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.IFunction;
import zalsaTix.LocalServer.MemoryStream;
import zalsaTix.LocalServer.UString;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public final class ValueType {

	/**
	 * Common base for the anonymous serializers; it adds no members.
	 */
	private static abstract class BaseSerializer<T> implements TypeSerializer<T> {
	}

	/**
	 * Puts a null flag in front of another serializer's payload, giving a nullable form to a
	 * serializer that has none.
	 */
	private static final class ComparableWrapper<T extends Comparable<T>> extends BaseSerializer {
		private final TypeSerializer<T> serializer;

		public ComparableWrapper(TypeSerializer<T> serv) {
			serializer = serv;
		}

		public void write(DataWriter writer, T obj) {
			// When writeNullFlag returns true, no payload follows; read mirrors this by returning
			// null when readNullFlag is true.
			if (writer.writeNullFlag(obj == null)) {
				return;
			}
			serializer.serialize(writer, obj);
		}

		public T read(DataReader reader) {
			if (reader.readNullFlag()) {
				return null;
			}
			return (T) serializer.deserialize(reader);
		}

		@Override
		public boolean accepts(Object value) {
			// Accepts whatever the inner serializer accepts, plus null.
			if (serializer.accepts(value)) {
				return true;
			}
			return value == null;
		}

		@Override
		public void serialize(DataWriter writer, Object value) {
			write(writer, (T) value);
		}

		@Override
		public Object deserialize(DataReader reader) {
			return read(reader);
		}

	}

	private static abstract class ComparableSerializer<T extends Comparable<T>> extends BaseSerializer<T> {
		/**
		 * Wraps this serializer in the null-flag form; BIG_DECIMAL, BIG_INTEGER, UUID_TYPE and
		 * DATE are registered this way.
		 */
		public ComparableWrapper<T> asWrapper() {
			return new ComparableWrapper<T>(this);
		}
	}

	/**
	 * A class with no entry falls back to OBJECT; int.class and Integer.class are separate keys,
	 * mapping to INT and BOXED_INT.
	 */
	public static ValueType forClass(Class<?> valueClass) {
		ValueType type = typesByClass.get(valueClass);
		return (type != null) ? type : OBJECT;
	}

	/**
	 * Null maps to NULL_TOKEN before any class lookup, so getClass is never called on null.
	 */
	private static ValueType typeOf(Object value) {
		return (value == null) ? NULL_TOKEN : forClass(value.getClass());
	}

	/**
	 * Type first, then payload: writing the value 5 looks up Integer.class, writes BOXED_INT as
	 * the type, then its null flag and the int through INT's serializer.
	 */
	public static void write(DataWriter writer, Object value) {
		ValueType type = typeOf(value);
		writer.writeType(type);
		type.getSerializer().serialize(writer, value);
	}

	/**
	 * Relies on write's layout: the type read first chooses the serializer that decodes the rest.
	 */
	public static Object read(DataReader reader) {
		ValueType valueType = reader.readType();
		return valueType.getSerializer().deserialize(reader);
	}

	public boolean isPrimitive() {
		// Tags below 26 count as primitive: NONE, the eight primitives, their boxed forms,
		// BIG_DECIMAL, BIG_INTEGER, UUID_TYPE, DATE and STRING, so this depends on the tag
		// numbering below.
		return tag < BYTE_ARRAY.tag;
	}

	public boolean isPlainValue() {
		if (isPrimitive()) {
			return true;
		}
		// USTRING is the one non-primitive tag treated as a plain value.
		if (tag == USTRING.tag) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public TypeSerializer<Object> getSerializer() {
		// The unchecked cast lets callers pass any Object; type checks happen where each
		// serializer casts the value.
		return (TypeSerializer<Object>) serializer;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Indexed by tag, so tags must lie in 0..63; filled as each constant is constructed.
	 */
	public static final ValueType[] typesByTag = new ValueType[64];
	/**
	 * Declared before the constants so it exists when their constructors register; NONE, which has
	 * no class, is never entered.
	 */
	private static final KeyValueMap<Class<?>, ValueType> typesByClass = new KeyValueMap<Class<?>, ValueType>(512);

	/**
	 * Index into typesByTag; it also orders the types for isPrimitive.
	 */
	public final byte tag;
	public final Class<?> javaClass;
	/**
	 * Encoded width in bytes, or -1 when the payload varies in length.
	 */
	public final int size;

	public final TypeSerializer<?> serializer;

	private ValueType(byte tag, Class<?> javaClass, int size, TypeSerializer<?> serializer) {
		// NullToken is initialized before any entry is registered, including NULL_TOKEN's own.
		NullToken.init();
		// A tag already taken fails, so each tag names one type.
		if (typesByTag[tag] != null) {
			Errors.fail();
		}
		this.tag = tag;
		this.javaClass = javaClass;
		this.size = size;
		this.serializer = serializer;
		typesByTag[tag] = this;
		if (javaClass != null) {
			typesByClass.putNew(javaClass, this);
		}
	}

	/**
	 * Casts the int tag to byte; the tags used here stay at 36 or below.
	 */
	private static <T extends Comparable<T>> ValueType create(int tag, Class<?> javaClass, int size,
			TypeSerializer<T> serializer) {
		return new ValueType((byte) tag, javaClass, size, serializer);
	}

	// nullable form of a fixed-size type: one extra byte holds the null flag
	private static <T extends Comparable<T>> ValueType createComparable(int tag, int elementTag, Class<T> javaClass) {
		// The element type must already be registered; otherwise this lookup yields null and
		// reading its size throws NullPointerException, which is why the boxed constants come
		// after the primitives.
		ValueType elementType = typesByTag[elementTag];
		if (elementType.size < 1) {
			Errors.fail();
		}
		// One flag byte plus the element width: BOXED_LONG is 1 + 8 = 9 and BOXED_BOOLEAN is 1 + 1
		// = 2.
		return create((byte) tag, javaClass, 1 + elementType.size, new ComparableWrapper(elementType.serializer));
	}

	/**
	 * Tag 0 has no class, so forClass never returns it, and it has no serializer.
	 */
	public final static ValueType NONE = create(0, null, 0, null);

	/**
	 * Primitive types write the bare value with no null flag, so their size equals the FieldSizes
	 * width.
	 */
	public final static ValueType BOOLEAN = create(1, boolean.class, FieldSizes.BOOLEAN_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Boolean value) {
					writer.writeBoolean(value);
				}

				public Boolean read(DataReader reader) {
					return reader.readBoolean();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Boolean;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Boolean) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType BYTE = create(2, byte.class, FieldSizes.BYTE_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Byte value) {
					writer.writeByte(value);
				}

				public Byte read(DataReader reader) {
					return reader.readByte();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Byte;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Byte) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType CHAR = create(3, char.class, FieldSizes.CHAR_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Character value) {
					writer.writeChar(value);
				}

				public Character read(DataReader reader) {
					return reader.readChar();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Character;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Character) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType SHORT = create(4, short.class, FieldSizes.SHORT_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Short value) {
					writer.writeShort(value);
				}

				public Short read(DataReader reader) {
					return reader.readShort();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Short;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Short) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType INT = create(5, int.class, FieldSizes.INT_SIZE, new ComparableSerializer() {
		public void write(DataWriter writer, Integer value) {
			writer.writeInt(value);
		}

		public Integer read(DataReader reader) {
			return reader.readInt();
		}

		@Override
		public boolean accepts(Object value) {
			return value instanceof Integer;
		}

		@Override
		public void serialize(DataWriter writer, Object value) {
			write(writer, (Integer) value);
		}

		@Override
		public Object deserialize(DataReader reader) {
			return read(reader);
		}
	});

	public final static ValueType LONG = create(6, long.class, FieldSizes.LONG_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Long value) {
					writer.writeLong(value);
				}

				public Long read(DataReader reader) {
					return reader.readLong();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Long;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Long) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType FLOAT = create(7, float.class, FieldSizes.FLOAT_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Float value) {
					writer.writeFloat(value);
				}

				public Float read(DataReader reader) {
					return reader.readFloat();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Float;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Float) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType DOUBLE = create(8, double.class, FieldSizes.DOUBLE_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Double value) {
					writer.writeDouble(value);
				}

				public Double read(DataReader reader) {
					return reader.readDouble();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Double;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Double) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	/**
	 * Nullable boxed forms with tags 11 to 18, each wrapping the primitive whose tag is 10 lower.
	 */
	public final static ValueType BOXED_BOOLEAN = createComparable(11, 1, Boolean.class);
	public final static ValueType BOXED_BYTE = createComparable(12, 2, Byte.class);
	public final static ValueType BOXED_CHAR = createComparable(13, 3, Character.class);
	public final static ValueType BOXED_SHORT = createComparable(14, 4, Short.class);
	public final static ValueType BOXED_INT = createComparable(15, 5, Integer.class);
	public final static ValueType BOXED_LONG = createComparable(16, 6, Long.class);
	public final static ValueType BOXED_FLOAT = createComparable(17, 7, Float.class);
	public final static ValueType BOXED_DOUBLE = createComparable(18, 8, Double.class);

	/**
	 * Variable width, so it cannot go through createComparable, which requires a positive element
	 * size; asWrapper adds the null flag instead.
	 */
	public final static ValueType BIG_DECIMAL = new ValueType((byte) 21, BigDecimal.class, -1,
			new ComparableSerializer() {
				public void write(DataWriter writer, BigDecimal value) {
					writer.writeDecimal(value);
				}

				public BigDecimal read(DataReader reader) {
					return reader.readDecimal();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof BigDecimal;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (BigDecimal) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			}.asWrapper());

	public final static ValueType BIG_INTEGER = new ValueType((byte) 22, BigInteger.class, -1,
			new ComparableSerializer() {
				public void write(DataWriter writer, BigInteger value) {
					writer.writeBigInteger(value);
				}

				public BigInteger read(DataReader reader) {
					return reader.readBigInteger();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof BigInteger;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (BigInteger) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			}.asWrapper());

	/**
	 * Fixed 17 bytes: 16 for the UUID plus the null flag added by asWrapper.
	 */
	public final static ValueType UUID_TYPE = new ValueType((byte) 23, UUID.class,
			FieldSizes.UUID_SIZE + FieldSizes.FLAG_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, UUID value) {
					writer.writeUUID(value);
				}

				public UUID read(DataReader reader) {
					return reader.readUUID();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof UUID;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (UUID) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			}.asWrapper());

	/**
	 * Fixed 9 bytes: the 8-byte long width plus the null flag.
	 */
	public final static ValueType DATE = new ValueType((byte) 24, Date.class, FieldSizes.LONG_SIZE + FieldSizes.FLAG_SIZE,
			new ComparableSerializer() {
				public void write(DataWriter writer, Date value) {
					writer.writeDate(value);
				}

				public Date read(DataReader reader) {
					return reader.readDate();
				}

				@Override
				public boolean accepts(Object value) {
					return value instanceof Date;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (Date) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			}.asWrapper());

	/**
	 * No null-flag wrapper: it accepts null, hands it straight to writeString and returns whatever
	 * readString gives.
	 */
	public final static ValueType STRING = new ValueType((byte) 25, String.class, -1,
			new ComparableSerializer() {
				public void write(DataWriter writer, String value) {
					writer.writeString(value);
				}

				public String read(DataReader reader) {
					return reader.readString();
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof String) {
						return true;
					}
					return value == null;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (String) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}

			});

	/**
	 * Length-prefixed bytes: -1 for null, 0 for empty, otherwise the count and then the bytes, so
	 * {1, 2, 3} becomes int 3 followed by three bytes.
	 */
	public final static ValueType BYTE_ARRAY = new ValueType((byte) 26, byte[].class, -1,
			new BaseSerializer<byte[]>() {
				private final byte[] empty = new byte[0];

				@Override
				public void serialize(DataWriter writer, byte[] value) {
					int len = (value == null) ? -1 : value.length;
					writer.writeInt(len);
					if (len > 0) {
						writer.writeBytes(value, 0, value.length);
					}
				}

				public byte[] read(DataReader reader) {
					int len = reader.readInt();
					if (len > 0) {
						return reader.readBytes(len);
					}
					if (len == 0) {
						// Every empty array read back is this one shared instance.
						return empty;
					}
					return null;
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof byte[]) {
						return true;
					}
					return value == null;
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	/**
	 * Maps use MapSerializer for HashMap; OBJECT's read path also decodes through this serializer.
	 */
	public final static ValueType HASH_MAP = new ValueType((byte) 27, HashMap.class, -1,
			new MapSerializer<>(HashMap.class));

	/**
	 * Fallback for classes with no registered type; it accepts any value.
	 */
	public final static ValueType OBJECT = new ValueType((byte) 28, Object.class, -1, new BaseSerializer<Object>() {
		@Override
		public void serialize(DataWriter writer, Object value) {
			// Never reached with null through write, since null maps to NULL_TOKEN; the runtime
			// class picks the serializer.
			SerializerLookup.lookup(value.getClass()).serialize(writer, value);
		}

		@Override
		public Object deserialize(DataReader reader) {
			// Decoding goes through the HASH_MAP serializer, whatever SerializerLookup chose when
			// writing.
			return HASH_MAP.getSerializer().deserialize(reader);
		}

		@Override
		public boolean accepts(Object value) {
			return true;
		}
	});

	/**
	 * Only a null flag is stored; a non-null value reads back as the FNoneObject.Value instance.
	 */
	public final static ValueType NONE_OBJECT = new ValueType((byte) 29, FNoneObject.class, FieldSizes.FLAG_SIZE,
			new BaseSerializer() {

				public void write(DataWriter writer, FNoneObject obj) {
					writer.writeNullFlag(obj == null);
				}

				public FNoneObject read(DataReader reader) {
					if (reader.readNullFlag()) {
						return null;
					}
					return FNoneObject.Value;
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof FNoneObject) {
						return true;
					}
					return value == null;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (FNoneObject) value);

				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	/**
	 * Functions cannot be stored: accepts rejects every value and both directions go to
	 * Errors.fail.
	 */
	public final static ValueType FUNCTION = new ValueType((byte) 30, IFunction.class, -1,
			new BaseSerializer() {

				public void write(DataWriter writer, IFunction obj) {
					Errors.fail();
				}

				public IFunction read(DataReader reader) {
					return Errors.fail();
				}

				@Override
				public boolean accepts(Object value) {
					return false;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (IFunction) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}

			});

	/**
	 * Writes the length, then each element through ValueType.write with its own type, so elements
	 * can mix types and nest; {5, "a"} becomes 2, then BOXED_INT with flag and int, then STRING
	 * with its text.
	 */
	public final static ValueType OBJECT_ARRAY = new ValueType((byte) 31, Object[].class, -1,
			new BaseSerializer<Object[]>() {

				@Override
				public void serialize(DataWriter writer, Object[] value) {
					int len = (value == null) ? -1 : value.length;
					writer.writeInt(len);
					if (len > 0) {
						for (int i = 0; i < len; ++i) {
							ValueType.write(writer, value[i]);
						}
					}
				}

				public Object[] read(DataReader reader) {
					final int len = reader.readInt();
					// -1 gives null; 0 gives a new empty array, not a shared one.
					if (len < 0) {
						return null;
					}
					Object[] value = new Object[len];
					for (int i = 0; i < len; ++i) {
						value[i] = ValueType.read(reader);
					}
					return value;
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof Object[]) {
						return true;
					}
					return value == null;
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType CLASS = new ValueType((byte) 32, Class.class, -1, new BaseSerializer() {

		// Stored as the class name, or null for a null class.
		public void write(DataWriter writer, Class<?> cls) {
			writer.writeString((cls == null) ? null : cls.getName());
		}

		public Class<?> read(DataReader reader) {
			String str = reader.readString();
			if (str == null) {
				return null;
			}
			try {
				// Resolved with Class.forName, which also initializes the class.
				return Class.forName(str);
			} catch (ClassNotFoundException ex) {
				// an unknown class name fails the read
				throw Errors.wrap(ex);
			}
		}

		@Override
		public boolean accepts(Object value) {
			if (value instanceof Class<?>) {
				return true;
			}
			return value == null;
		}

		@Override
		public void serialize(DataWriter writer, Object value) {
			write(writer, (Class<?>) value);
		}

		@Override
		public Object deserialize(DataReader reader) {
			return read(reader);
		}

	});

	/**
	 * BlockId values at the fixed width BlockId.SIZE, with no null flag added here.
	 */
	public final static ValueType TIME_LEASE = new ValueType((byte) 33, BlockId.class, BlockId.SIZE,
			new BaseSerializer() {
				public void write(DataWriter writer, BlockId value) {
					writer.writeBlockId(value);
				}

				public BlockId read(DataReader reader) {
					return reader.readBlockId();
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof BlockId) {
						return true;
					}
					return value == null;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (BlockId) value);

				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}

			});

	/**
	 * typeOf sends every null here, so a null value is written as this type plus a flag written
	 * with true, and it reads back as null.
	 */
	public final static ValueType NULL_TOKEN = new ValueType((byte) 34, NullToken.class, FieldSizes.FLAG_SIZE,
			new BaseSerializer() {

				public void write(DataWriter writer, NullToken nt) {
					writer.writeNullFlag(nt == null);
				}

				public NullToken read(DataReader reader) {
					if (reader.readNullFlag()) {
						return null;
					}
					// A clear flag yields the shared NullToken.VALUE.
					return NullToken.VALUE;
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof NullToken) {
						return true;
					}
					return value == null;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (NullToken) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	public final static ValueType USTRING = new ValueType((byte) 35, UString.class, -1,
			new BaseSerializer() {
				final UString empty = new UString("");

				// The length counts UTF-8 bytes, not characters: "é" gives 2; null writes -1, and
				// an empty string writes 0 with no bytes.
				public void write(DataWriter writer, UString value) {
					int len = -1;
					byte[] data = null;
					if (value != null) {
						try {
							// The Java platform always supports UTF-8, so this catch does not
							// trigger in practice.
							data = value.toString().getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Errors.rethrow(e);
						}
						len = data.length;
					}
					writer.writeInt(len);
					if (len > 0) {
						writer.writeByteArray(data);
					}

				}

				// -1 gives null and 0 the shared empty instance; otherwise len bytes are decoded
				// as UTF-8.
				public UString read(DataReader reader) {
					final int len = reader.readInt();
					if (len == -1) {
						return null;
					}
					// Every empty string read back is the shared empty instance.
					if (len == 0) {
						return empty;
					}
					byte[] data = reader.readBytes(len);
					try {
						return new UString(new String(data, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						return Errors.rethrow(e);
					}

				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof UString) {
						return true;
					}
					return value == null;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (UString) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

	/**
	 * Writes the length and then the stream's bytes; reading builds a MemoryStream on the reader's
	 * own buffer.
	 */
	public final static ValueType MEMORY_STREAM = new ValueType((byte) 36, MemoryStream.class, -1,
			new BaseSerializer() {
				// Returned for every zero-length read, so empty streams share one instance.
				final MemoryStream empty = new MemoryStream();

				public void write(DataWriter writer, MemoryStream value) {
					int len = -1;
					if (value != null) {
						len = value.length;
					}
					writer.writeInt(len);
					if (len > 0) {
						// Takes value.length bytes starting at value.index, not at the start of
						// the buffer, through the helper's buffer access.
						writer.writeBytes(MemoryStream.helper.getBuffer(value), value.index, value.length);
					}
				}

				public MemoryStream read(DataReader reader) {
					final int len = reader.readInt();
					if (len == -1) {
						return null;
					}
					if (len == 0) {
						return empty;
					}
					try {
						// Built at the reader's current position, before the finally block moves
						// it.
						return new MemoryStream(reader.getBuffer(), reader.getPosition(), len);
					} finally {
						// Advances past the payload even if construction throws, so the next read
						// starts after these len bytes.
						reader.setPosition(len + reader.getPosition());
					}
				}

				@Override
				public boolean accepts(Object value) {
					if (value instanceof MemoryStream) {
						return true;
					}
					return value == null;
				}

				@Override
				public void serialize(DataWriter writer, Object value) {
					write(writer, (MemoryStream) value);
				}

				@Override
				public Object deserialize(DataReader reader) {
					return read(reader);
				}
			});

}
