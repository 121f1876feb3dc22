/*
 * Drives the main menu and its screens through key presses on the running game, checking
 * screenState and the game's fields after each step. The screens tested are menu scrolling, the
 * pyramid list, the sound and vibration settings, the winner list, the help page, a key sequence
 * that gives free energy, and the choice of labels by locale. Each test instance starts from the
 * main menu, and most tests end by pressing the right soft key to get back there.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

import src.Anubis;

class MenuTest {
  PyramidCanvas game = Phone.menu();

  @Test
  void menuWrapsAroundAndScrollsToKeepTheHighlightShown() {
    PyramidCanvas.menuMode = 0;
    // As on a phone whose fonts leave room for three rows.
    this.game.maxRows = 3;
    this.game.menuCursor = 0;
    this.game.menuScroll = 0;
    // Five entries with three visible rows. Two DOWN presses move the highlight to entry 2 and the
    // list stays put. A third reaches entry 3 and scrolls to 1. Going past entry 4 wraps to 0, and
    // UP from 0 wraps to 4, which shows entries 2 to 4.
    this.game.layoutMenu(this.game.menuLabels[2][0], 5);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(0, this.game.menuScroll);
    Phone.press(Phone.DOWN);
    assertEquals(3, this.game.menuCursor);
    assertEquals(1, this.game.menuScroll);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(0, this.game.menuCursor);
    assertEquals(0, this.game.menuScroll);
    Phone.press(Phone.UP);
    assertEquals(4, this.game.menuCursor);
    assertEquals(2, this.game.menuScroll);
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    // Moving up from 4 to 1 drags the scroll back to 1 once the highlight reaches the top visible
    // row.
    assertEquals(1, this.game.menuCursor);
    assertEquals(1, this.game.menuScroll);
    this.game.computeLayout();
  }

  @Test
  void pyramidListSkipsAClearedPyramidAndGoesBack() {
    // Screen state 3 is the pyramid list reached from New game.
    Phone.choose("New game");
    Phone.waitFor(() -> this.game.screenState == 3);
    assertFalse(this.game.levelCleared[1]);
    this.game.levelCleared[1] = true;
    while (this.game.listCursor != 1) {
      Phone.press(Phone.DOWN);
    }
    // The cleared pyramid is not started, so the list stays open.
    Phone.press(Phone.FIRE);
    assertEquals(3, this.game.screenState);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, this.game.screenState);
  }

  @Test
  void gameSetTogglesSoundAndVibration() {
    Anubis.soundState = 1;
    Anubis.vibrationState = 1;
    Phone.choose("Game set");
    assertEquals(5, this.game.screenState);
    // Player states follow MMAPI: 400 is STARTED and 300 is PREFETCHED, so toggling sound stops
    // and restarts the music.
    this.game.backgroundMusic.play();
    Phone.press(Phone.FIRE);
    assertEquals(0, Anubis.soundState);
    assertEquals(300, this.game.backgroundMusic.player.getState());
    Phone.press(Phone.FIRE);
    assertEquals(1, Anubis.soundState);
    assertEquals(400, this.game.backgroundMusic.player.getState());
    Phone.press(Phone.DOWN);
    // The left soft key toggles the highlighted setting just as FIRE does.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(0, Anubis.vibrationState);
    Phone.press(Phone.FIRE);
    assertEquals(1, Anubis.vibrationState);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, this.game.screenState);
  }

  @Test
  void winnerListKeepsTheBestScoresHighestFirst() {
    short[] scores = { 0, 0, 0, 0, 0 };
    Anubis.savedScores = scores;
    // Starting from five zeros, 100 is pushed down to fifth place by the later 500 and 700, and
    // 200 then replaces it.
    for (int score : new int[] { 300, 900, 100, 500, 700, 200 }) {
      this.game.bankedScore = (short) score;
      this.game.insertScore();
    }
    Phone.choose("Winner list");
    assertEquals(6, this.game.screenState);
    assertEquals("[900, 700, 500, 300, 200]", Arrays.toString(Anubis.savedScores));
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, this.game.screenState);
  }

  @Test
  void helpPageWrapsScrollsAndGoesBack() {
    Phone.choose("Help");
    Phone.waitFor(() -> Phone.display().getCurrent() instanceof TextPageScreen);
    TextPageScreen page = (TextPageScreen) Phone.display().getCurrent();
    TextRecorder top = TextRecorder.paint(page);
    assertEquals("Help", top.texts.get(0));
    assertEquals("Back", top.texts.get(top.texts.size() - 1));
    assertEquals("Rule:", top.texts.get(1).trim());
    // A single arrow shows on the first page, and after scrolling there are two.
    assertEquals(1, top.arrows);
    for (String line : top.texts) {
      // 174 pixels is the width each wrapped line must fit in.
      assertTrue(Font.getFont(0, 0, 0).stringWidth(line.trim()) <= 174, line);
    }
    Phone.press(Phone.DOWN);
    TextRecorder scrolled = TextRecorder.paint(page);
    // The blank line after "Rule:" draws nothing, so the page now starts one row further on.
    assertEquals(top.texts.get(2), scrolled.texts.get(1));
    assertEquals(2, scrolled.arrows);
    Phone.press(Phone.UP);
    assertEquals(top.texts, TextRecorder.paint(page).texts);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> Phone.display().getCurrent() == this.game);
  }

  @Test
  void starPoundTwoThreeSixSevenGivesFreeEnergyAndAWrongKeyCancels() {
    Phone.choose("New game");
    assertFalse(this.game.isEnergyFree);
    // Key codes 53, 50, 51, 54 and 55 are the digit keys 5, 2, 3, 6 and 7. After star and pound, a
    // 5 ends the sequence with no effect.
    for (int key : new int[] { Phone.STAR, Phone.POUND, 53 }) {
      Phone.press(key);
    }
    assertEquals(3, this.game.screenState);
    assertFalse(this.game.isEnergyFree);
    for (int key : new int[] { Phone.STAR, Phone.POUND, 50, 51, 54, 55 }) {
      Phone.press(key);
    }
    assertEquals(3, this.game.screenState);
    assertTrue(this.game.isEnergyFree);
    Phone.press(Phone.RIGHT_SOFT);
  }

  @Test
  void eachLocalePicksItsLabels() {
    // The German locale expects the English labels.
    String[][] expected = { { "zh-CN", "\u65b0\u6e38\u620f", "\u6309\u4efb\u610f\u952e" },
        { "zh-TW", "\u65b0\u904a\u6232", "\u6309\u4efb\u610f\u9375" },
        { "ru-RU", "\u041d\u043e\u0432.\u0438\u0433\u0440\u0430", "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 5" },
        { "uk-UA", "\u041d\u043e\u0432.\u0433\u0440\u0430", "\u041d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c 5" },
        { "de-DE", "New game", "Press any key" } };
    try {
      for (String[] locale : expected) {
        System.setProperty("microedition.locale", locale[0]);
        this.game.loadLocalizedText();
        assertEquals(locale[1], this.game.menuLabels[0][0]);
        assertEquals(locale[1], this.game.menuLabels[1][0]);
        assertEquals(locale[2], this.game.splashText);
        assertEquals(6, this.game.menuLabels[1].length);
        assertNotEquals(this.game.helpLabels[0], this.game.helpLabels[2]);
      }
    } finally {
      // English is restored because Phone.choose finds entries by their English labels.
      System.setProperty("microedition.locale", "en-US");
      this.game.loadLocalizedText();
    }
  }
}
