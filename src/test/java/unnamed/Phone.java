package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import src.Anubis;

/** The MIDlet started once per JVM in MicroEmulator with no window, and a phone's keys. */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
  static Anubis midlet;
  static PyramidCanvas game;

  static synchronized PyramidCanvas boot() {
    if (game == null) {
      Headless.main(new String[] { "--appclassloader", "system", "src.Anubis" });
      midlet = (Anubis) MIDletBridge.getCurrentMIDlet();
      game = midlet.game;
    }
    return game;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Waits until the events queued so far have reached the MIDlet. */
  static void settle() {
    CountDownLatch done = new CountDownLatch(1);
    midlet.display.callSerially(done::countDown);
    try {
      done.await(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void press(int key) {
    DisplayAccess keypad = display();
    keypad.keyPressed(key);
    keypad.keyReleased(key);
    settle();
  }

  /** Holds the key down until the game has acted on it, as a player's finger does. */
  static void hold(int key, BooleanSupplier until) {
    display().keyPressed(key);
    waitFor(until);
    display().keyReleased(key);
    settle();
  }

  static void waitFor(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out in screen state " + game.screenState);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The main menu, past the splash, whatever screen a test left. */
  static PyramidCanvas menu() {
    boot();
    game.showCanvas();
    if (game.screenState == 1) {
      press(FIRE);
    } else if (game.screenState != 2) {
      game.isGameOver = false;
      game.layoutMenu(game.menuLabels[2][0], game.menuLabels[PyramidCanvas.menuMode].length);
      game.screenState = 2;
    }
    waitFor(() -> game.screenState == 2);
    return game;
  }

  /** Moves the highlight down to the entry and selects it. */
  static void choose(String label) {
    String[] entries = game.menuLabels[PyramidCanvas.menuMode];
    for (int i = 0; i < entries.length && !entries[game.menuCursor].equals(label); i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** New game, 100m, through the drop, then the save box open on a still board. */
  static PyramidCanvas play() {
    menu();
    choose("New game");
    waitFor(() -> game.screenState == 3);
    while (game.listCursor != 0) {
      press(UP);
    }
    press(FIRE);
    waitFor(() -> game.screenState == 0);
    pause();
    game.isEnergyFree = false;
    for (int row = 0; row < 18; row++) {
      for (int col = 0; col < 8; col++) {
        // Rows 12 down are solid, no two neighbours of one kind; the digger stands in row 11, column 3.
        game.board[row][col] = (byte) (row < 12 ? 0 : 2 + ((row + col) & 1));
      }
    }
    return game;
  }

  /** The save box: the game loop leaves the board alone while it shows. */
  static void pause() {
    waitFor(Phone::still);
    press(STAR);
    waitFor(() -> game.screenState == 9);
  }

  static void resume() {
    press(RIGHT);
    press(FIRE);
    waitFor(() -> game.screenState == 0);
  }

  /** Turns the digger to face the arrow's way and digs once. */
  static void dig(int arrow, int facing) {
    press(arrow);
    waitFor(() -> game.player.state == facing);
    int energy = game.energy;
    hold(FIRE, () -> game.isEffectShown || game.energy != energy);
  }

  /** Record 1 of the store as names, sound, vibration and scores. */
  static String settingsRecord() throws Exception {
    RecordStore store = Anubis.openStore();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    String text = in.readUTF() + "|" + in.readUTF() + "|" + in.readByte() + "|" + in.readByte() + "|";
    for (int i = 0; i < 5; i++) {
      text += in.readShort() + " ";
    }
    Anubis.closeStore(store);
    return text;
  }

  /** The game's own condition for opening the save box with '*'. */
  static boolean still() {
    return !game.isFalling && !game.isEffectShown && !game.isTurning && !game.isJumping && !game.isHit && !game.isGameOver && !game.isBlinking && game.fallingGroups.size == 0
        && game.delayedGroups.size == 0 && game.newGroups.size == 0 && game.activeGroups.size == 0;
  }
}
