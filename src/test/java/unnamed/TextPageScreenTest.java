/*
 * Builds a 176 by 220 text page, lays it out with the default font and paints it into a
 * TextRecorder. The checks are that words wrap at spaces, a word wider than a line is split across
 * lines, a blank line keeps its row, and every drawn line fits in 174 pixels.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

class TextPageScreenTest {
  @Test
  void textWrapsByWordSplitsAWordWiderThanALineAndKeepsBlankLines() {
    PyramidCanvas game = Phone.boot();
    Font font = Font.getFont(0, 0, 0);
    String words = "the digger works his way down through the stones of five pyramids";
    String wide = "";
    // Repeated m characters until the run is wider than 200 pixels, more than any line holds.
    while (font.stringWidth(wide) <= 200) {
      wide += "m";
    }
    String padding = "";
    for (int i = 0; i < 30; i++) {
      padding += "\n";
    }
    TextPageScreen page = new TextPageScreen(game, (short) 176, (short) 220, "Title", words + "\n\n" + wide + padding, "Back", 1);
    page.layout(font, font, font, false);
    TextRecorder drawn = TextRecorder.paint(page);
    // The title and the footer frame the body; the blank line draws nothing but takes its row.
    int last = drawn.texts.size() - 1;
    int end = 1;
    String joined = "";
    // Takes wrapped lines until one ends in a newline. Each must end at a space or a newline, so
    // the sentence was split only between words.
    while (!joined.endsWith("\n")) {
      String line = drawn.texts.get(end++);
      assertTrue(line.endsWith(" ") || line.endsWith("\n"), line);
      joined += line;
    }
    assertEquals(words + "\n", joined);
    assertTrue(end > 2);
    // The blank line draws nothing but still takes its row, so the next drawn line is two font
    // heights further down.
    assertEquals(2 * font.getHeight(), drawn.rows.get(end) - drawn.rows.get(end - 1));
    // The pieces of the wide word join back to the whole word.
    assertEquals(wide, String.join("", drawn.texts.subList(end, last)).trim());
    assertTrue(last - end > 1);
    for (String line : drawn.texts) {
      assertTrue(font.stringWidth(line.trim()) <= 174, line);
    }
  }

  @Test
  void aBodyShorterThanAPageDrawsItsLinesOnly() {
    Font font = Font.getFont(0, 0, 0);
    TextPageScreen page = new TextPageScreen(Phone.boot(), (short) 176, (short) 220, "Title", "one line", "Back", 1);
    page.layout(font, font, font, false);
    // The body fits on one page, so only the title, the body line and the footer are drawn.
    assertEquals(Arrays.asList("Title", "one line", "Back"), TextRecorder.paint(page).texts);
  }
}
