/**
 * Hashes nodes by a long key into 1024 sentinel rings, choosing the bucket from the key's low 10
 * bits, so key 1030 goes to bucket 6. insert links the node next to the bucket's sentinel and
 * stores the key in OI. find walks the PI links and returns the first node holding that key, or
 * null.
 */
final class NodeTable {

	/**
	 * Map of buckets
	 */
	private final UI[] buckets;

	/**
	 * Amount of buckets in this lookup table
	 */
	private final int size;

	public NodeTable() {
		size = 1024;
		buckets = new UI[size];
		for (int i = 0; i < size; i++) {
			UI node = buckets[i] = new UI();
			node.PI = node;
			node.QI_2 = node;
		}
	}

	public final UI find(long key) {
		UI sentinel = buckets[(int) (key & (size - 1))];
		for (UI node = sentinel.PI; node != sentinel; node = node.PI) {
			if (node.OI == key)
				return node;
		}
		return null;
	}

	public final void insert(UI node, long key) {
		try {
			if (node.QI_2 != null)
				node.S();
			UI sentinel = buckets[(int) (key & (size - 1))];
			node.QI_2 = sentinel.QI_2;
			node.PI = sentinel;
			node.QI_2.PI = node;
			node.PI.QI_2 = node;
			node.OI = key;
		} catch (RuntimeException e) {
			I.I_2.Z("91499, " + node + ", " + key + ", " + 7 + ", " + e.toString());
			throw new RuntimeException();
		}
	}

}
