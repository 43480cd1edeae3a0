/*
 * A mutable identity for one replication message: a UUID, source and destination addresses, an
 * optional tag and an Actions counter. Empty gives zero addresses, no tag and a fresh random UUID
 * on every call.
 */
package zalsaTix.LocalServer.Replication;

import java.util.UUID;

/**
 * Identifies a replication message between databases
 */
public final class Socket {
    public long SourceAddress;
    public long DestAddress;
    public UUID ID;
    public byte[] Tag;

    public static Socket Create(UUID id, long sourceAddr, long destAddr, byte[] tag) {
        return new Socket(id, sourceAddr, destAddr, tag);
    }

    public static Socket Empty() {
        return Socket.Create(UUID.randomUUID(), 0, 0, null);
    }

    public Socket(UUID id, long sourceAddr, long destAddr, byte[] tag) {
        this.ID = id;
        this.SourceAddress = sourceAddr;
        this.DestAddress = destAddr;
        this.Tag = tag;
    }

    public int Actions = 0;
}
