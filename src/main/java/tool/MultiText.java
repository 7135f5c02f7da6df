/*
 * Turns a markup string into coloured text, item links, icons and spacers, wraps it to a pixel
 * width and draws it line by line with MIDP Graphics. parse splits the input on "/m", converts
 * each chunk with stringToMultiText, and joins the chunks with plus. It then strips '&' escapes,
 * re-cuts the parts to the width with format, and marks "/c" parts as centred. Tag matching goes
 * through the static indexOfMatches array, which every instance shares: indexOf fills it and
 * parseMask reads it, so the two must run back to back. The focus methods then step through item
 * parts for highlighting and selection.
 */
package tool;

import data.item.ItemValue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

public class MultiText {

	// 分隔符
	public static final String STR_ENTER = "/m";
	public static final String HCENTER = "/c";
	/**
	 * indexOf skips a tag keyword that directly follows this character. removeEscapeChar strips
	 * the character once matching is done.
	 */
	public static final char ESCAPE_CHAR = '&';
	// 显示内容类型
	private static final byte MASK_COLOR = 0;
	/**
	 * These values are stored in partsType. Plain-text parts use -1, and drawLine paints them in
	 * the default colour.
	 */
	private static final byte MASK_ID = 1;
	private static final byte MASK_IMG = 2;
	private static final byte MASK_SPACES = 3;
	// 对齐方式
	private static final byte POSITION_HCENTER = 1;
	// 图片类型
	private static final byte IMG_GOLD = 0;
	/**
	 * Values 0 to 8 double as the frame number passed to drawModule on the coin sprite. 9 and 10
	 * draw standalone images instead.
	 */
	private static final byte IMG_SILVER = 1;
	private static final byte IMG_COPPER = 2;
	private static final byte IMG_JINQUAN = 3;
	private static final byte IMG_YUANBAO = 4;
	private static final byte IMG_CREADIT = 5;
	private static final byte IMG_ARENASCORE = 6;
	private static final byte IMG_CONSUMER = 7;
	private static final byte IMG_GUILD = 8;
	private static final byte IMG_GM = 9;
	private static final byte IMG_ADMIN = 10;

	// 颜色转义词条
	private static final String[] COLOR_MATCHES = { "<COL=", "|", ">" };
	// 物品转义词条
	private static final String[] ID_MATCHES = { "<ID=", "|", "|", ">" };
	// 图片转义词条
	private static final String[] IMG_MATCHES = { "<IMG=", "|", ">" };
	// 空格转义词条
	private static final String[] SPACES = { "<SPACES=", ">" };

	// 多文本中词条对应在原串中的位置
	private static int[] indexOfMatches = new int[4];

	/**
	 * Each part is one index across these parallel arrays. Tags are matched against the keyword
	 * arrays above: "<COL=" colour "|" text ">", "<ID=" n "|" n "|" text ">", "<IMG=" index "|"
	 * text ">" and "<SPACES=" text ">".
	 */
	private String[] partsText;
	private byte[] partsType;
	/**
	 * For a colour part this is the RGB value, for an item part the first number, and for an image
	 * part the image index. Otherwise it is -1. partsValue2 holds only the item's second number.
	 */
	private int[] partsValue1;
	private int[] partsValue2;
	/**
	 * Holds the pixel x of the part within its line, as set by format. Parts from the other
	 * builders keep 0.
	 */
	private int[] partsOffX;

	/**
	 * Counts the parts filled so far. The arrays' length is the capacity, so addLine past it
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int partsCount;

	// 各部分是否另起一行
	private boolean[] partsNewLine;
	private byte[] partsPosition;
	/**
	 * Stores the part index where each line begins. drawLine and getLineLength walk from it until
	 * the next part flagged as a new line.
	 */
	private int[] linesIndex;
	private int lineCount;
	/**
	 * Set only by parse and used as the centring width. It stays 0 for objects built any other
	 * way.
	 */
	private int lineWidth;

	// 焦点部分
	private int partFocusIndex = -1;
	/**
	 * partFocusIndex is -1 when nothing is focused. isDrawFocus turns the highlight in drawLine
	 * and the text of getFocusText on or off independently.
	 */
	private boolean isDrawFocus;

