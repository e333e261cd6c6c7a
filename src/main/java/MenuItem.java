/*
 * Represents one list entry whose type selects the content: text, one text line, several lines, an
 * image, a cycling option, an animated sprite, or a sprite beside an image. An optional label row
 * may appear above it. height is cached, so every setter that changes font, visibility, label or
 * secondary recomputes it. ListMenu reads height for layout, calls paint with its coordinates, and
 * calls cycleOption on left and right keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
	/**
	 * Entry n holds 2n strokes, from an empty string up to eight strokes.
	 */
	public static final String[] tallyStrings = { "", "II", "IIII", "IIIIII", "IIIIIIII" };
	public int confirmAction;
	public byte type;
	/**
	 * Content by type: String or String[] for 0, String for 1, String[] for 2, Image for 3,
	 * String[] or int[] of string-table indices for 4, and a Sprite for 5 and 6.
	 */
	private Object value;
	/**
	 * A String here is drawn as a label row above the content; for type 6 it is the Image drawn
	 * beside the sprite.
	 */
	private Object secondary;
	private int labelIndex = -1;
	private int textIndex = -1;
	public int font;
	public int height;
	private boolean visible = true;
	private boolean selectable = true;
	public byte optionIndex = 0;
	/**
	 * ListMenu checks this on confirm: a left button is reported only when it has a target, and a
	 * list entry only when it has none.
	 */
	public ListMenu target;

	public MenuItem(int textIndex) {
		if (textIndex >= 0) {
			this.textIndex = textIndex;
		}

		this.type = 0;
		// The default font depends on type, so type must be assigned first.
		this.font = defaultFont();
		computeWidth();
		this.height = computeHeight();
	}

	public MenuItem(byte type, Object value) {
		this.type = type;
		this.value = value;
		this.font = defaultFont();
		computeWidth();
		this.height = computeHeight();
	}

	public MenuItem(Object value, Object secondary) {
		this.type = 6;
		this.value = value;
		this.secondary = secondary;
		this.font = defaultFont();
		computeWidth();
		this.height = computeHeight();
	}

	public final void setLabelIndex(int labelIndex) {
		this.labelIndex = labelIndex;
		// A label adds a row, so the height changes with it.
		this.height = computeHeight();
	}

	public final void setSecondary(Object secondary) {
		this.secondary = secondary;
		this.height = computeHeight();
	}

	private int defaultFont() {
		switch (this.type) {
			case 0:
			case 4:
				return 32;
			case 1:
			case 2:
				return 1;
			default:
				return 1;
		}
	}

	private int computeHeight() {
		int labelHeight = 0;
		if (this.visible) {
			if (this.secondary != null || this.labelIndex >= 0) {
				// A label row adds gap() - 1 pixels, the same amount paint moves down after
				// drawing the label.
				labelHeight = TextRenderer.gap() - 1;
			}

			switch (this.type) {
				case 0:
					if (this.value instanceof String || this.textIndex >= 0) {
						return TextRenderer.lineHeight(this.font) + labelHeight;
					}

					if (this.value instanceof String[]) {
						// For example, 3 lines at line height 12 with a 9-pixel label row give 12
						// * 3 + 9 = 45.
						return TextRenderer.lineHeight(this.font) * ((String[]) this.value).length + labelHeight;
					}
					return 0;

				case 1:
					return TextRenderer.lineHeight(this.font) + labelHeight;

				case 2:
					return TextRenderer.lineHeight(this.font) * ((String[]) this.value).length + labelHeight;

				case 3:
					if (this.value != null) {
						return ((Image) this.value).getHeight() + labelHeight;
					}
					return 0;

				case 4:
					return TextRenderer.lineHeight(this.font) + labelHeight;

				case 5:
					if (this.value != null) {
						// Type 5 uses the low byte of getBounds, cast to byte, and adds no label
						// row.
						return (byte) ((Sprite) this.value).getBounds();
					}
					break;

				case 6:
					break;

				case 7:
					return 5;

				default:
					return 0;
			}

			// the sprite packs its width into the high byte and its height into the low byte
			int spriteHeight = 0;
			int imageHeight = 0;
			if (this.value != null) {
				spriteHeight = ((Sprite) this.value).getBounds() & 0xff;
			}

			if (this.secondary != null) {
				imageHeight = ((Image) this.secondary).getHeight();
			}

			// Type 6, and type 5 with no sprite, takes the taller of the sprite and the image,
			// without a label row.
			return spriteHeight > imageHeight ? spriteHeight : imageHeight;
		} else {
			return 0;
		}
	}

	private int computeWidth() {
		if (this.visible) {
			switch (this.type) {
				case 0:
				case 4:
					if (this.textIndex >= 0) {
						return TextRenderer.textWidth(this.font, GameScreen2.strings[this.textIndex]);
					}

					if (this.value instanceof String) {
						return TextRenderer.textWidth(this.font, (String) this.value);
					}
					return 0;

				case 1:
					return TextRenderer.textWidth(this.font, (String) this.value);

				case 2:
				default:
					return 0;

				case 3:
					if (this.value != null) {
						return ((Image) this.value).getWidth();
					}

				case 5:
					if (this.value != null) {
						return (byte) (((Sprite) this.value).getBounds() >> 8);
					}
					break;

				case 6:
					break;
			}

			int spriteWidth = 0;
			int imageWidth = 0;
			if (this.value != null) {
				spriteWidth = ((Sprite) this.value).getBounds() >> 8 & 0xff;
			}

			if (this.secondary != null) {
				imageWidth = ((Image) this.secondary).getWidth();
			}

			return spriteWidth > imageWidth ? spriteWidth : imageWidth;
		} else {
			return 0;
		}
	}

	public final void paint(Graphics g, int x, int y, int anchor) {
		// A hidden entry draws nothing. This matches its zero height in computeHeight.
		if (this.visible) {
			if (this.secondary != null) {
				if (this.secondary instanceof String) {
					TextRenderer.drawText(this.font, (String) this.secondary, x, y, anchor);
					y += TextRenderer.gap() - 1;
				}
			} else if (this.labelIndex >= 0) {
				TextRenderer.drawText(this.font, GameScreen2.strings[this.labelIndex], x, y, anchor);
				y += TextRenderer.gap() - 1;
			}

			switch (this.type) {
				case 0:
					if (this.textIndex >= 0) {
						TextRenderer.drawText(this.font, GameScreen2.strings[this.textIndex], x, y, anchor);
						return;
					}

					TextRenderer.drawText(this.font, (String) this.value, x, y, anchor);
					return;

				case 1:
					TextRenderer.drawText(this.font, (String) this.value, x, y, anchor);
					return;

				case 2:
					String[] lines = (String[]) this.value;
					int lineHeight = TextRenderer.lineHeight(this.font);

					for (int i = 0; i < lines.length; ++i) {
						TextRenderer.drawText(this.font, lines[i], x, y, anchor);
						y += lineHeight;
					}
					break;

				case 3:
					Image image;
					if ((image = (Image) this.value) != null) {
						g.drawImage(image, x, y, anchor);
						return;
					}
					break;

				case 4:
					if (this.value instanceof String[]) {
						// Type 4 shows the current option either as the string itself or by
						// looking up its index in GameScreen2.strings.
						TextRenderer.drawText(this.font, ((String[]) this.value)[this.optionIndex], x, y, anchor);
						return;
					}

					if (this.value instanceof int[]) {
						TextRenderer.drawText(this.font, GameScreen2.strings[((int[]) this.value)[this.optionIndex]], x,
								y, anchor);
						return;
					}
					break;

				case 5:
					((Sprite) this.value).advance();
					((Sprite) this.value).drawAt(x, (y += 12));
					return;

				case 6:
					((Sprite) this.value).advance();
					((Sprite) this.value).drawAt(x + 24, y + 12 + 3);
					g.drawImage((Image) this.secondary, x - 24, y, anchor);
					break;
			}

		}
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
		// Hiding an entry sets its height to 0, so ListMenu's height sums skip it.
		this.height = computeHeight();
		computeWidth();
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final boolean isSelectable() {
		return this.selectable;
	}

	public final void setFont(int font) {
		this.font = font;
		this.height = computeHeight();
	}

	public final void clearValue() {
		// height is not recomputed here.
		this.value = null;
	}

	/**
	 * Only type 4 changes. Key 16384 steps forward and wraps to 0, and 4096 steps back and wraps
	 * to the last option; with 3 options, forward from 2 gives 0 and back from 0 gives 2.
	 */
	public final void cycleOption(int key) {
		if (this.type == 4) {
			if (key == 16384) {
				if (this.value instanceof String[]) {
					if (++this.optionIndex > ((String[]) this.value).length - 1) {
						this.optionIndex = 0;
					}
				} else if (this.value instanceof int[]) {
					if (++this.optionIndex > ((int[]) this.value).length - 1) {
						this.optionIndex = 0;
					}
				}
			} else if (key == 4096) {
				if (this.value instanceof String[]) {
					if (--this.optionIndex < 0) {
						this.optionIndex = (byte) (((String[]) this.value).length - 1);
					}
				} else if (this.value instanceof int[]) {
					if (--this.optionIndex < 0) {
						this.optionIndex = (byte) (((int[]) this.value).length - 1);
					}
				}
			}
		}

	}
}
