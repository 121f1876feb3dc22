/*
 * Boots the MIDlet and checks the first run: the splash screen (state 1), the default settings
 * record, menu mode 0 and music playing. Then a key press opens the main menu with New game first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(1)
class StartTest {
  @Test
  void firstRunWritesDefaultsShowsTheSplashAndAKeyOpensTheMenu() throws Exception {
    PyramidCanvas game = Phone.boot();
    assertEquals(1, game.screenState);
    Phone.waitFor(() -> Phone.display().getCurrent() == game);
    assertEquals("------------|------------|1|1|0 0 0 0 0 ", Phone.settingsRecord());
    assertEquals(0, PyramidCanvas.menuMode);
    assertEquals(400, game.backgroundMusic.player.getState());

    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> game.screenState == 2);
    assertEquals("New game", game.menuLabels[PyramidCanvas.menuMode][0]);
  }
}
