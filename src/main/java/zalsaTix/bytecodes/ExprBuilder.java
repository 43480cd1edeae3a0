/*
 * Factory for the trees that ExprEval walks: node builds an inner Node from a kind and its
 * children, and literal builds a CONST leaf. A node's fields are final, so withChildren returns a
 * new node with the same kind. A Literal returns itself from withChildren because it has no
 * children to replace.
 */
package zalsaTix.bytecodes;

/**
 * Builds expression nodes. A node is a kind with its children; a Literal holds a value and has no
 * children.
 */
public final class ExprBuilder {

    public static class Node {
        public final ExprKind kind;
        public final Node[] children;

        Node(ExprKind kind, Node[] children) {
            this.kind = kind;
            this.children = children;
        }

        public Node withChildren(Node[] c) {
            return new Node(kind, c);
        }

        /**
         * The value when this is a Literal holding an instance of cls, otherwise null.
         */
        public <T> T literalOf(Class<T> cls) {
            // Returns null both for a non-Literal and for a Literal whose value is null or of
            // another class, so a null result does not tell these cases apart.
            if (this instanceof Literal && cls.isInstance(((Literal) this).value)) {
                return cls.cast(((Literal) this).value);
            }
            return null;
        }

        @Override
        public String toString() {
            return ExpressionUtil.dump(this, 0);
        }
    }

    public static final class Literal extends Node {
        public final Object value;

        Literal(Object value) {
            // A Literal's children array stays null, so code that walks children must handle CONST
            // before it indexes children.
            super(ExprKind.CONST, null);
            this.value = value;
        }

        public Object value() {
            return value;
        }

        @Override
        public Node withChildren(Node[] c) {
            return this;
        }
    }

    public Node node(ExprKind kind, Node... children) {
        return new Node(kind, children);
    }

    public Literal literal(Object v) {
        return new Literal(v);
    }
}
