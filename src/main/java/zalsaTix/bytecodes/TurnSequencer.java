/*
 * Runs providers strictly in the order they were wrapped. sequenced takes the next ticket at wrap
 * time, and the returned provider waits on lock until turn reaches that ticket, runs the wrapped
 * provider, then advances turn and wakes all waiters. Each wrapped provider must be called exactly
 * once, or later tickets wait forever.
 */
package zalsaTix.bytecodes;

public final class TurnSequencer {

    private volatile int turn = 1;
    private volatile int ticket = 0;
    private final Object lock = new Object();

    public Provider<ReplicationBatch> sequenced(final Provider<ReplicationBatch> provider) {
        final int myTicket = ++ticket;
        return new Provider<ReplicationBatch>() {

            @Override
            public ReplicationBatch provide() {
                return runInTurn();
            }

            public ReplicationBatch runInTurn() {
                ReplicationBatch batch;
                synchronized (lock) {
                    // Interruptions go to Errors.handle; if it returns, the thread keeps waiting
                    // for its turn.
                    while (myTicket != turn) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Errors.handle(e);
                        }
                    }
                    try {
                        batch = provider.provide();
                    } finally {
                        ++turn;
                        lock.notifyAll();
                    }
                }
                return batch;
            }

        };
    }

}
