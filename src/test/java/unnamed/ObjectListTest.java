/*
 * Adds 40 items, then checks that removeAt returns each removed item and shifts later items down:
 * the second removal, at index 10, returns 11 because 0 has already gone.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ObjectListTest {
  @Test
  void growsPastThirtyTwoAndRemoveAtKeepsTheOrder() {
    ObjectList list = new ObjectList();
    for (int i = 0; i < 40; i++) {
      list.add(Integer.valueOf(i));
    }
    assertEquals(40, list.size);
    assertEquals(0, list.removeAt(0));
    assertEquals(11, list.removeAt(10));
    assertEquals(38, list.size);
    for (int i = 0; i < list.size; i++) {
      assertEquals(i < 10 ? i + 1 : i + 2, list.items[i]);
    }
  }
}
