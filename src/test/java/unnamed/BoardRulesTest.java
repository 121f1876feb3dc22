/*
 * Checks the board rules by calling the game's methods directly on its own board while the main
 * menu shows. The constructor zeroes every cell, so each test builds its scene on an empty grid,
 * and dropGroups runs clearGroups after every test. Each test seeds cells, and sometimes group
 * lists, then checks one step: flood fill, collapse of lifted areas, scrolling, merging of landed
 * groups, clamping at the edges, and the random pickers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The board rules, on the game's own board while the menu shows and the game loop leaves it alone. */
class BoardRulesTest {
  /**
   * JUnit makes a new instance for each test, so every test returns to the main menu first.
   */
  PyramidCanvas game = Phone.menu();
  /**
   * This is the game's own array, not a copy, so writes below change what the game sees.
   */
  byte[][] board = this.game.board;

  BoardRulesTest() {
    for (byte[] row : this.board) {
      Arrays.fill(row, (byte) 0);
    }
  }

  /**
   * Runs after every test so that groups added by one test are not still in the game's lists for
   * the next.
   */
  @AfterEach
  void dropGroups() {
    this.game.clearGroups();
  }

  @Test
  void floodFillTakesTheConnectedCellsOfOneKindOnly() {
    // Cells (5,1), (5,2), (4,2) and (6,2) of kind 4 touch side by side; (7,3) touches (6,2) only
    // at a corner and (5,3) is kind 5, so neither joins.
    this.board[5][1] = 4;
    this.board[5][2] = 4;
    this.board[4][2] = 4;
    this.board[6][2] = 4;
    this.board[7][3] = 4;
    this.board[5][3] = 5;
    QueueItem area = new QueueItem();
    // The fill starts from the point put on PointNode's queue, here (5,1).
    PointNode.enqueue(new PointNode(5, 1));
    // Each taken cell is overwritten with -38, which is why the two far cells read -38 below.
    this.game.collectConnected(area, 4, -38);
    assertEquals(4, area.size);
    assertEquals(-38, this.board[4][2]);
    assertEquals(-38, this.board[6][2]);
    assertEquals(4, this.board[7][3]);
    assertEquals(5, this.board[5][3]);
  }

  @Test
  void aLiftedAreaThatStillRestsOnSomethingIsWrittenBackAndTheRestShakes() {
    // The kind-4 pair in row 9 has kind 2 under (9,4), so it still rests once (10,3) goes. Kinds 5
    // and 7 stacked in column 6 lose (10,6) and have nothing under them.
    this.board[9][3] = 4;
    this.board[9][4] = 4;
    this.board[10][4] = 2;
    this.board[9][6] = 5;
    this.board[8][6] = 7;
    QueueItem removed = new QueueItem();
    removed.add(new PointNode(10, 3));
    removed.add(new PointNode(10, 6));
    ObjectList input = new ObjectList();
    input.add(removed);
    this.game.collapseGroups(input);
    // collapseGroups empties the list it is given.
    assertEquals(0, input.size);
    assertEquals(4, this.board[9][3]);
    assertEquals(4, this.board[9][4]);
    // The unsupported cells stay on the board with their kinds negated, and they are queued as two
    // delayed groups, one per kind.
    assertEquals(-5, this.board[9][6]);
    assertEquals(-7, this.board[8][6]);
    assertEquals(2, this.game.delayedGroups.size);
    assertEquals(16, ((QueueItem) this.game.delayedGroups.items[1]).shakeTicks);
  }

  @Test
  void aLiftedAreaReachingTheBottomRowRestsOnTheFloor() {
    // The area runs down column 3 to row 17, the last row, so removing (16,4) from under (15,4)
    // leaves it resting on the floor and nothing is delayed.
    this.board[15][4] = 4;
    this.board[15][3] = 4;
    this.board[16][3] = 4;
    this.board[17][3] = 4;
    QueueItem removed = new QueueItem();
    removed.add(new PointNode(16, 4));
    ObjectList input = new ObjectList();
    input.add(removed);
    this.game.collapseGroups(input);
    assertEquals(4, this.board[15][4]);
    assertEquals(4, this.board[17][3]);
    assertEquals(0, this.game.delayedGroups.size);
  }

  @Test
  void aScrolledRowLeavesItsGroupsAndTheirOtherCellsMoveUpOne() {
    // After the scroll, both row-0 cells leave the group and (5,3) moves up to row 4.
    this.game.scrollOffset = 13;
    QueueItem group = new QueueItem(5);
    group.add(new PointNode(0, 1));
    group.add(new PointNode(0, 2));
    group.add(new PointNode(5, 3));
    this.game.delayedGroups.add(group);
    this.game.scrollBoard();
    assertEquals(1, group.size);
    assertEquals(4, ((PointNode) group.items[0]).row);
  }

  @Test
  void aLandedGroupOfThreeOfAKindVanishesAndOnlyHardenedKindsScoreItsSizeSquared() {
    this.game.score = 0;
    // Each single falling cell lands at row 9 beside its kind in row 10. For 12 and 5 that makes
    // three of a kind; kind 7 has only two cells, so it stays.
    this.board[10][0] = 12;
    this.board[10][1] = 12;
    this.board[10][3] = 5;
    this.board[10][4] = 5;
    this.board[10][6] = 7;
    for (int[] falling : new int[][] { { 12, 0 }, { 5, 3 }, { 7, 6 } }) {
      QueueItem group = new QueueItem(falling[0]);
      group.add(new PointNode(9, falling[1]));
      this.game.fallingGroups.add(group);
    }
    this.game.mergeFallingGroups();
    assertEquals(0, this.game.fallingGroups.size);
    // Each vanishing group has three cells, so 3 squared gives 9. Only one of the two groups adds
    // to the score.
    assertEquals(9, this.game.score);
    assertEquals(2, this.game.activeGroups.size);
    assertEquals(-38, this.board[9][0]);
    assertEquals(-38, this.board[10][1]);
    assertEquals(-38, this.board[10][4]);
    assertEquals(7, this.board[9][6]);
    assertEquals(7, this.board[10][6]);
  }

  @Test
  void cellsOutsideTheBoardClampToItsEdge() {
    this.board[0][7] = 6;
    // Row -1 clamps to 0 and column 9 clamps to 7.
    assertEquals(6, this.game.getCell(-1, 9));
    this.game.setCell(20, -3, 8);
    // Row 20 clamps to 17, the last of the 18 rows, and column -3 clamps to 0.
    assertEquals(8, this.board[17][0]);
  }

  @Test
  void pickDistinctGivesDistinctValuesInRangeAndPickWeightedEachIndexAsOftenAsItsWeight() {
    int[] all = new int[8];
    // Picking 8 out of 8 distinct values must give the whole range 0 to 7 in some order.
    this.game.pickDistinct(8, 8, all);
    Arrays.sort(all);
    assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, all);
    for (int i = 0; i < 200; i++) {
      int[] three = new int[3];
      this.game.pickDistinct(3, 8, three);
      assertTrue(three[0] != three[1] && three[1] != three[2] && three[0] != three[2] && three[2] < 8, Arrays.toString(three));
    }
    byte[] picked = new byte[6];
    // The weights 2+0+3+1 sum to 6, and each index appears as many times as its weight.
    assertEquals(6, this.game.pickWeighted(new byte[] { 2, 0, 3, 1 }, picked));
    int[] counts = new int[4];
    for (byte index : picked) {
      counts[index]++;
    }
    assertArrayEquals(new int[] { 2, 0, 3, 1 }, counts);
  }
}
