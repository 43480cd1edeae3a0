/*
 * Adapts a Codec to the Serializer interface by forwarding every call to the wrapped codec's write
 * and read.
 */
package zalsaTix.bytecodes;

public final class CodecSerializer<T> implements Serializer<T> {
    private final Codec<T> codec;

    public CodecSerializer(Codec<T> codec) {
        this.codec = codec;
    }

    @Override
    public void serialize(DataWriter writer, T value) {
        codec.write(writer, value);
    }

    @Override
    public Object deserialize(DataReader reader) {
        return codec.read(reader);
    }
}
