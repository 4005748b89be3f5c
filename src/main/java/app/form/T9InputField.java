/*
 * Simulates multi-tap phone text entry for a form field: number keys cycle through letters on a
 * timer, and the star key opens a grid of symbols. It also carries a static HTML entity decoder. A
 * screen routes key presses to handleKeyEvent, calls tickTimer on a regular tick so a pending
 * letter gets committed, and calls paintCursor and paintSymbolPicker while drawing. Every text
 * change goes through setTextAndNotify, which keeps this object, the ButtonWidget and the static
 * FormScreen.inputText in step. The picker's column count is computed while painting and reused by
 * arrow-key navigation.
 */
package app.form;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * 模拟手机T9输入法
 */
public class T9InputField {
	/**
	 * 0 selects multi-tap entry with the case toggle and symbol picker, and 2 selects direct key
	 * entry; handleKeyEvent consumes nothing for other values.
	 */
	protected int mode;

	private String text;

	/**
	 * Position in the current key's row, shifted by one inside getKeyChar: 0 is the key's digit
	 * and 1 its first letter.
	 */
	private int charIndex;

	private int currentKey;

	/**
	 * Ticks left before the pending letter is committed, with zero meaning nothing is pending;
	 * handleKey sets 16 for a new key or 14 for a repeat, and tickTimer commits at 1.
	 */
	private int pendingTimer;

	protected int caseMode; // 0->123, 1->abc, 2->ABC

	private boolean pickerOpen;

	/**
	 * Index into symbols of the highlighted cell; it survives closing, so the picker reopens where
	 * it was left.
	 */
	private int symbolIndex;

	/**
	 * Set only by paintSymbolPicker from the screen width; the UP and DOWN wrap arithmetic divides
	 * by it.
	 */
	private int columns;

	private int rows;

	/**
	 * Each row starts with the key code it answers to, then the digit, then the characters that
	 * repeat presses cycle through.
	 */
	private char keyTable[][];

	private char symbols[];

	/**
	 * Compared by reference in onPickerCommand, so only these exact String objects count as
	 * commands.
	 */
	private String selectCommand;

	private String cancelCommand;

	/**
	 * Insertion stops once text reaches this length; deletion still works.
	 */
	private int maxLength;

	public T9InputField() {
		super();
	}