	/**
	 * mt = parse(text);
	 */
	private MultiText(int partcount) {
		partsCount = partcount;
		partsText = new String[partcount];
		partsType = new byte[partcount];
		partsValue1 = new int[partcount];
		partsValue2 = new int[partcount];
		partsOffX = new int[partcount];

		partsNewLine = new boolean[partcount];
		partsPosition = new byte[partcount];
		linesIndex = new int[partcount];

		// The constructor argument only sizes the arrays. partsCount is reset here so that it
		// counts the parts addLine adds.
		partsCount = 0;
		lineCount = 0;
	}

	/**
	 * Drawing or reading parts after this throws NullPointerException. Only the line count stays
	 * readable.
	 */
	public void dispose() {
		partsText = null;
		partsType = null;
		partsValue1 = null;
		partsValue2 = null;
		partsNewLine = null;
		partsPosition = null;
		linesIndex = null;
		partsOffX = null;
	}

	/**
	 * Appends one part after the last. Callers must have sized the object for it.
	 */
	private void addLine(String str, byte masktype, int value1, int value2,
			int offx, boolean newline) {
		partsText[partsCount] = str;
		partsType[partsCount] = masktype;
		partsValue1[partsCount] = value1;
		partsValue2[partsCount] = value2;
		partsOffX[partsCount] = offx;
		partsNewLine[partsCount] = newline;

		if (newline || lineCount == 0) {
			linesIndex[lineCount] = partsCount;
			lineCount++;
		}

		partsCount++;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void drawLine(Graphics g, int lineindex, int x, int y,
			int defaultcolor) {
		// Draws every part of one line from its first part up to, but not including, the next part
		// flagged newline.
		int linebegin = linesIndex[lineindex];
		int x1;
		int anchor;
		for (int i = linebegin; i < partsCount
				&& ((i == linebegin) || (!partsNewLine[i])); i++) {
			int parttype = partsType[i];
			String str = partsText[i];
			// A centred part is anchored at the middle of lineWidth and ignores partsOffX.
			if (partsPosition[i] == POSITION_HCENTER) {
				x1 = x + (lineWidth >> 1);
				anchor = Graphics.HCENTER | Graphics.TOP;
			} else {
				x1 = x + partsOffX[i];
				anchor = Graphics.TOP | Graphics.LEFT;
			}
			if (parttype == MASK_COLOR) {
				g.setColor(partsValue1[i]);
				g.drawString(str, x1, y, anchor);
			}
			else if (parttype == MASK_ID) {
				int colortype = partsValue1[i];
				// The top byte picks the colour. 98 or 99 means the low 24 bits are RGB, e.g.
				// 0x63FF0000 gives index 99 and colour 0xFF0000. Any other value indexes
				// ItemValue.COLOR_ITEM.
				int colorIndex = (colortype & 0xff000000) >> 24;
				int color;
				if (colorIndex == 99 || colorIndex == 98) {
					color = colortype & 0x00ffffff;
				} else {
					color = ItemValue.COLOR_ITEM[colorIndex];

				}
				// Highlights the focused part and its immediate neighbours (i within one of
				// partFocusIndex). getFocusText reads the same window.
				if (partFocusIndex != -1 && isDrawFocus
						&& partFocusIndex - i >= -1
						& partFocusIndex - i <= 1) {
					g.setColor(0xd69800);
					// Draws a 0xd69800 box two pixels larger than the text, then a black copy
					// shifted one pixel each way as an outline, and finally the text in its own
					// colour on top.
					g.fillRect(x1 - 1, y - 1, Util.MyFont
							.stringWidth(str)
							+ 2, Util.fontHeight + 2);
					g.setColor(0);
					g.drawString(str, x1 - 1, y, anchor);
					g.drawString(str, x1 + 1, y, anchor);
					g.drawString(str, x1, y - 1, anchor);
					g.drawString(str, x1, y + 1, anchor);
					g.setColor(color);
				} else {
					g.setColor(color);
				}
				g.drawString(str, x1, y, anchor);
			} else if (parttype == MASK_IMG) {
				int imageIndex = partsValue1[i];

				// The clip is saved because drawModule receives it. Restoring it at the end keeps
				// later parts drawing with the caller's clip.
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				switch (imageIndex) {
				case IMG_GOLD:
					// Icons sit at y + fontHeight/2 - 6, centring a 12-pixel icon on the text
					// line. With fontHeight 16 the icon top is y + 2.
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 0, cx, cy, cw, ch);
					break;
				case IMG_SILVER:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 1, cx, cy, cw, ch);
					break;
				case IMG_COPPER:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 2, cx, cy, cw, ch);
					break;
				case IMG_JINQUAN:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 3, cx, cy, cw, ch);
					break;
				case IMG_YUANBAO:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 4, cx, cy, cw, ch);
					break;
				case IMG_CREADIT:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 5, cx, cy, cw, ch);
					break;
				case IMG_ARENASCORE:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 6, cx, cy, cw, ch);
					break;
				case IMG_CONSUMER:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 7, cx, cy, cw, ch);
					break;
				case IMG_GUILD:
					ImagesUtil.getAnimiJinbi().drawModule(g, x1 + 1, Util.fontHeight
							/ 2 + y - 6, 8, cx, cy, cw, ch);
					break;
				case IMG_GM:
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so icons ignore the centring
					// anchor.
					g.drawImage(ImagesUtil.imgGm, x1, Util.fontHeight / 2 + y
							- 6, 20);
					break;
				case IMG_ADMIN:
					g.drawImage(ImagesUtil.imgAdmin, x1, Util.fontHeight / 2
							+ y - 6, 20);
				default:
				}
				g.setClip(cx, cy, cw, ch);
			} else if (parttype == MASK_SPACES) {
			} else {
				// Spacer parts draw nothing and only take width in format. Everything else not
				// typed, i.e. -1, lands here.
				g.setColor(defaultcolor);
				g.drawString(str, x1, y, anchor);
			}
		}
	}

	public int draw(Graphics g, int x, int y, int lineoff, int linecount,
			int lineheight, int defaultcolor) {
		for (int i = lineoff; (i < lineoff + linecount) && (i < lineCount); i++) {
			drawLine(g, i, x, y, defaultcolor);
			y += lineheight;
		}
		return y;
	}

	public int draw(Graphics g, int x, int y, int lineheight, int defaultcolor) {
		// Draws every line from the top.
		return draw(g, x, y, 0, getLineCount(), lineheight, defaultcolor);
	}

	public static MultiText parse(String str, Font f, int pw) {
		MultiText mt;
		// Each chunk's first part carries newline true, so every "/m" forces a line break when the
		// chunks are joined.
		String[] strlines = split(str, STR_ENTER);
		MultiText result;
		if (strlines.length > 0) {
			mt = stringToMultiText(strlines[0]);
			for (int i = 1; i < strlines.length; i++)
				mt = plus(mt, stringToMultiText(strlines[i]));
			// Escapes must still be present during tag matching, so they are stripped only now.
			// Stripping them before format keeps '&' out of the width measurements.
			mt.removeEscapeChar();
			result = mt.format(f, pw);
			// format builds a new object without positions, so centring is applied to the wrapped
			// result. The "/c" prefix survives in the first piece of its part.
			result.parsePosition();
			result.lineWidth = pw;
		} else {
			// An empty input splits into no chunks and yields an object with no lines.
			result = new MultiText(0);
		}

		return result;
	}

	/**
	 * Treats a part whose text starts with "/c" as centred and removes the prefix.
	 */
	private void parsePosition() {
		for (int i = 0; i < partsCount; i++)
			if (partsText[i].length() >= HCENTER.length()) {
				boolean equal = true;
				for (int j = 0, jsize = HCENTER.length(); j < jsize; j++)
					if (partsText[i].charAt(j) != HCENTER.charAt(j)) {
						equal = false;
						break;
					}
				if (equal) {
					partsText[i] = partsText[i].substring(HCENTER.length());
					partsPosition[i] = POSITION_HCENTER;
					// Centring carries on to the following parts until one starts a new line.
					for (int j = i + 1; (j < partsCount) && (!partsNewLine[j]); j++)
						partsPosition[j] = POSITION_HCENTER;
				}
			}
	}

	public static MultiText stringToMultiText(String str) {
		// Sizes the object at 1 + 2 per '<', because each tag can add text before it plus the tag
		// part, and one trailing part follows. "a<COL=0xff0000|b>c" gives capacity 3: "a", "b" in
		// red, and "c".
		int mtcount = 1;
		int fromIndex = 0;

		while (true) {
			int index = str.indexOf('<', fromIndex);
			if (index == -1)
				break;
			fromIndex = index + 1;
			mtcount += 2;
		}

		fromIndex = 0;

		MultiText mt = new MultiText(mtcount);

		while (true) {// 匹配转义
			int index = str.indexOf('<', fromIndex);
			// A '<' needs at least three characters after it to be a tag start.
			if (index == -1 || index + 3 >= str.length())
				break;

			boolean matched = false;
			// The character after '<' picks the tag kind, and for 'I' the next character separates
			// ID from IMG.
			switch (str.charAt(index + 1)) {
			case 'C':
				if (indexOf(str, fromIndex, COLOR_MATCHES)) {
					fromIndex = parseMask(str, fromIndex, MASK_COLOR,
							COLOR_MATCHES, mt);
					matched = true;
				}
				break;
			case 'I':
				switch (str.charAt(index + 2)) {
				case 'D':
					if (indexOf(str, fromIndex, ID_MATCHES)) {
						fromIndex = parseMask(str, fromIndex, MASK_ID,
								ID_MATCHES, mt);
						matched = true;
					}
					break;
				case 'M':
					if (indexOf(str, fromIndex, IMG_MATCHES)) {
						fromIndex = parseMask(str, fromIndex, MASK_IMG,
								IMG_MATCHES, mt);
						matched = true;
					}
					break;
				}
				break;
			case 'S':
				if (indexOf(str, fromIndex, SPACES)) {
					fromIndex = parseMask(str, fromIndex, MASK_SPACES, SPACES,
							mt);
					matched = true;
				}
				break;
			}

			// 在此检查是否匹配成功
			if (!matched) {
				// Parsing stops at the first '<' that does not form a full tag. That '<' and the
				// rest of the text become one plain trailing part.
				break;
			}
		}

		// 最后部分
		if (fromIndex == 0 || fromIndex < str.length()) {
			// A string where no tag was consumed still yields one part, newline true. An empty
			// chunk therefore keeps a blank line.
			mt.addLine(str.substring(fromIndex), (byte) -1, -1, -1, 0,
					fromIndex == 0);
		}

		return mt;
	}

	private static int parseMask(String str, int fromIndex, byte matchtype,
			String[] matches, MultiText mt) {
		// Reads the positions the immediately preceding indexOf call stored. Only the first part
		// added here may start a new line.
		boolean newline = fromIndex == 0 ? true : false;
		// 转义词条前有其他字
		if (fromIndex != indexOfMatches[0]) {
			// Text between the previous tag and this one becomes a plain part.
			mt.addLine(str.substring(fromIndex, indexOfMatches[0]), (byte) -1,
					-1, -1, 0, newline);
			newline = false;
		}

		String partText = null;
		int value1 = -1, value2 = -1;
		// For COL, the colour string lies between "<COL=" and the first "|", and the shown text
		// between "|" and ">".
		if (matchtype == MASK_COLOR) {
			partText = str.substring(indexOfMatches[1] + matches[1].length(),
					indexOfMatches[2]);
			value1 = getColor(str.substring(indexOfMatches[0]
					+ matches[0].length(), indexOfMatches[1]));
			fromIndex = indexOfMatches[2] + matches[2].length();
		} else if (matchtype == MASK_ID) {
			partText = str.substring(indexOfMatches[2] + matches[2].length(),
					indexOfMatches[3]);
			// Both item numbers go through Integer.parseInt, so non-numeric values throw
			// NumberFormatException out of parse. The shown text follows the second "|".
			value1 = Integer.parseInt(str.substring(indexOfMatches[0]
					+ matches[0].length(), indexOfMatches[1]));
			value2 = Integer.parseInt(str.substring(indexOfMatches[1]
					+ matches[1].length(), indexOfMatches[2]));
			fromIndex = indexOfMatches[3] + matches[3].length();
		} else if (matchtype == MASK_IMG) {
			partText = str.substring(indexOfMatches[1] + matches[1].length(),
					indexOfMatches[2]);
			value1 = Integer.parseInt(str.substring(indexOfMatches[0]
					+ matches[0].length(), indexOfMatches[1]));
			fromIndex = indexOfMatches[2] + matches[2].length();
		} else if (matchtype == MASK_SPACES) {
			// A spacer's text lies between "<SPACES=" and ">", and it has no values.
			partText = str.substring(
					indexOfMatches[0] + matches[0].length(), indexOfMatches[1]);
			fromIndex = indexOfMatches[1] + matches[1].length();
		}

		mt.addLine(partText, matchtype, value1, value2, 0, newline);

		return fromIndex;
	}

	private static int getColor(String strcolor) {
		// The first two characters are skipped as the "0x" that convertColor writes, and the rest
		// is read as hex. Any failure falls back to white, e.g. "0xff8800" gives 0xff8800 but
		// "red" gives 0xffffff.
		int i = 0xffffff;
		try {
			i = Integer.parseInt(strcolor.substring(2), 16);
		} catch (Exception ex) {
		}

		return i;
	}

	public static String getColorString(String color, String str) {
		StringBuffer sb = new StringBuffer();
		// Produces "<COL=" color "|" str ">", which stringToMultiText reads back as one colour
		// part.
		sb.append(COLOR_MATCHES[0]);
		sb.append(color);
		sb.append(COLOR_MATCHES[1]);
		sb.append(str);
		sb.append(COLOR_MATCHES[2]);
		return sb.toString();
	}

	public static String getColorString(String color, int str) {
		return getColorString(color, new StringBuilder().append(str).toString());
	}

	public static String getColorString(int color, String str) {
		return getColorString(convertColor(color), str);
	}

	public static String getSpace(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append(SPACES[0]).append(s).append(SPACES[1]);
		return sb.toString();
	}

	public static String getMoney(byte moneytype, int money) {
		// Type 0 gives the gold, silver and copper breakdown. Types 1 and 2 append a single icon
		// after the amount, and any other type gives the bare number.
		return moneytype == 0 ? getJinbiString(money) : (moneytype == 1
				? money + getJinquanString() : moneytype == 2 ? money
				+ getCreditString()
				: "" + money);
	}

	public static String getJinbiString(int money) {
		// Splits money into base-100 digits: copper is the last two, silver the next two, gold the
		// rest. 123456 gives 12 gold, 34 silver and 56 copper.
		int g = money % 100;
		int i = (money - g) / 100;
		int s = i % 100;
		i = (i - s) / 100;
		StringBuffer sb = new StringBuffer();
		if (i > 0) {
			sb.append(i).append(IMG_MATCHES[0]).append(IMG_GOLD);
			// Each icon tag carries the one-character text "a". format counts 12 pixels per
			// character of an image part, so the icon takes exactly 12 pixels.
			sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		}
		if (s > 0) {
			sb.append(s).append(IMG_MATCHES[0]).append(IMG_SILVER);
			sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		}
		// Copper is also shown when all three are zero, so 0 gives "0" plus a copper icon rather
		// than an empty string.
		if (g > 0 || (g + s + i == 0)) {
			sb.append(g).append(IMG_MATCHES[0]).append(IMG_COPPER);
			sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		}
		return sb.toString();
	}

	public static String getCreditString() {
		StringBuffer sb = new StringBuffer();
		sb.append(IMG_MATCHES[0]).append(IMG_CREADIT);
		sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		return sb.toString();
	}

	public static String getConsumerString() {
		StringBuffer sb = new StringBuffer();
		sb.append(IMG_MATCHES[0]).append(IMG_CONSUMER);
		sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		return sb.toString();
	}

	public static String getGuildString() {
		StringBuffer sb = new StringBuffer();
		sb.append(IMG_MATCHES[0]).append(IMG_GUILD);
		sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		return sb.toString();
	}

	public static String getJinquanString() {
		StringBuffer sb = new StringBuffer();
		sb.append(IMG_MATCHES[0]).append(IMG_JINQUAN);
		sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		return sb.toString();
	}

	public static String getYuanbaoString() {
		StringBuffer sb = new StringBuffer();
		sb.append(IMG_MATCHES[0]).append(IMG_YUANBAO);
		sb.append(IMG_MATCHES[1]).append("a").append(IMG_MATCHES[2]);
		return sb.toString();
	}

	public static String convertColor(int color) {
		// Writes the colour as hex padded to six digits with a "0x" prefix, e.g. 0xff gives
		// "0x0000ff", the form getColor reads back.
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toHexString(color));
		for (int i = sb.length(); i < 6; i++)
			sb.insert(0, '0');
		sb.insert(0, 'x');
		sb.insert(0, '0');

		return sb.toString();
	}

	public static String[] split(String str, String seperate) {
		// The first pass counts pieces and the second fills them. A trailing separator adds no
		// empty piece: "a/m" gives ["a"], "/ma" gives ["", "a"], and "" gives an empty array.
		int length = str.length();
		int count = 0;
		int from = 0, index;
		while (from < length) {
			index = str.indexOf(seperate, from);
			count++;
			if (index == -1)
				break;
			from = index + seperate.length();
		}

		String[] strlines = new String[count];
		count = 0;
		from = 0;
		while (from < length) {
			index = str.indexOf(seperate, from);
			count++;
			if (index == -1) {
				strlines[count - 1] = str.substring(from);
				String str1 = deleteLineChar(strlines[count - 1]);
				strlines[count - 1] = str1;// 换行符不纳算其中
				break;
			}

			strlines[count - 1] = str.substring(from, index);
			String str1 = deleteLineChar(strlines[count - 1]);
			strlines[count - 1] = str1;

			from = index + seperate.length();
		}

		return strlines;
	}

	private static String deleteLineChar(String string) {
		// Removes every '\n', so raw newlines never break lines; only "/m" does.
		int indexOfLine = string.indexOf('\n');
		while (indexOfLine != -1) {
			string = string.substring(0, indexOfLine)
					+ string.substring(indexOfLine + 1);
			indexOfLine = string.indexOf('\n');
		}
		return string;
	}

	public static MultiText plus(MultiText mt1, MultiText mt2) {
		MultiText mplus;
		// With one side null, the other object itself is returned rather than a copy.
		if (mt1 == null) {
			mplus = mt2;
		} else if (mt2 == null) {
			mplus = mt1;
		} else {
			// Copies parts with their newline flags, so lines are rebuilt by addLine. If mt2's
			// first part is not flagged newline, it continues mt1's last line. Positions are not
			// copied.
			mplus = new MultiText(mt1.partsCount + mt2.partsCount);
			int i;

			for (i = 0; i < mt1.partsCount; i++)
				mplus.addLine(mt1.partsText[i], mt1.partsType[i],
						mt1.partsValue1[i], mt1.partsValue2[i], mt1.partsOffX[i], mt1.partsNewLine[i]);
			for (i = 0; i < mt2.partsCount; i++)
				mplus.addLine(mt2.partsText[i], mt2.partsType[i],
						mt2.partsValue1[i], mt2.partsValue2[i], mt2.partsOffX[i], mt2.partsNewLine[i]);
		}

		return mplus;
	}

	private static boolean indexOf(String str, int fromIndex, String[] matches) {
		// Finds each keyword in order, each search starting after the end of the previous keyword,
		// and records the positions in indexOfMatches. It returns false if any keyword is missing.
		int i = 0;
		while (i < matches.length) {
			int index;
			while (true) {
				index = str.indexOf(matches[i], fromIndex);
				if (index == -1) {
					break;
				} else if (index <= 0) {
					break;
				} else if (str.charAt(index - 1) == ESCAPE_CHAR) {
					// A keyword directly after '&' is escaped, so the search resumes one character
					// later.
					fromIndex = index + 1;
				} else {
					break;
				}
			}

			if (index == -1) {
				return false;
			}

			indexOfMatches[i] = index;
			fromIndex = index + matches[i].length();

			if (i == matches.length - 1) {
				break;
			}
			i++;
		}

		return true;
	}

	private void removeEscapeChar() {
		for (int i = 0; i < partsCount; i++) {
			// Because j still advances after a deletion, only the first of two adjacent '&' is
			// removed: "&&" leaves a literal "&".
			StringBuffer sb = new StringBuffer(partsText[i]);
			for (int j = 0; j < sb.length(); j++)
				if (sb.charAt(j) == ESCAPE_CHAR) {
					sb.deleteCharAt(j);
				}
			partsText[i] = sb.toString();
		}
	}

	public static String removeEscapeChar(String str) {

		StringBuffer sb = new StringBuffer(str);
		for (int j = 0; j < sb.length(); j++)
			if (sb.charAt(j) == ESCAPE_CHAR) {
				sb.deleteCharAt(j);
			}
		return sb.toString();
	}

	// 按行宽重新切分各部分
	private MultiText format(Font f, int lineWidth) {
		// The first pass only counts pieces, including one per line break, to size the result.
		int partcount = 0;
		int offx = 0;

		int i;
		for (i = 0; i < partsCount; i++) {
			partcount++;
			if (partsNewLine[i])
				offx = 0;

			int size = partsText[i].length();
			for (int j = 0; j < size; j++) {
				int charwidth;
				if (partsType[i] == MASK_IMG) {
					// Each character of an image part counts as one full 12-pixel icon.
					charwidth = getPartLength(i);
				} else {
					charwidth = f.charWidth(partsText[i].charAt(j));
				}

				// The comparison is strict, so a line's content always stays narrower than
				// lineWidth.
				if (offx + charwidth < lineWidth) {
					offx += charwidth;
				} else {
					partcount++;
					offx = 0;
					offx += charwidth;
				}
			}
		}

		MultiText mt = new MultiText(partcount);

		partcount = 0;
		offx = 0;
		int lastindex = 0;
		int lastoffx = 0;
		for (i = 0; i < partsCount; i++) {
			partcount += 1;
			// An empty part that starts a line becomes an empty piece, so blank lines survive
			// wrapping.
			if (partsNewLine[i]) {
				offx = 0;
				lastoffx = 0;
				if (partsText[i].length() == 0)
					mt.addLine("", (byte) -1, -1, -1, 0, true);
			}

			int size = partsText[i].length(); // 文本长度
			for (int j = 0; j < size; j++) {
				int charwidth;
				if (partsType[i] == MASK_IMG) {
					charwidth = getPartLength(i);
				} else {
					charwidth = f.charWidth(partsText[i].charAt(j));
				}

				if (offx + charwidth < lineWidth) {
					offx += charwidth;
				} else {
					// When a character does not fit, the text so far becomes a piece at the last
					// offset and the character opens the next line. For example, with width 20 and
					// 6-pixel characters, "abcde" gives "abc" on one line and "de" on the next.
					String str = partsText[i].substring(lastindex, j);
					boolean newline = lastoffx == 0 ? true : false;
					// If the break falls on a part's first character, an empty plain piece closes
					// the previous line in place of empty text.
					if (str.length() == 0 && charwidth > 0) {
						mt.addLine("", (byte) -1, -1, -1, lastoffx, newline);
					} else {
						mt.addLine(str, partsType[i], partsValue1[i],
								partsValue2[i], lastoffx, newline);
					}
					offx = 0;
					lastoffx = offx;
					lastindex = j;
					partcount++;
					offx += charwidth;
				}

				// The rest of the part becomes a piece. Its end offset becomes where the next part
				// starts.
				if (j == size - 1) {
					String str = partsText[i].substring(lastindex, j + 1);
					boolean newline = lastoffx == 0 ? true : false;
					mt.addLine(str, partsType[i], partsValue1[i],
							partsValue2[i], lastoffx, newline);

					lastoffx = offx;
					lastindex = 0; // 起点
				}
			}
		}

		return mt;
	}

	public void initFocus() {
		// Focuses the first item part with a positive second number and turns highlighting on,
		// even when none qualifies.
		partFocusIndex = -1;
		for (int i = 0; i < partsCount; i++) {
			if (partsType[i] == MASK_ID && partsValue2[i] > 0) {
				partFocusIndex = i;
				break;
			}
		}
		setDrawFocus(true);
	}

	public int[] getCurrentFocus() {
		int[] value;
		if (partFocusIndex != -1) {
			value = new int[] { partsValue1[partFocusIndex],
					partsValue2[partFocusIndex] };
		} else {
			value = null;
		}

		return value;
	}

	public boolean focusForward() {
		if (partFocusIndex != -1) {
			// Starts two past the focus, because the neighbour is highlighted with it. Any item
			// part qualifies here, whatever its second number.
			for (int i = partFocusIndex + 2; i < partsCount; i++)
				if (partsType[i] == MASK_ID) {
					partFocusIndex = i;
					return true;
				}
		}
		return false;
	}

	public boolean foucsBack() {
		if (partFocusIndex != -1) {
			// Mirrors focusForward downward. Focus is unchanged when nothing is found.
			for (int i = partFocusIndex - 2; i >= 0; i--) {
				if (partsType[i] == MASK_ID) {
					partFocusIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	public int getPartFocusIndex() {
		return partFocusIndex;
	}

	public void cleanFocus() {
		partFocusIndex = -1;
		setDrawFocus(false);
	}

	public boolean isDrawFocus() {
		return isDrawFocus;
	}

	public void setDrawFocus(boolean isDrawFocus) {
		this.isDrawFocus = isDrawFocus;
	}

	public String getPartText(int partindex) {
		return partsText[partindex];
	}

	public String getFocusText() {
		StringBuffer sb = new StringBuffer();
		// Joins the item parts in the same three-part window drawLine highlights. The result is
		// empty when focus drawing is off.
		if (partFocusIndex != -1) {
			if (isDrawFocus) {
				for (int i = partFocusIndex - 1; i <= partFocusIndex + 1; i++)
					if (i >= 0 && i < partsCount && partsType[i] == MASK_ID) {
						sb.append(partsText[i]);
					}
			}
		}

		return sb.toString();
	}

	/**
	 * 获取多文本长度
	 * 
	 * @return 多文本长度
	 */
	public int getLength() {
		// Sums the pixel widths of all parts, ignoring line breaks.
		int l = 0;
		for (int i = 0; i < partsCount; i++) {
			l += getPartLength(i);
		}
		return l;
	}

	/**
	 * 获取某一行长度
	 */
	public int getLineLength(int lineindex) {
		int linelength = 0;
		if (partsCount > 0) {
			// Sums widths from the line's first part until the next part flagged newline.
			int linebegin = linesIndex[lineindex];
			for (int i = linebegin; i < partsCount
					&& ((i == linebegin) || (!partsNewLine[i])); i++)
				linelength += getPartLength(i);
			return linelength;
		} else {
			return linelength;
		}
	}

	private int getPartLength(int index) {
		int lth = 0;
		if (partsType[index] == MASK_IMG) {
			// Image parts count as 12 pixels regardless of their text, matching the icon size used
			// when drawing.
			lth += 12;
		} else {
			lth = Util.getStringLength(partsText[index],
					Util.MyFont);
		}
		return lth;
	}

	/**
	 * 获取全部行的长度
	 */
	public int getLinesLength() {
		// Sums every line's width, which equals getLength when all parts belong to lines.
		int l = 0;
		for (int i = 0; i < lineCount; i++) {
			l += getLineLength(i);
		}
		return l;
	}

	public static String getOmitString(String src, int width) {
		// Drops characters until the text fits the width. If any were dropped, it trims further so
		// that "..." also fits, then appends it.
		String result = src;
		boolean setOmit = false;
		boolean changed = false;
		while (Util.MyFont
				.stringWidth(result) > width) {
			result = result.substring(0, result.length() - 1);
			setOmit = true;
			changed = true;
		}

		if (changed) {
			// This is the width left for text once "..." is reserved. For example, width 50 with a
			// 9-pixel "..." leaves 41 pixels.
			int i = width
					- Util.MyFont.stringWidth("...");
			while (Util.MyFont
					.stringWidth(result) > i)
				result = result.substring(0, result.length() - 1);
		}

		if (setOmit) {
			result += "...";
		}
		return result;
	}
}
