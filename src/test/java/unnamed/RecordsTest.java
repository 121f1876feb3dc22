/*
 * Checks the game's records: score insertion into the winner list, a round trip of the saved game
 * state, and a round trip of the settings bytes. It also checks how loadStore fills a store that
 * has no record yet.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import src.Anubis;

class RecordsTest {
  PyramidCanvas game = Phone.menu();

  @Test
  void aScoreGoesInDescendingOrderAndTheLowestDropsOff() {
    // 200 goes after 300 and pushes 10 off. The second 300 sits beside the first, pushing 50 off,
    // and 5 is below every score, so it changes nothing.
    Anubis.savedScores = new short[] { 500, 300, 100, 50, 10 };
    for (int score : new int[] { 200, 300, 5 }) {
      this.game.bankedScore = (short) score;
      this.game.insertScore();
    }
    assertArrayEquals(new short[] { 500, 300, 300, 200, 100 }, Anubis.savedScores);
  }

  @Test
  void aSavedGameReadsBackFieldForField() {
    this.game.level = 2;
    this.game.bonusIndex = 3;
    this.game.pieceCount = 2;
    this.game.energy = 44;
    this.game.maxEnergy = 70;
    this.game.scrollOffset = 22;
    this.game.player.setFrame(6);
    this.game.bankedScore = 500;
    this.game.score = 812;
    this.game.depth = 61;
    this.game.player.setPosition(45, 112);
    this.game.direction = 1;
    this.game.player.setTransform(2);
    this.game.bonusOrder = new byte[] { 4, 2, 0, 1, 3 };
    this.game.levelCleared = new boolean[] { true, false, true, false, false };
    for (int i = 0; i < 144; i++) {
      this.game.board[i / 8][i % 8] = (byte) (i % 30);
    }
    byte[] data = this.game.serializeState();
    // 144 bytes are board cells, and 31 more hold the other fields.
    assertEquals(175, data.length);

    // Everything is zeroed so that only restoreState can bring the values back.
    this.game.level = this.game.bonusIndex = this.game.pieceCount = this.game.energy = this.game.maxEnergy = this.game.scrollOffset = 0;
    this.game.player.setFrame(0);
    this.game.bankedScore = this.game.score = this.game.depth = this.game.direction = 0;
    this.game.player.setPosition(0, 0);
    this.game.player.setTransform(0);
    this.game.bonusOrder = new byte[5];
    this.game.levelCleared = new boolean[5];
    this.game.board = new byte[18][8];
    this.game.restoreState(data);

    // Re-serializing to the same bytes shows that every saved field was restored.
    assertArrayEquals(data, this.game.serializeState());
    assertEquals(812, this.game.score);
    assertEquals(112, this.game.player.getY());
    assertEquals(2, this.game.player.transform);
    // Cell index 17*8+7 = 143, and 143 % 30 = 23.
    assertEquals(23, this.game.board[17][7]);
  }

  @Test
  void settingsReadBackAndAStoreWithNoRecordGetsTheDefaults() throws Exception {
    Anubis.savedStrings = new String[] { "lvl 1 _ 3m", "lvl 4 _ 80m" };
    Anubis.soundState = 0;
    Anubis.vibrationState = 0;
    Anubis.savedScores = new short[] { 7, 6, 5, 4, 3 };
    // toBytes and fromBytes encode and decode names, sound, vibration and scores without touching
    // the store.
    byte[] data = Phone.midlet.toBytes();
    Anubis.savedStrings = new String[2];
    Anubis.soundState = 1;
    Anubis.savedScores = new short[5];
    Phone.midlet.fromBytes(data);
    assertEquals("lvl 4 _ 80m", Anubis.savedStrings[1]);
    assertEquals(0, Anubis.soundState);
    assertArrayEquals(new short[] { 7, 6, 5, 4, 3 }, Anubis.savedScores);

    // Creates a new store with no records.
    RecordStore store = RecordStore.openRecordStore("empty", true);
    Phone.midlet.loadStore(store);
    // loadStore adds three records and sets both names to dashes and both switches to 1.
    assertEquals(3, store.getNumRecords());
    assertEquals("------------", Anubis.savedStrings[0]);
    assertEquals("------------", Anubis.savedStrings[1]);
    assertEquals(1, Anubis.soundState);
    assertEquals(1, Anubis.vibrationState);
    Anubis.soundState = 0;
    // A second load brings sound back to 1 from what the store now holds.
    Phone.midlet.loadStore(store);
    assertEquals(1, Anubis.soundState);
    Anubis.closeStore(store);
    // Deleted so that later runs start again with an empty store.
    RecordStore.deleteRecordStore("empty");
  }
}
