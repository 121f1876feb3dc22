/*
 * Saves a game in progress from the save box and checks slot naming, the overwrite prompt, the
 * Continue entry in the menu and restoring a slot. Each test starts from Phone.play, so the game
 * is paused in the save box.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import src.Anubis;

class SaveTest {
  PyramidCanvas game = Phone.play();

  /** From the open save box: Save, then the first slot. */
  void saveInFirstSlot() {
    // LEFT and FIRE choose Save, opening the slot list (state 7). UP moves to the first slot and
    // FIRE saves there.
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertEquals(7, this.game.screenState);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
  }

  @Test
  void savingNamesAnEmptySlotAtOnceAsksBeforeOverwritingAndGivesTheMenuContinue() {
    // Dashes mark a slot as empty, as in the defaults written on first run.
    Anubis.savedStrings[0] = "------------";
    PyramidCanvas.menuMode = 0;
    this.game.depth = 7;
    saveInFirstSlot();
    assertEquals(0, this.game.screenState);
    // The name is built from the level and the depth in metres.
    assertEquals("lvl 0 _ 7m", Anubis.savedStrings[0]);
    assertEquals(1, PyramidCanvas.menuMode);

    Phone.pause();
    this.game.depth = 9;
    saveInFirstSlot();
    // The slot now holds a game, so saving again asks first (state 8) and FIRE confirms.
    assertEquals(8, this.game.screenState);
    Phone.press(Phone.FIRE);
    assertEquals(0, this.game.screenState);
    assertEquals("lvl 0 _ 9m", Anubis.savedStrings[0]);

    Phone.press(Phone.RIGHT_SOFT);
    // After a save, menu mode 1 gives the menu a Continue entry.
    assertEquals("Continue", this.game.menuLabels[PyramidCanvas.menuMode][1]);
  }

  @Test
  void continueRestoresTheSavedGameAndAnEmptySlotDoesNothing() {
    Anubis.savedStrings[0] = "------------";
    Anubis.savedStrings[1] = "------------";
    this.game.score = 1234;
    this.game.energy = 33;
    this.game.depth = 5;
    this.game.board[12][0] = 9;
    saveInFirstSlot();
    Phone.press(Phone.RIGHT_SOFT);
    this.game.score = 1;
    this.game.energy = 1;
    this.game.depth = 0;
    this.game.board[12][0] = 2;

    Phone.choose("Continue");
    // State 4 is the slot list opened by Continue. The second slot is still empty, so choosing it
    // leaves the list open.
    assertEquals(4, this.game.screenState);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(4, this.game.screenState);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertEquals(0, this.game.screenState);
    assertEquals(1234, this.game.score);
    assertEquals(33, this.game.energy);
    assertEquals(5, this.game.depth);
    assertEquals(9, this.game.board[12][0]);
    // Integer division: 180*5/100 = 9.
    assertEquals(180 * 5 / 100, this.game.progressHeight);
  }
}
