/*
 * Builds a sparse patch. Bytes written to the DataWriter are packed contiguously, skip records
 * gaps between them, and each run of written bytes becomes a BlockId span whose msb is its logical
 * offset and whose lsb is its length. toPatch closes the last run and returns a PageWriter that
 * replays each span at the base block's msb plus the span's offset. applyPatch drives this from
 * segments sorted by offset.
 */
package zalsaTix.bytecodes;

public final class DiffWriter {
    public final DataWriter buffer;
    long lastPosition;
    long logicalOffset;
    ItemList<BlockId> spans;

    public DiffWriter(DataWriter buffer) {
        this.buffer = buffer;
        buffer.seek(0);
        lastPosition = 0;
        logicalOffset = 0;
        spans = new ItemList<BlockId>();
    }

    public void skip(int len) {
        if (len < 0) {
            Errors.fail();
        }
        if (len == 0) {
            return;
        }
        // Bytes written since the last skip form one span; an empty run adds nothing, so
        // consecutive skips merge into one gap.
        long spanLength = (buffer.position() - lastPosition);
        if (spanLength < 0) {
            Errors.fail();
        }
        if (spanLength > 0) {
            spans.add(new BlockId(logicalOffset, (int) spanLength));
        }
        // The logical offset moves past both the span and the gap: writing 4 bytes, skipping 10
        // and writing 3 gives spans (0,4) and (14,3).
        logicalOffset += spanLength + len;
        lastPosition = buffer.position();
    }

    public PageWriter toPatch(BlockId source) {
        long spanLength = (buffer.position() - lastPosition);
        if (spanLength < 0) {
            Errors.fail();
        }
        if (spanLength > 0) {
            spans.add(new BlockId(logicalOffset, (int) spanLength));
        }
        byte[] patchBuffer = new byte[buffer.size()];
        ArrayUtil.copy(buffer.array(), 0, patchBuffer, 0, patchBuffer.length);
        return new PatchData(patchBuffer, spans, source);
    }

    static class PatchData implements PageWriter {
        private byte[] data;
        private ItemList<BlockId> spans;
        private BlockId base;

        public PatchData(byte[] data, ItemList<BlockId> spans, BlockId base) {
            this.data = data;
            this.spans = spans;
            this.base = base;
        }

        @Override
        public void writeTo(ByteSink buffer) {
            int dstart = 0;
            for (int i = 0, len = spans.size(); i < len; ++i) {
                BlockId span = spans.get(i);
                // Spans sit back to back in data, so dstart advances by each span's length while
                // the target offset comes from the span itself.
                buffer.write(base.msb + span.msb, data, dstart, span.lsb);
                dstart += span.lsb;
            }
        }
    }

    public static PageWriter applyPatch(BlockId source, ItemList<Segments.Segment> changes, DataWriter target) {
        changes.sort();
        DiffWriter dw = new DiffWriter(target);
        int cur = 0;
        for (Segments.Segment c : changes) {
            // For a 100-byte source with changes at offset 5 (3 bytes) and offset 20 (2 bytes),
            // this skips 5, writes 3, skips 12 and writes 2, giving spans (5,3) and (20,2).
            // Overlapping segments make the gap negative, and skip rejects that.
            dw.skip(c.offset - cur);
            cur = c.offset + c.data.length;
            if (cur > source.lsb) {
                Errors.fail(cur + " Over " + source.lsb);
            }
            dw.buffer.writeBytes(c.data);
        }
        return dw.toPatch(source);
    }
}
