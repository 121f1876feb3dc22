/*
 * Plays through the real game loop from Phone.play: a new game paused in the save box, rows 12
 * down solid with kinds 2 and 3 alternating, and the digger in row 11, column 3. Each test sets
 * cells or fields, resumes, presses keys, waits until the board is still, then checks energy,
 * score, board cells, screen state or music player states.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import src.Anubis;

class PlayTest {
  PyramidCanvas game = Phone.play();

  @Test
  void diggingDownRemovesTheConnectedAreaForOneEnergyAndTheDiggerFallsIn() {
    // A kind-1 area of three cells lies under the digger and to the side, touching no other kind
    // 1.
    this.game.board[12][3] = 1;
    this.game.board[12][4] = 1;
    this.game.board[13][3] = 1;
    Phone.resume();
    Phone.dig(Phone.DOWN, 2);
    assertEquals(49, this.game.energy);
    Phone.waitFor(() -> this.game.depth == 2 && Phone.still());
    // Two rows have scrolled off: the area's cell beside the shaft is gone, its neighbours stay.
    assertEquals(0, this.game.board[10][4]);
    assertEquals(3, this.game.board[10][5]);
    assertEquals(0, this.game.board[11][3]);
    assertEquals(3, this.game.board[11][4]);
    // Integer division: 180*2/100 = 3.
    assertEquals(180 * 2 / 100, this.game.progressHeight);
  }

  @Test
  void itemsWalkedIntoChangeEnergyMaxEnergyAndScore() {
    this.game.energy = 30;
    this.game.score = 0;
    // Three items lie to the digger's left in row 11. Walking left picks them all up, and the walk
    // ends once (11,0) is empty.
    this.game.board[11][2] = 18;
    this.game.board[11][1] = 19;
    this.game.board[11][0] = 23;
    Phone.resume();
    Phone.hold(Phone.LEFT, () -> this.game.board[11][0] == 0);
    Phone.waitFor(Phone::still);
    assertEquals(60, this.game.maxEnergy);
    assertEquals(30, this.game.energy);
    assertEquals(30, this.game.score);
  }

  @Test
  void aBlockFallingOnTheDiggerCostsTwentyEnergyAndClearsAroundHim() {
    this.game.board[11][2] = 4;
    // The kind-4 and kind-6 cells beside the digger are cleared when the block hits him.
    this.game.board[11][4] = 6;
    this.game.board[12][4] = 6;
    // A one-cell block of kind 5 is already falling above the digger's column, two rows above him.
    QueueItem block = new QueueItem(5);
    block.add(new PointNode(9, 3));
    block.fallOffset = 9;
    this.game.fallingGroups.add(block);
    Anubis.soundState = 1;
    Phone.resume();
    Phone.waitFor(() -> this.game.isHit);
    // 400 is MMAPI's STARTED, so the hit sound is playing.
    assertEquals(400, this.game.hitMusic.player.getState());
    Phone.waitFor(() -> this.game.isBlinking);
    assertEquals(30, this.game.energy);
    Phone.waitFor(() -> Phone.still() && this.game.player.isVisible());
    assertEquals(0, this.game.board[11][2]);
    assertEquals(0, this.game.board[11][3]);
    assertEquals(0, this.game.board[11][4]);
    // The side column's area is cleared only down to his row.
    assertEquals(6, this.game.board[12][4]);
  }

  @Test
  void gameOverAtZeroEnergyReturnsToTheMenuAndEntersTheScore() {
    this.game.energy = 1;
    this.game.score = 30000;
    // The single dig costs the last unit of energy, which ends the game.
    this.game.board[12][3] = 1;
    Phone.resume();
    Phone.dig(Phone.DOWN, 2);
    assertEquals(0, this.game.energy);
    assertTrue(this.game.isGameOver);
    Phone.waitFor(() -> this.game.screenState == 2);
    // The score is banked into the winner list, and 30000 goes to the top.
    assertEquals(30000, Anubis.savedScores[0]);
  }

  @Test
  void diggingIntoTheFloorClearsThePyramidAndAllFivePiecesGiveAThousand() {
    this.game.pieceCount = 5;
    this.game.animFlags = 31;
    this.game.score = 100;
    // The kind-17 cell under the digger leads to screen state 11 when dug, and then to the pyramid
    // list, state 3.
    this.game.board[12][3] = 17;
    Phone.resume();
    Phone.dig(Phone.DOWN, 2);
    assertEquals(11, this.game.screenState);
    Phone.waitFor(() -> this.game.screenState == 3);
    assertTrue(this.game.levelCleared[0]);
    // The 100 set above plus 1000 for the five pieces.
    assertEquals(1100, this.game.score);
    assertEquals(1100, this.game.bankedScore);
  }

  @Test
  void theRightSoftKeyLeavesPlayForTheMenu() {
    Phone.resume();
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, this.game.screenState);
    assertEquals(400, this.game.backgroundMusic.player.getState());
  }

  @Test
  void aDigStopsTheOtherEffectsForItsSoundAndIsSilentWhileSoundIsOff() {
    // Each dig raises this cell's kind by one: 11 becomes 12, then 13.
    this.game.board[12][3] = 11;
    Anubis.soundState = 1;
    this.game.eatMusic.play();
    Phone.resume();
    Phone.dig(Phone.DOWN, 2);
    assertEquals(12, this.game.board[12][3]);
    // The dig stops the eat sound, which goes back to PREFETCHED (300), and starts the shoot sound
    // (400).
    assertEquals(300, this.game.eatMusic.player.getState());
    assertEquals(400, this.game.shootMusic.player.getState());
    Phone.waitFor(Phone::still);
    this.game.stopAllMusic();
    Anubis.soundState = 0;
    Phone.dig(Phone.DOWN, 2);
    assertEquals(13, this.game.board[12][3]);
    // With sound off, the shoot player is never started after stopAllMusic.
    assertEquals(300, this.game.shootMusic.player.getState());
    // Sound is turned back on for the tests that follow.
    Anubis.soundState = 1;
  }
}