	/**
	 * Decodes in one pass with a small state machine: whitespace runs collapse to one space, amp,
	 * lt, gt, apos, quot and nbsp match in any letter case, and numeric entities may be decimal
	 * (&#65;), hex (&#x41;) or octal (&#o101;). Returns null for null input.
	 */
	public static String unescapeHtml(String html) {
		if (html == null) {
			return null;
		}
		final int state_text = 0;
		final int state_escape = 1;
		final int state_escape_number = 2;
		final int state_escape_dec = 3;
		final int state_escape_hex = 4;
		final int state_escape_oct = 5;
		final int state_escape_blank = 6;

		int state = state_text;
		StringBuffer sb = new StringBuffer();
		char[] c = html.toCharArray();
		int v = 0;
		int l = 0;
		int i = 0;
		int n = c.length;
		for (i = 0; i < c.length; i++) {
			switch (state) {
			default:
			case state_text:
				switch (c[i]) {
				case '&':
					// The ampersand is not written yet; state_escape writes it back if no known
					// entity follows.
					state = state_escape;
					break;
				case ' ':
				case '\r':
				case '\n':
				case '\t':
					sb.append(' ');
					state = state_escape_blank;
					break;
				default:
					sb.append(c[i]);
					break;
				}
				break;
			case state_escape:
				if (c[i] == '#') {
					state = state_escape_number;
					v = 0;
					l = 0;
					break;
				} else if (i + 4 <= n
						&& (c[i] == 'a' || c[i] == 'A')
						&& (c[i + 1] == 'm' || c[i + 1] == 'M')
						&& (c[i + 2] == 'p' || c[i + 2] == 'P')
						&& (c[i + 3] == ';')) {
					sb.append("&");
					// Skips the entity body; the loop's own increment then steps past the
					// semicolon.
					i = i + 3;
				} else if (i + 3 <= n && (c[i] == 'l' || c[i] == 'L')
						&& (c[i + 1] == 't' || c[i + 1] == 'T')
						&& (c[i + 2] == ';')) {
					sb.append("<");
					i = i + 2;
				} else if (i + 3 <= n && (c[i] == 'g' || c[i] == 'G')
						&& (c[i + 1] == 't' || c[i + 1] == 'T')
						&& (c[i + 2] == ';')) {
					sb.append(">");
					i = i + 2;
				} else if (i + 5 <= n && (c[i] == 'a' || c[i] == 'A')
						&& (c[i + 1] == 'p' || c[i + 1] == 'P')
						&& (c[i + 2] == 'o' || c[i + 2] == 'O')
						&& (c[i + 3] == 's' || c[i + 3] == 'S')
						&& (c[i + 4] == ';')) {
					sb.append("'");
					i = i + 4;
				} else if (i + 5 <= n && (c[i] == 'q' || c[i] == 'Q')
						&& (c[i + 1] == 'u' || c[i + 1] == 'U')
						&& (c[i + 2] == 'o' || c[i + 2] == 'O')
						&& (c[i + 3] == 't' || c[i + 3] == 'T')
						&& (c[i + 4] == ';')) {
					sb.append("\"");
					i = i + 4;
				} else if (i + 5 <= html.length()
						&& (c[i] == 'n' || c[i] == 'N')
						&& (c[i + 1] == 'b' || c[i + 1] == 'B')
						&& (c[i + 2] == 's' || c[i + 2] == 'S')
						&& (c[i + 3] == 'p' || c[i + 3] == 'P')
						&& (c[i + 4] == ';')) {
					sb.append(" ");
					i = i + 4;
				} else {
					// Unknown entity: the '&' one position back and this character are written as
					// plain text, so '&x' stays '&x'.
					sb.append(c[i - 1]);
					sb.append(c[i]);
				}
				state = state_text;
				break;
			case state_escape_number:
				if (c[i] == 'x' || c[i] == 'X') {
					state = state_escape_hex;
				} else if (c[i] == 'o' || c[i] == 'O') {
					state = state_escape_oct;
				} else if (c[i] >= '0' && c[i] <= '9') {
					state = state_escape_dec;
					// Steps back so the first digit is read again in state_escape_dec.
					i--;
				} else {
					// The character after '&#' is kept, but '&#' itself is dropped.
					sb.append(c[i]);
					state = state_text;
				}
				break;
			case state_escape_dec:
				// l counts digits, allowing at most five; '&#65;' builds v = 65 and appends 'A'. A
				// sixth digit lands in the last branch, which writes it as text and discards v.
				if (c[i] >= '0' && c[i] <= '9' && l++ < 5) {
					v = v * 10 + (c[i] - '0');
				} else if (c[i] == ';') {
					// Values above 0xFFFF don't fit in a char and are dropped.
					if (v <= 0xFFFF) {
						sb.append((char) v);
					}
					state = state_text;
				} else {
					sb.append(c[i]);
					state = state_text;
				}
				break;
			case state_escape_hex:
				// At most four hex digits, so v stays within 0xFFFF; short-circuiting keeps l from
				// counting a character that failed the range test.
				if (c[i] >= '0' && c[i] <= '9' && l++ < 4) {
					v = (v << 4) + (c[i] - '0');
				} else if (c[i] >= 'A' && c[i] <= 'F' && l++ < 4) {
					v = (v << 4) + (c[i] - 'A' + 10);
				} else if (c[i] >= 'a' && c[i] <= 'f' && l++ < 4) {
					v = (v << 4) + (c[i] - 'a' + 10);
				} else if (c[i] == ';') {
					if (v <= 0xFFFF) {
						sb.append((char) v);
					}
					state = state_text;
				} else {
					sb.append(c[i]);
					state = state_text;
				}
				break;
			case state_escape_oct:
				// Up to eight octal digits; '&#o101;' gives 1*64 + 0*8 + 1 = 65, 'A'.
				if (c[i] >= '0' && c[i] <= '7' && l++ < 8) {
					v = (v << 3) + (c[i] - '0');
				} else if (c[i] == ';') {
					if (v <= 0xFFFF) {
						sb.append((char) v);
					}
					state = state_text;
				} else {
					sb.append(c[i]);
					state = state_text;
				}
				break;
			case state_escape_blank:
				if (c[i] == ' ' || c[i] == '\r' || c[i] == '\n'
						|| c[i] == '\t') {
				} else {
					state = state_text;
					// Steps back so the first non-blank character is handled in state_text.
					i--;
				}
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Only mode 0 starts in lower-case letters (caseMode 1); other modes keep caseMode 0, so
	 * number keys append digits directly.
	 */
	public T9InputField(int mode, int maxLength) {
		text = "";
		pickerOpen = false;
		symbolIndex = 0;
		keyTable = new char[][] { { '0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`' }, { '1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')' }, { '2', '2', 'a', 'b', 'c' }, { '3', '3', 'd', 'e', 'f' }, { '4', '4', 'g', 'h', 'i' }, { '5', '5', 'j', 'k', 'l' }, { '6', '6', 'm', 'n', 'o' }, { '7', '7', 'p', 'q', 'r', 's' }, { '8', '8', 't', 'u', 'v' }, { '9', '9', 'w', 'x', 'y', 'z' } };
		symbols = new char[] { ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`' };
		selectCommand = "选择";
		cancelCommand = "取消";
		this.maxLength = 12;
		this.mode = mode;
		this.maxLength = maxLength;
		if (mode == 0) { // T9
			caseMode = 1; // abc
		}
	}

	void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Keeps three copies of the text equal; field must not be null.
	 */
	public void setTextAndNotify(String text, ButtonWidget field) {
		this.text = text;
		field.setText(text);
		FormScreen.inputText = text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Hides the picker without inserting a symbol, keeping symbolIndex.
	 */
	protected void closePicker(boolean clear) {
		pickerOpen = false;
	}

	// mode 2: plain text input, mode 0: T9 input with symbol picker
	public boolean handleKeyEvent(int key, int gameAction, ButtonWidget field) {
		boolean textMode = mode == 2;
		boolean t9Mode = mode == 0;

		if (textMode) {
			if (handleKey(key, gameAction, field)) {
				return true;
			}
		} else if (t9Mode) {
			if (key == '*') {
				// the star key toggles the symbol picker
				if (!pickerOpen) {
					// The pending letter is committed before opening so it isn't lost; at
					// maxLength the picker stays shut, though the key is still consumed.
					commitPendingChar(field);
					if (getText().length() >= maxLength) {
						return true;
					}
				}
				pickerOpen = !pickerOpen;
				return true;
			}

			if (pickerOpen) {
				switch (gameAction) {
				case Canvas.DOWN:
					// columns comes from the last paint, so the picker must be drawn before
					// navigating. With 35 symbols and 8 columns, DOWN from 29 gives 37, wrapping
					// to 37 % 8 = 5.
					symbolIndex += columns;
					if (symbolIndex >= symbols.length) {
						symbolIndex %= columns;
					}
					return true;

				case Canvas.UP:
					// Wraps to the same column in the last row that has it: with 35 symbols and 8
					// columns the last row holds 32 to 34, so UP from 1 lands on 33 but UP from 5
					// lands on 29.
					symbolIndex -= columns;
					if (symbolIndex < 0) {
						int r = (symbolIndex + columns) % columns;
						if (r < symbols.length % columns) {
							symbolIndex = (symbols.length / columns)
									* columns + r;
						} else {
							symbolIndex = (symbols.length / columns - 1)
									* columns + r;
						}
					}
					return true;

				case Canvas.LEFT:
					symbolIndex--;
					if (symbolIndex < 0) {
						symbolIndex = symbols.length - 1;
					}
					return true;

				case Canvas.RIGHT:
					symbolIndex++;
					if (symbolIndex >= symbols.length) {
						symbolIndex = 0;
					}
					return true;

				// FIRE inserts the highlighted symbol; any other action while open falls through
				// to return false.
				case Canvas.FIRE:
					onPickerCommand(selectCommand, field);
					return true;
				}
			} else {
				if (handleKey(key, gameAction, field)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles keys outside the picker: '#' cycles the case in mode 0, delete keys trim the last
	 * character, and number keys add a digit or start or advance a multi-tap letter. Any other key
	 * commits the pending letter and returns false so the caller can handle it.
	 */
	public boolean handleKey(int key, int gameAction, ButtonWidget field) {
		if (key == '#' && mode == 0) {
			// A letter still pending is not committed, so its case follows the new mode when shown
			// and committed.
			caseMode += 1;
			if (caseMode > 2) {
				caseMode = 0;
			}
			return true;
		}
		// && binds before ||, so LEFT deletes only when key is not KEY_NUM4, while the three negative
		// codes always delete. On empty text the key is still consumed.
		if (gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4 || key == -8
				|| key == -12 || key == -12345) {
			String s = getText();
			if (s.length() > 0) {
				setTextAndNotify(s.substring(0, s.length() - 1), field);
			}
			return true;
		}

		// MIDP number-key codes equal the characters '0' to '9', so matching the first column
		// finds the row.
		int k = -1;
		for (int i = 0; i < keyTable.length; i++) {
			if (keyTable[i][0] == key) {
				k = i;
				break;
			}
		}
		if (k >= 0) {
			if (getText().length() >= maxLength) {
				return true;
			}
			switch (caseMode) {
			case 0:
				char ch = getKeyChar(k, 0);
				if (ch < '0' || ch > '9') {
					break;
				}
				String s = getText();
				setTextAndNotify(s + ch, field);
				break;

			case 1:
			case 2:
				// Repeating a key within the timeout advances through its characters and digit; on
				// key '2' charIndex goes 1, 2, 3, 0, 1, showing a, b, c, 2, a (modulus 5 - 1 = 4).
				if (pendingTimer > 0) {
					if (currentKey == k) {
						charIndex = (charIndex + 1)
								% (keyTable[currentKey].length - 1);
						pendingTimer = 14;
						break;
					}
					// A different key commits the pending letter first, which may fill the text to
					// maxLength.
					commitPendingChar(field);
					if (getText().length() >= maxLength) {
						return true;
					}
				}
				// The new letter stays pending and reaches the text only on commit.
				pendingTimer = 16;
				currentKey = k;
				charIndex = 1;
				break;
			}
			return true;
		}
		commitPendingChar(field);
		return false;
	}

	/**
	 * From 16 the pending letter commits on the 15th call, from 14 on the 13th.
	 */
	public void tickTimer(ButtonWidget field) {
		if (pendingTimer > 0) {
			pendingTimer--;
			if (pendingTimer == 1) {
				commitPendingChar(field);
			}
		}
	}

	public void commitPendingChar(ButtonWidget field) {
		if (pendingTimer > 0) {
			pendingTimer = 0;
			String s = getText();
			char ch = currentChar();
			setTextAndNotify(s + ch, field);
		}
	}

	public char currentChar() {
		char key = getKeyChar(currentKey, charIndex);
		// Only a to z are raised in ABC mode; digits and symbols pass unchanged.
		if (caseMode == 2 && key >= 'a' && key <= 'z') {
			key = (char) (key - 'a' + 'A');
		}
		return key;
	}

	private char getKeyChar(int k, int i) {
		return keyTable[k][i + 1];
	}

	public void paintCursor(Graphics g, int cursorX, int baselineY, int right) {
		// The cursor line shows for 1000 ms of every 1500 ms, a blink driven by the clock.
		if (System.currentTimeMillis() % 1500 < 1000) {
			g.setColor(0x155183);
			g.drawLine(cursorX, baselineY, cursorX, baselineY
							+ g.getFont().getHeight() - 3);
		}

		// The pending letter isn't in the text yet, so it is drawn at the cursor as white on a
		// blue box.
		if (pendingTimer > 0) {
			String ch = String.valueOf(currentChar());
			final Font font = g.getFont();
			int w = font.charWidth(ch.charAt(0));
			int h = font.getHeight() + 1;

			g.setColor(0xFF);
			g.fillRect(cursorX, baselineY, w, h);
			g.setColor(0xFFFFFF);
			g.drawChar(ch.charAt(0), cursorX, baselineY + h - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		// Mode 0 draws a rounded badge at the right edge, one line below the baseline, naming the
		// case mode.
		if (mode == 0) {
			String text = "abc";
			switch (caseMode) {
			case 0:
				text = "123";
				break;

			case 1:
				text = "abc";
				break;

			case 2:
				text = "ABC";
				break;
			}

			g.setColor(0xFFFFFF);
			int w = g.getFont().stringWidth(text);
			int x = right - w - 2;
			int y = baselineY + g.getFont().getHeight() - 1;
			int h;
			int width = w + 4;
			h = g.getFont().getHeight() + 2;
			g.fillRoundRect(x, y, width, h, 4, 4);
			g.setColor(0);
			g.drawRoundRect(x, y, width, h, 4, 4);
			g.drawString(text, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Besides drawing, sets columns and rows, which UP and DOWN navigation rely on.
	 */
	public void paintSymbolPicker(Graphics g) {
		if (!pickerOpen) {
			return;
		}

		// Cells are square, sized for the font's height or a wide CJK glyph, whichever is bigger.
		int divisor = Math.max(g.getFont().getHeight() + 2,
				g.getFont().charWidth('国') + 2);
		int w = ScreenManager.width, h = ScreenManager.height;

		// Keeps one column spare as margin: 240 px with 18 px cells gives 13 - 1 = 12 columns and
		// (35 + 11) / 12 = 3 rows.
		columns = w / divisor;
		columns -= 1;
		rows = (symbols.length + columns - 1) / columns;

		// The extra cell height holds the title row; x1 centres the grid, (240 - 216) / 2 = 12,
		// and y1 leaves two cell heights below it.
		int tableHeight = (rows + 1) * divisor;
		int x1 = (w - columns * divisor) / 2;
		int y1 = h - tableHeight - 2 * divisor;

		g.setColor(0x444444);
		g.fillRect(x1, y1, divisor * columns, tableHeight);
		g.setColor(0x888888);
		g.drawRect(x1, y1, divisor * columns, tableHeight);

		g.setColor(0xAAAAAA);
		// The highlight sits one cell below the title, at row symbolIndex / columns.
		g
				.fillRect(x1 + symbolIndex % columns * divisor, y1 + divisor
						+ symbolIndex / columns * divisor, divisor, divisor);

		if (y1 < 0) {
			y1 = 0;
		}
		g.setColor(0xFFFFFF);
		g.drawString("选择符号：", x1 + 5, y1 + 1, Graphics.LEFT | Graphics.TOP);
		y1 += divisor;

		g.setColor(0x888888);
		for (int i = 0; i <= rows; i++) {
			g.drawLine(x1, y1 + i * divisor, x1 + divisor * columns, y1 + i
					* divisor);
		}

		for (int i = 0; i <= columns; i++) {
			g.drawLine(x1 + i * divisor, y1, x1 + i * divisor, y1 + divisor
					* rows);
		}

		// Offset that centres a glyph vertically in its cell.
		int dy = (divisor - g.getFont().getHeight() + 1) / 2;
		g.setColor(0xFFFFFF);
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				// The last row may be partly filled, so cells past the end stay empty.
				if (j * columns + i < symbols.length) {
					g.drawChar(symbols[j * columns + i], x1 + i * divisor
							+ divisor / 2, y1 + j * divisor + dy, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
		}
	}

	// true if the picker was open and consumed the command
	public boolean onPickerCommand(String text, ButtonWidget field) {

		// While open, every label is consumed, even unknown ones; select and cancel both close the
		// picker, and only select inserts a symbol.
		if (pickerOpen) {
			if (text == selectCommand) {
				pickerOpen = false;
				String s = getText();
				char ch = symbols[symbolIndex];
				setTextAndNotify(s + ch, field);
				return true;
			} else if (text == cancelCommand) {
				pickerOpen = false;
				return true;
			}
			return true;
		}
		return false;
	}

}
