/*
 * Holds Segment, a run of bytes placed at an offset. Segments order by ascending offset, so
 * DiffWriter.applyPatch can sort its changes before building a patch.
 */
package zalsaTix.bytecodes;

public final class Segments {
    public static final class Segment implements Comparable {
        public int offset;
        public byte[] data;

        public Segment(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }

        public Segment() {
        }

        /**
         * Casts its argument to Segment, so comparing a Segment with any other type throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object target) {
            return compareOffset((Segment) target);
        }

        public int compareOffset(Segment other) {
            return Integer.valueOf(offset).compareTo(other.offset);
        }
    }

}
