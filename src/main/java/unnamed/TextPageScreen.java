/*
 * Full-screen canvas that shows a centred title, a scrollable body of wrapped text and a
 * right-aligned footer. layout measures the fonts, sizes the body area and splits the body into at
 * most 100 Line ranges, by word or by character depending on wrapMode; paint draws nothing until
 * layout has succeeded. keyPressed scrolls one line per UP or DOWN, updates the arrow flags and
 * repaints, and key code -7 calls the owner's showCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPageScreen extends Canvas {
	private short width;
	private short height;
	private String title;
	private String body;
	private String footer;
	private Font titleFont;
	private Font bodyFont;
	private Font footerFont;
	private short titleWidth;
	private short titleHeight;
	private short footerWidth;
	private short footerHeight;
	private short lineHeight;
	private boolean canScrollUp;
	private boolean canScrollDown;
	private int maxLineWidth;
	private int bodyAreaHeight;
	private int linesPerPage;
	private int firstLine;
	private int wrapMode;
	private boolean showArrows;
	private boolean ready;
	/**
	 * Each entry is an inclusive start to end range of indices into body; only the first lineCount
	 * entries are valid.
	 */
	private Line[] lines;
	private int lineCount;
	private PyramidCanvas owner;

	public TextPageScreen(PyramidCanvas owner, short width, short height, String title, String body, String footer, int wrapMode) {
		this.setFullScreenMode(true);
		this.width = width;
		this.height = height;
		this.title = title;
		this.body = body;
		this.footer = footer;
		this.wrapMode = wrapMode;
		this.owner = owner;
		this.canScrollUp = false;
		this.canScrollDown = false;
	}

	public final void layout(Font titleFont, Font bodyFont, Font footerFont, boolean showArrows) {
		this.ready = false;
		// A fresh 100-slot array is made on every layout, and both wrappers stop at 100 lines, so
		// longer text is cut off.
		this.lines = new Line[100];
		this.titleFont = titleFont;
		this.bodyFont = bodyFont;
		this.footerFont = footerFont;
		this.showArrows = showArrows;
		this.titleHeight = (short)titleFont.getHeight();
		this.titleWidth = (short)titleFont.stringWidth(this.title);
		this.footerHeight = (short)footerFont.getHeight();
		this.footerWidth = (short)footerFont.stringWidth(this.footer);
		this.lineHeight = (short)bodyFont.getHeight();
		this.maxLineWidth = this.width - 2;
		// The body gets what remains after the title row plus 1, a 7-pixel gap, the footer row
		// plus 1 and another 7 pixels. For example, a height of 208 with 15-pixel fonts gives 208
		// - 16 - 7 - 16 - 7 = 162, which is 10 lines per page.
		this.bodyAreaHeight = this.height - (this.titleHeight + 1) - 7 - (this.footerHeight + 1) - 7;
		this.linesPerPage = this.bodyAreaHeight / this.lineHeight;
		this.lineCount = 0;
		this.firstLine = 0;
		// If not even one character fits on a line, nothing is wrapped and ready stays false, so
		// paint draws nothing.
		if (bodyFont.charWidth('a') < this.maxLineWidth) {
			this.wrapText();
			this.ready = true;
		}
	}

	private void wrapText() {
		char[] text = this.body.toCharArray();
		int length = text.length;
		if (length != 0) {
			if (this.wrapMode == 1) {
				this.wrapByWord(text, length);
			} else {
				this.wrapByChar(text, length);
			}

			// Scrolling down starts enabled only when the text overflows the first page.
			this.canScrollDown = this.lineCount > this.linesPerPage;
		}
	}

	private void wrapByChar(char[] text, int length) {
		int lineWidth = 0;
		int lineStart = 0;
		int pos = 0;

		for(this.lineCount = 0; pos < length && this.lineCount < 100; ++this.lineCount) {
			lineStart = pos;
			lineWidth = 0;

			char ch;
			for(ch = text[pos]; ch != '\n' && lineWidth < this.maxLineWidth && pos < length; ++pos) {
				lineWidth += this.bodyFont.charWidth(ch);
				if (pos + 1 != length) {
					ch = text[pos + 1];
				}
			}

			this.lines[this.lineCount] = new Line();
			this.lines[this.lineCount].start = lineStart;
			// The scan stops once the width reaches the limit, so an overflow means the last
			// counted character did not fit. That character is dropped from this line, and pos
			// steps back so it starts the next line. With a limit of 10 and 3-pixel characters,
			// widths of 3, 6, 9 and 12 keep 3 characters.
			if (lineWidth > this.maxLineWidth) {
				this.lines[this.lineCount].end = pos - 2;
				this.lines[this.lineCount].hardBreak = false;
				--pos;
			} else if (ch == '\n') {
				// A newline at the very start of a line becomes an empty hardBreak row; otherwise
				// the line ends just before the newline. Either way, pos then skips the newline.
				if (lineStart == pos) {
					this.lines[this.lineCount].end = pos;
					this.lines[this.lineCount].hardBreak = true;
				} else {
					this.lines[this.lineCount].end = pos - 1;
					this.lines[this.lineCount].hardBreak = false;
				}

				++pos;
			} else {
				this.lines[this.lineCount].end = pos - 1;
				this.lines[this.lineCount].hardBreak = false;
			}
		}

	}

	private void wrapByWord(char[] text, int length) {
		int lineStart = 0;
		int wordStart = 0;
		int pos = 0;
		int lastSpace = 0;
		int lineWidth = 0;
		this.lineCount = 0;

		while (pos < length && this.lineCount < 100) {
			char ch = text[pos];
			int wordWidth;
			// Scans one word; its width includes the space or newline that ends it.
			for (wordWidth = this.bodyFont.charWidth(ch); ch != ' ' && ch != '\n' && wordWidth <= this.maxLineWidth && pos < length; wordWidth += this.bodyFont.charWidth(ch)) {
				if (++pos < length) {
					ch = text[pos];
				}
			}

			if (wordWidth > this.maxLineWidth) {
				// word wider than a line: fill the rest of the line with its characters
				pos = wordStart;
				char fitChar = text[pos];
				// Characters are taken while they still fit beside the text already on the line.
				// pos stops on the first one that does not fit, and that character starts the next
				// line.
				for (int fitWidth = this.bodyFont.charWidth(fitChar); fitWidth + lineWidth <= this.maxLineWidth; fitWidth += this.bodyFont.charWidth(fitChar)) {
					if (++pos < length) {
						fitChar = text[pos];
					}
				}

				this.lines[this.lineCount] = new Line();
				this.lines[this.lineCount].start = lineStart;
				this.lines[this.lineCount].end = pos - 1;
				this.lines[this.lineCount].hardBreak = false;
				++this.lineCount;
				lineWidth = 0;
				wordStart = pos;
				lastSpace = pos;
				lineStart = pos;
				continue;
			}

			// Reached at a space, at the end of the text, or at a newline that follows word
			// characters.
			if (ch == '\n' && wordStart < pos || ch == ' ' || pos >= length) {
				if (lineWidth + wordWidth > this.maxLineWidth) {
					// word does not fit: break the line at the last space
					this.lines[this.lineCount] = new Line();
					this.lines[this.lineCount].start = lineStart;
					// The line keeps the last space, and pos rewinds to just after it, so the word
					// that did not fit is scanned again on the new line. With a 50-pixel limit, a
					// line holding "ab " at 20 pixels plus a 40-pixel next word gives 60, so the
					// break comes after "ab ".
					this.lines[this.lineCount].end = lastSpace;
					this.lines[this.lineCount].hardBreak = false;
					++this.lineCount;
					lineWidth = 0;
					++lastSpace;
					pos = lastSpace;
					wordStart = lastSpace;
					lineStart = lastSpace;
					continue;
				}

				if (ch == '\n') {
					this.lines[this.lineCount] = new Line();
					this.lines[this.lineCount].start = lineStart;
					this.lines[this.lineCount].end = pos;
					this.lines[this.lineCount].hardBreak = false;
					++this.lineCount;
					lineWidth = 0;
					++pos;
					wordStart = pos;
					lastSpace = pos;
					lineStart = pos;
					continue;
				}

				if (pos >= length) {
					this.lines[this.lineCount] = new Line();
					this.lines[this.lineCount].start = lineStart;
					this.lines[this.lineCount].end = pos - 1;
					this.lines[this.lineCount].hardBreak = false;
					++this.lineCount;
					return;
				}

				// A fitting word that ends in a space stays on the line, and its width, space
				// included, is added to lineWidth.
				lastSpace = pos;
				lineWidth += wordWidth;
				++pos;
				wordStart = pos;
				continue;
			}

			if (ch == '\n') {
				// empty line
				this.lines[this.lineCount] = new Line();
				this.lines[this.lineCount].start = lineStart;
				this.lines[this.lineCount].end = pos;
				this.lines[this.lineCount].hardBreak = true;
				++this.lineCount;
				++pos;
				wordStart = pos;
				lastSpace = pos;
				lineStart = pos;
			}
		}

	}

	private void drawTitle(Graphics g) {
		g.setFont(this.titleFont);
		g.setColor(0, 0, 0);
		g.drawString(this.title, this.width - this.titleWidth >> 1, 1, 20);
		g.setColor(150, 150, 200);
		// The shift binds after the subtraction, so this is half the width left beside the title.
		// For example, a width of 176 and a title of 60 give 58 pixels, with the 4-pixel bars
		// starting at x 0 and x 118.
		int sideWidth = this.width - this.titleWidth >> 1;
		int barY = 1 + (this.titleHeight >> 1) - 2;
		g.fillRect(0, barY, sideWidth, 4);
		g.fillRect(sideWidth + this.titleWidth, barY, sideWidth, 4);
	}

	private void drawUpArrow(Graphics g) {
		g.setColor(0, 0, 0);
		int centerX = this.width >> 1;
		int tipY = 1 + this.titleHeight + 2;
		g.fillTriangle(centerX, tipY, centerX - 5, tipY + 4, centerX + 6, tipY + 4);
	}

	private void drawBody(Graphics g) {
		g.setColor(0, 0, 0);
		int y = this.titleHeight + 1 + 7;

		for(int row = 0; row < this.linesPerPage && this.firstLine + row < this.lineCount; ++row) {
			int index = this.firstLine + row;
			// hardBreak rows draw no text but still take up a line's height. end is inclusive,
			// hence end + 1.
			if (!this.lines[index].hardBreak) {
				g.drawString(this.body.substring(this.lines[index].start, this.lines[index].end + 1), 1, y, 20);
			}

			y += this.lineHeight;
		}

	}

	public final void keyPressed(int keyCode) {
		boolean changed = false;
		int action = this.getGameAction(keyCode);
		// Scrolling stops when the last line reaches the bottom of the page.
		if (action == UP) {
			if (this.firstLine > 0) {
				--this.firstLine;
				if (this.firstLine == 0) {
					this.canScrollUp = false;
				}

				if (this.firstLine + this.linesPerPage < this.lineCount) {
					this.canScrollDown = true;
				}

				changed = true;
			}
		} else if (action == DOWN) {
			// With 12 lines and 10 per page, firstLine can go from 0 to 2, and reaching 2 clears
			// canScrollDown.
			if (this.firstLine + this.linesPerPage < this.lineCount) {
				++this.firstLine;
				if (this.firstLine + this.linesPerPage == this.lineCount) {
					this.canScrollDown = false;
				}

				if (this.firstLine > 0) {
					this.canScrollUp = true;
				}

				changed = true;
			}
		} else if (keyCode == -7) {
			this.owner.showCanvas();
		}

		if (changed) {
			this.repaint();
		}

	}

	private void drawDownArrow(Graphics g) {
		g.setColor(0, 0, 0);
		int centerX = this.width >> 1;
		int tipY = this.height - this.footerHeight - 3;
		g.fillTriangle(centerX, tipY, centerX - 6, tipY - 4, centerX + 5, tipY - 4);
	}

	private void drawFooter(Graphics g) {
		g.setColor(255, 255, 255);
		// The white band covers any body text that runs into the footer area before the footer
		// text is drawn right-aligned, 1 pixel from the edge.
		g.fillRect(0, this.height - this.footerHeight - 1, this.width, this.footerHeight + 1);
		g.setFont(this.footerFont);
		g.setColor(0, 0, 0);
		g.drawString(this.footer, this.width - this.footerWidth - 1, this.height - this.footerHeight - 1, 20);
	}

	public final void paint(Graphics g) {
		if (this.ready) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.width, this.height);
			this.drawTitle(g);
			if (this.showArrows && this.canScrollUp) {
				this.drawUpArrow(g);
			}

			this.drawBody(g);
			if (this.showArrows && this.canScrollDown) {
				this.drawDownArrow(g);
			}

			this.drawFooter(g);
		}
	}

	private static final class Line {
		public int start;
		public int end;
		public boolean hardBreak;
	}
}
