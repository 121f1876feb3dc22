/*
 * Row and column pair that also forms a static FIFO queue behind a dummy head node. initQueue must
 * run before enqueue or dequeue.
 */
package unnamed;

public final class PointNode {
	public int row;
	public int col;
	public PointNode next;
	public static PointNode head = null;
	public static PointNode tail = null;

	public PointNode(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public PointNode() {
	}

	public static final void initQueue() {
		head = tail = new PointNode();
	}

	public static final void enqueue(PointNode node) {
		tail.next = node;
		tail = node;
	}

	/**
	 * The caller must ensure the queue is not empty, that is, head != tail.
	 */
	public static final PointNode dequeue() {
		PointNode node = head.next;
		head.next = node.next;
		if (tail == node) {
			tail = head;
		}

		return node;
	}
}
