package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Keeps the text and arrows that a text page paints. */
final class TextRecorder extends Graphics {
  final List<String> texts = new ArrayList<String>();
  final List<Integer> rows = new ArrayList<Integer>();
  int arrows;

  public void drawString(String text, int x, int y, int anchor) {
    this.texts.add(text);
    // rows[i] holds the y coordinate of texts[i], which lets tests measure the spacing between
    // lines.
    this.rows.add(y);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    // Tests count every triangle drawn as one scroll arrow.
    this.arrows++;
  }

  public void setFont(Font font) {
  }

  public void setColor(int red, int green, int blue) {
  }

  public void fillRect(int x, int y, int width, int height) {
  }

  static TextRecorder paint(TextPageScreen page) {
    TextRecorder recorder = new TextRecorder();
    page.paint(recorder);
    return recorder;
  }
}
