/**
 * A node of a NodeList or a NodeTable bucket, linked on both sides.
 */
public class UI {

	/**
	 * Link to the previous node
	 */
	public UI PI;

	/**
	 * Link to the next node; null while the node is not linked
	 */
	public UI QI_2;

	/**
	 * Key of this node in a NodeTable
	 */
	public long OI;

	/**
	 * Unlinks this node: joins its two neighbours and clears both of its links.
	 */
	public final void S() {
		// Both links must be set, since an unlinked node has a null QI_2 and would throw a
		// NullPointerException here.
		PI.QI_2 = QI_2;
		QI_2.PI = PI;
		PI = null;
		QI_2 = null;
	}

}
