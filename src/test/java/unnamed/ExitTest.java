/*
 * Exits the shared MIDlet, so it must come after the other tests. The test sets known names, sound
 * off, vibration on and five scores, chooses Exit, waits until the emulator's current MIDlet
 * changes, then reads record 1 back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import src.Anubis;

/** Last, since Exit ends the MIDlet that the other tests share. */
@Order(Integer.MAX_VALUE)
class ExitTest {
  @Test
  void exitWritesSettingsNamesAndScoresToRecordOne() throws Exception {
    Phone.menu();
    Anubis.savedStrings[0] = "lvl 2 _ 40m";
    Anubis.savedStrings[1] = "------------";
    Anubis.soundState = 0;
    Anubis.vibrationState = 1;
    Anubis.savedScores = new short[] { 900, 500, 0, 0, 0 };
    // choose looks the label up in menuLabels[menuMode], so this mode decides which entry list is
    // walked.
    PyramidCanvas.menuMode = 1;
    Phone.choose("Exit");
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    // Two names, sound 0, vibration 1, then each of the five scores followed by a space, the way
    // settingsRecord joins them.
    assertEquals("lvl 2 _ 40m|------------|0|1|900 500 0 0 0 ", Phone.settingsRecord());
  }
}
