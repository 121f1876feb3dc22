/*
 * Growable array list of objects. Capacity starts at 32 and grows by 8 when full, so the 33rd add
 * copies into a 40-slot array; removeAt shifts later items down by one.
 */
package unnamed;

public class ObjectList {
	public Object[] items;
	public int size;

	public ObjectList() {
		this.items = new Object[32];
		this.size = 0;
	}

	public final void add(Object item) {
		if (this.size >= this.items.length) {
			Object[] grown = new Object[this.items.length + 8];

			for(int i = 0; i < this.items.length; ++i) {
				grown[i] = this.items[i];
			}

			this.items = grown;
		}

		this.items[this.size] = item;
		++this.size;
	}

	public final Object removeAt(int index) {
		Object removed = this.items[index];
		--this.size;

		for(int i = index; i < this.size; ++i) {
			this.items[i] = this.items[i + 1];
		}

		return removed;
	}
}
