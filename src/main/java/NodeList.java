/**
 * Keeps nodes in a circular doubly linked ring closed by a sentinel, with PI links running one way
 * and QI_2 links the other. addFirst inserts next to the sentinel on its QI_2 side and addLast on
 * its PI side. removeFirst, clear and prevFromHead start from sentinel.PI, the end that addLast
 * grows. A node whose QI_2 is set is passed to S() before being linked again. Iteration keeps
 * state in cursor: nextFromHead or prevFromHead must run before nextFromCursor or prevFromCursor,
 * which follow QI_2 or PI until they reach the sentinel and return null.
 */
final class NodeList {

    /**
     * Start sentinel
     */
    private final UI sentinel;

    /**
     * The currently iterating node
     */
    private UI cursor;

    public NodeList() {
        sentinel = new UI();
        sentinel.PI = sentinel;
        sentinel.QI_2 = sentinel;
    }

    public final UI nextFromHead() {
        UI node = sentinel.QI_2;
        if (node == sentinel) {
            cursor = null;
            return null;
        }
        cursor = node.QI_2;
        return node;
    }

    public final UI nextFromCursor() {
        UI node = cursor;
        if (node == sentinel) {
            cursor = null;
            return null;
        }
        cursor = node.QI_2;
        return node;
    }

    public final void addFirst(UI node) {
        if (node.QI_2 != null)
            node.S();
        node.QI_2 = sentinel.QI_2;
        node.PI = sentinel;
        node.QI_2.PI = node;
        node.PI.QI_2 = node;
    }

    public final void addLast(UI node) {
        if (node.QI_2 != null)
            node.S();
        node.QI_2 = sentinel;
        node.PI = sentinel.PI;
        node.QI_2.PI = node;
        node.PI.QI_2 = node;
    }

    public final UI removeFirst() {
        UI node = sentinel.PI;
        if (node == sentinel)
            return null;
        node.S();
        return node;
    }

    public final void clear() {
        if (sentinel.PI == sentinel)
            return;
        while (true) {
            UI node = sentinel.PI;
            if (node == sentinel)
                break;
            node.S();
        }
    }

    public final UI prevFromHead() {
        UI node = sentinel.PI;
        if (node == sentinel) {
            cursor = null;
            return null;
        }
        cursor = node.PI;
        return node;
    }

    public final UI prevFromCursor() {
        UI node = cursor;
        if (node == sentinel) {
            cursor = null;
            return null;
        }
        cursor = node.PI;
        return node;
    }

}
