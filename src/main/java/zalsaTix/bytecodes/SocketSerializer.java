/*
 * Writes a Socket as id, source, destination and actions, then a tag length and the tag bytes, and
 * reads the same fields back in that order.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Replication.Socket;

public class SocketSerializer implements ObjectSerializer {

	private final static byte[] EMPTY_TAG = new byte[0];

	/**
	 * 16+8+8+4+4 in FieldSizes widths, the fixed fields written before the tag bytes.
	 */
	public final static int HEADER_SIZE = 40;
	public static ObjectSerializer<Socket> INSTANCE = new SocketSerializer();

	public void write(DataWriter writer, Socket socket) {

		writer.writeUUID(socket.ID);
		writer.writeLong(socket.SourceAddress);
		writer.writeLong(socket.DestAddress);
		writer.writeInt(socket.Actions);
		if (socket.Tag == null) {
			writer.writeInt(-1);
		} else {
			writer.writeInt(socket.Tag.length);
			writer.writeBytes(socket.Tag, 0, socket.Tag.length);
		}
	}

	public Socket read(DataReader reader) {

		// Java evaluates arguments left to right, so the UUID and both longs are read in the order
		// they were written.
		Socket socket = Socket.Create(reader.readUUID(), reader.readLong(), reader.readLong(), null);
		socket.Actions = reader.readInt();
		int len = reader.readInt();
		// -1 restores null; 0 yields the shared empty array.
		if (len == -1) {
			socket.Tag = null;
		} else if (len == 0) {
			socket.Tag = EMPTY_TAG;
		} else {
			socket.Tag = reader.readBytes(len);
		}
		return socket;
	}

	@Override
	public void serialize(DataWriter writer, Object value) {
		write(writer, (Socket) value);
	}

	@Override
	public Object deserialize(DataReader reader) {
		return read(reader);
	}

}
