import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static Graphics graphics;

    // Font ids in use: 0 selected entry and titles, 1 dialog text, 2 clock,
    // 32 entries and counters, 33 small text, 64 highlighted text
    private static final int[] fontIds = {0, 1, 2, 32, 33, 64};
    /**
     * colors[i] belongs to fontIds[i], so each id has its own color.
     */
    private static final int[] colors = {0xFFE040, 0xFFFFFF, 0xFFFFFF, 0xB0D8FF, 0xFFFFFF, 0xFF9020};
    private static final int highlightColor = 0xFFE040;
    private static Font[] fonts;
    private static boolean highlight;

    static {
        loadFont(0);
    }

    // The phone's system fonts hold the characters of every language
    public static void loadFont(int languageCode) {
        // The six fonts line up with fontIds by position.
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
        };
    }

    private static int index(int font) {
        // The loop stops before index 0, so id 0 and any unknown id, such as 99, both map to entry
        // 0.
        for (int i = fontIds.length - 1; i > 0; i--) {
            if (fontIds[i] == font) {
                return i;
            }
        }
        return 0;
    }

    public static void resetStyle() {
        highlight = false;
    }

    public static int lineHeight(int font) {
        return fonts[index(font)].getHeight();
    }

    // Space a label takes above its value
    public static int gap() {
        return lineHeight(32) + 1;
    }

    // '~' switches the highlight, '\u00b0' is followed by a char holding a gap in pixels
    public static int textWidth(int font, String text) {
        Font f = fonts[index(font)];
        int width = 0;
        int start = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '~' || c == '\u00b0') {
                width += f.substringWidth(text, start, i - start);
                if (c == '\u00b0' && i + 1 < length) {
                    width += text.charAt(++i);
                }
                start = i + 1;
            }
        }
        return width + f.substringWidth(text, start, length - start);
    }

    public static void drawText(int font, String text, int x, int y, int anchor) {
        int i = index(font);
        Font f = fonts[i];
        // RIGHT and HCENTER are applied by shifting x by the full marked-up width, since each run
        // is drawn left-anchored.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(font, text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(font, text) >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        }
        // Only BOTTOM or BASELINE are kept for the vertical part; anything else, VCENTER included
        // since it is already applied to y, becomes TOP.
        anchor = (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? anchor & (Graphics.BOTTOM | Graphics.BASELINE) : Graphics.TOP;
        graphics.setFont(f);
        int start = 0;
        int length = text.length();
        // Letting k reach length treats the end as a break, so the last run is drawn by the same
        // code.
        for (int k = 0; k <= length; k++) {
            char c = k < length ? text.charAt(k) : '\n';
            if (c == '~' || c == '\u00b0' || c == '\n') {
                // The color is set per run because '~' may toggle the highlight between runs.
                graphics.setColor(highlight ? highlightColor : colors[i]);
                graphics.drawSubstring(text, start, k - start, x, y, anchor | Graphics.LEFT);
                x += f.substringWidth(text, start, k - start);
                if (c == '~') {
                    highlight = !highlight;
                } else if (c == '\u00b0' && k + 1 < length) {
                    x += text.charAt(++k);
                }
                start = k + 1;
            }
        }
    }

    // Breaks the text at '|' and at spaces so that each line fits the width
    public static String[] wrap(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= lets an empty text or a trailing '|' give one last empty line, so "a|" yields
        // "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                // A space past the current '|' is ignored so words never cross a forced break.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word moves to a new line only when the line already holds something, so one
                // overlong word stays whole on its own line.
                if (line.length() > 0 && textWidth(font, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
