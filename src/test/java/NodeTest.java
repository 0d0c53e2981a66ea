/*
 * Tests NodeList ordering, cursor walks and clearing, NodeTable lookup and re-keying, the
 * ByteStream pool, and that reported failures still throw.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NodeTest {

	@Test
	void listAddsRemovesIteratesAndClears() {
		NodeList list = new NodeList();
		UI a = new UI(), b = new UI(), c = new UI();
		list.addLast(a);
		list.addFirst(b);
		list.addLast(c);
		// From the QI_2 side: b, a, c; from the PI side: c, a, b.
		assertSame(b, list.nextFromHead());
		assertSame(a, list.nextFromCursor());
		assertSame(c, list.nextFromCursor());
		assertNull(list.nextFromCursor());
		assertSame(c, list.prevFromHead());
		assertSame(a, list.prevFromCursor());
		assertSame(b, list.prevFromCursor());
		assertNull(list.prevFromCursor());
		// b is still linked when it is added again; removeFirst then returns it with its QI_2 link
		// cleared and leaves a first.
		list.addLast(b);
		assertSame(b, list.removeFirst());
		assertNull(b.QI_2);
		assertSame(a, list.nextFromHead());
		list.clear();
		assertNull(list.removeFirst());
		assertNull(list.nextFromHead());
		// clear unlinks every node, not just the head, so a loses its PI link too.
		assertNull(a.PI);
	}

	@Test
	void tableFindsInsertedNodesAndMovesThem() {
		NodeTable table = new NodeTable();
		UI a = new UI(), b = new UI();
		table.insert(a, 6);
		table.insert(b, 1030);
		assertSame(a, table.find(6));
		assertSame(b, table.find(1030));
		assertNull(table.find(7));
		// Inserting a linked node under a new key moves it: the old key no longer finds it and b
		// is untouched.
		table.insert(a, 7);
		assertSame(a, table.find(7));
		assertNull(table.find(6));
		assertSame(b, table.find(1030));
	}

	@Test
	void poolGivesNewAndHandedBackBuffers() {
		ByteStream fresh = ByteStream.get();
		assertEquals(10000, fresh.buf.length);
		fresh.pos = 5;
		// Handing back is done by hand here, with poolSize bumped to keep the count in step with
		// the list.
		ByteStream.pool.addLast(fresh);
		ByteStream.poolSize++;
		ByteStream again = ByteStream.get();
		assertSame(fresh, again);
		assertEquals(0, again.pos);
		assertNotSame(fresh, ByteStream.get());
	}

	@Test
	void failuresAreReportedAndThrown() {
		ByteStream stream = new ByteStream(new byte[4]);
		assertThrows(RuntimeException.class, () -> stream.putLong(1L));
		assertThrows(RuntimeException.class, () -> new NodeTable().insert(null, 1L));
	}

}
