/*
 * ObjectList that can also sit in a static FIFO queue of QueueItems, linked through next behind a
 * dummy head. initQueue must run first, and dequeue needs a non-empty queue.
 */
package unnamed;

public final class QueueItem extends ObjectList {
	public byte tag;
	public int fallOffset;
	public int shakeTicks;
	public static QueueItem head = null;
	public static QueueItem tail = null;
	public QueueItem next;

	public QueueItem(int tag) {
		this.tag = (byte)tag;
	}

	public QueueItem() {
	}

	public static final void initQueue() {
		head = tail = new QueueItem();
	}

	public static final void enqueue(QueueItem item) {
		tail.next = item;
		tail = item;
	}

	public static final QueueItem dequeue() {
		QueueItem item = head.next;
		head.next = item.next;
		if (tail == item) {
			tail = head;
		}

		return item;
	}
}
