package com.lanlatix.libchunk;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class ChunkQueue {
    // outgoing chunks, each kept as the bytes it had when it was added

    private Vector packets = new Vector();

    public final synchronized void add(Chunk chunk) {
        byte[] bytes = chunk.serialize();
        if (bytes != null) {
            packets.addElement(bytes);
        }
    }

    public final synchronized int size() {
        return packets.size();
    }

    // writes every queued chunk in order and empties the queue
    public final synchronized void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < packets.size(); i++) {
            out.write((byte[]) packets.elementAt(i));
        }
        packets.removeAllElements();
    }
}
