/*
 * Keeps a vertical list of MenuItem entries on a 320x240 screen, tracks the selected entry and the
 * inclusive window of entries that fits, and draws them with an optional header icon, scroll
 * arrows and two sliding soft buttons. After items and buttons are set, layout() must run: it
 * picks the first visible entry, sums heights and calls arrange to fill the window. handleKey then
 * turns key codes into moveSelection calls, which shift the window and call arrange again, or into
 * listener callbacks. Mode 0 steps one entry at a time, mode 1 pages a whole window, and mode 2
 * scrolls by pixels through offsetY over contentHeight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
    /**
     * Per-frame change added to buttonSlide in paintHeader; it is reset to 0 once the slide
     * reaches either end. It is static, so every menu shares the same animation.
     */
    public static short buttonSlideStep;
    /**
     * Horizontal offset of both soft buttons, kept between -20 and 0; at -20 each button sits 20
     * pixels further toward its screen edge than at 0.
     */
    public static short buttonSlide = -20;
    Vector items = new Vector();
    public int selectedIndex = -1;
    /**
     * Inclusive bounds of the entries drawn by paintItems; arrange recomputes one bound from the
     * other.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    private int anchorFlags = Graphics.TOP | Graphics.HCENTER;
    public int iconIndex = -1;
    public byte hintMode = -1;
    private int width;
    private int height;
    private int originX;
    private int originY;
    /**
     * Added to originX when drawing items; with the HCENTER anchor, 160 places items on the centre
     * of the 320-pixel width.
     */
    public int offsetX;
    /**
     * In modes 0 and 1 this centres the list vertically; in mode 2 it is the scroll position, 0 at
     * the top and negative once scrolled.
     */
    public int offsetY;
    /**
     * Height of the taller soft button. layout only ever raises it, and arrange reserves it at the
     * bottom.
     */
    private byte footerHeight = 0;
    public int totalHeight;
    public boolean wraps = true;
    public byte mode = 0;
    public MenuItem leftButton;
    public MenuItem rightButton;
    public GameScreen2 listener;
    /**
     * Only computed in mode 2: the sum of every entry's height plus 5 pixels.
     */
    private int contentHeight;

    public ListMenu(int x, int y, int w, int height, int iconIndex) {
        this.width = 320;
        this.height = height;
        this.originX = 0;
        this.originY = y;
        // With the default TOP|HCENTER anchor this sets offsetX to 160; the LEFT branch applies
        // only if anchorFlags carries LEFT.
        if ((this.anchorFlags & Graphics.HCENTER) != 0) this.offsetX = 160;
        if ((this.anchorFlags & Graphics.LEFT) != 0) this.offsetX = 0;
        this.iconIndex = iconIndex;
    }

    public final void addItem(MenuItem item) {
        this.items.addElement(item);
    }

    /**
     * Switches to paging mode 1 and appends one single-line text entry (type 1) per string; layout
     * must run afterwards.
     */
    public final void addStrings(byte kind, String[] strings) {
        this.mode = 1;

        for(int i = 0; i < strings.length; ++i) {
            this.addItem(new MenuItem((byte)1, strings[i]));
        }

    }

    public final void clearItems() {
        this.items.removeAllElements();
    }

    /**
     * Resets the window to the top, then recomputes the selection and the heights. It reads the
     * buttons to size the footer, so call it after leftButton and rightButton are assigned.
     */
    public final void layout() {
        this.firstVisible = 0;
        this.totalHeight = 0;
        if (this.mode != 2) {
            if (!this.items.isEmpty()) {
                // Precondition: at least one entry is visible, or the index runs past the end and
                // elementAt throws.
                while(!((MenuItem)this.items.elementAt(this.firstVisible)).isVisible()) {
                    ++this.firstVisible;
                }

                this.selectedIndex = this.firstVisible;
                // Starting lastVisible at firstVisible lets arrange(false) extend it downward as
                // far as the space allows.
                this.lastVisible = this.firstVisible;

                // totalHeight counts every visible entry, including those outside the window, and
                // is used only to centre the list.
                for(int i = 0; i < this.items.size(); ++i) {
                    MenuItem item;
                    if ((item = (MenuItem)this.items.elementAt(i)).isVisible()) {
                        this.totalHeight += item.height;
                    }
                }
            } else {
                this.selectedIndex = -1;
            }
        } else {
            // In mode 2 the selection stays at the first entry and all entries count as shown,
            // because scrolling moves offsetY instead of the window.
            this.selectedIndex = this.firstVisible;
            this.lastVisible = this.items.size() - 1;
            this.contentHeight = 0;

            for(int i = 0; i < this.items.size(); ++i) {
                this.contentHeight += ((MenuItem)this.items.elementAt(i)).height;
            }

            this.contentHeight += 5;
            this.totalHeight = this.contentHeight;
        }

        if (this.leftButton != null && this.leftButton.height > this.footerHeight) {
            // The height is cast to byte, so footerHeight holds button heights up to 127.
            this.footerHeight = (byte)this.leftButton.height;
        }

        if (this.rightButton != null && this.rightButton.height > this.footerHeight) {
            this.footerHeight = (byte)this.rightButton.height;
        }

        this.arrange(false);
        if (this.mode != 2) {
            // Subtraction binds before the shift, so totalHeight 100 gives (240 - 100) >> 1 = 70.
            // A list taller than 240 gets a negative offset.
            this.offsetY = 240 - this.totalHeight >> 1;
        }

    }

    /**
     * Advances the shared slide animation on every call, so it should run once per frame. The icon
     * is drawn centred 2 pixels below the top, and the buttons at the bottom corners.
     */
    public final void paintHeader(Graphics g) {
        if (this.iconIndex >= 0) {
            g.drawImage(GameScreen2.images[this.iconIndex], this.originX + (this.width >> 1), 2, this.anchorFlags);
        }

        // slide the soft buttons in or out, clamped to [-20, 0]
        if ((buttonSlide = (short)(buttonSlide + buttonSlideStep)) <= -20) {
            // For example, starting at -20 with step 5 the value goes -15, -10, -5, 0; at 0 it is
            // clamped and the step is cleared, so the slide stops.
            buttonSlide = -20;
            buttonSlideStep = 0;
        } else if (buttonSlide >= 0) {
            buttonSlide = 0;
            buttonSlideStep = 0;
        }

        if (this.leftButton != null && this.leftButton.isVisible()) {
            // At buttonSlide -20 the left button's x becomes originX - 19, pushed past the left
            // edge; the right button mirrors this by subtracting the slide.
            this.leftButton.paint(g, this.originX + 1 + buttonSlide, this.originY + this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.rightButton != null && this.rightButton.isVisible()) {
            this.rightButton.paint(g, this.originX + this.width - 1 - buttonSlide, this.originY + this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    public final void paintItems(Graphics g) {
        // The up arrow shows when a visible entry lies just above the window, or in mode 2 when
        // the content is scrolled down.
        boolean showUp = this.firstVisible > 0 && ((MenuItem)this.items.elementAt(this.firstVisible - 1)).isVisible()
                || this.mode == 2 && this.offsetY < 0;
        // The down arrow shows when a visible entry follows the window, or when the scroll depth
        // has not yet reached contentHeight minus the usable area.
        boolean showDown = this.lastVisible < this.items.size() - 1 && ((MenuItem)this.items.elementAt(this.lastVisible + 1)).isVisible()
                || -this.offsetY < this.contentHeight - this.height + this.footerHeight;

        if (showUp || showDown) {
            // the arrow image holds the up arrow in its top half and the down arrow in its bottom half
            Image arrows;
            // Both arrows share one image, so half is the height of a single arrow.
            int half = (arrows = GameScreen2.images[2]).getHeight() >> 1;
            // This places the pair at the bottom of the screen; for an image 20 pixels tall, half
            // is 10 and arrowY is 240 - 20 - 1 = 219.
            int arrowY = 240 - (half << 1) - 1;
            if (this.hintMode == 13) {
                arrowY -= 19;
            }

            if (showUp) {
                // Clipping to one half-height band shows only the top half of the image. The
                // full-screen clip is restored right after so later drawing is not cut.
                g.setClip(this.originX, arrowY - 1, this.width, half);
                g.drawImage(arrows, this.originX + (this.width >> 1), arrowY - 1, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 320, 240);
            }

            if (showDown) {
                // The image is drawn at arrowY while the clip starts at arrowY + half, so only the
                // down arrow appears, in the band below the up arrow.
                g.setClip(this.originX, arrowY + half, this.width, half);
                g.drawImage(arrows, this.originX + (this.width >> 1), arrowY, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
        }

        int drawX = this.originX + this.offsetX;
        int drawY = this.originY + this.offsetY;
        if (this.mode == 2) {
            if (this.iconIndex >= 0) {
                // In mode 2 the clip keeps scrolled content inside the list area, away from the
                // header and footer.
                g.setClip(this.originX, this.originY + 2, this.width, this.height - this.originY - this.footerHeight - 2 + 69);
            } else {
                g.setClip(this.originX, this.originY, this.width, this.height - 2);
            }
        }

        if (!this.items.isEmpty()) {
            // Only the window is drawn. Hidden entries have height 0, so they add no space to
            // drawY.
            for(int i = this.firstVisible; i <= this.lastVisible; ++i) {
                MenuItem item;
                // Only text (type 0) and option (type 4) entries get the selection highlight; all
                // other types draw the same whether selected or not.
                if ((item = (MenuItem)this.items.elementAt(i)).type != 0 && item.type != 4) {
                    item.paint(g, drawX, drawY, this.anchorFlags);
                } else if (this.selectedIndex == i) {
                    // the selected entry is drawn with font 0
                    int savedFont = item.font;
                    item.font = 0;
                    item.paint(g, drawX, drawY, this.anchorFlags);
                    // height is not recomputed during the swap, so the highlight does not change
                    // layout.
                    item.font = savedFont;
                } else {
                    item.paint(g, drawX, drawY, this.anchorFlags);
                }

                drawY += item.height;
            }
        }

        if (this.mode == 2) {
            g.setClip(0, 0, 320, 240);
        }

    }

    /**
     * Any key other than action 2, action 8192 or keyBits 8 is handled by the navigation branch.
     * Those three act as confirm and reach the code after that branch.
     */
    public final void handleKey(int action, int keyBits) {
        if (action != 2 && action != 8192 && keyBits != 8) {
            // Action 4 reports the right soft button, if one is shown, plays sound 13 and stops
            // there.
            if (action == 4) {
                if (this.rightButton != null && this.rightButton.isVisible()) {
                    this.listener.onItemSelected(this, this.rightButton);
                }

                if (GameScreen2.soundOn) {
                    SoundPlayer.playSound(13, 1);
                }

                return;
            }

            if (!this.items.isEmpty()) {
                // keep moving until the selection lands on a visible, selectable entry
                do {
                    if (action != 65536 && keyBits != 32) {
                        if (action == 1024 || keyBits == 16) {
                            this.moveSelection(true);
                        }
                    } else {
                        this.moveSelection(false);
                    }
                } while (this.items.size() != 0
                        && (!((MenuItem)this.items.elementAt(this.selectedIndex)).isVisible()
                        || !((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()));
            }

            // Action 16384 or keyBits 128 cycles the selected option forward, and 4096 or keyBits
            // 64 cycles it back. The listener is told the new optionIndex even for entry types
            // that cycleOption leaves unchanged.
            if (action != 16384 && keyBits != 128) {
                if ((action == 4096 || keyBits == 64) && this.items.size() > 0) {
                    MenuItem item;
                    (item = (MenuItem)this.items.elementAt(this.selectedIndex)).cycleOption(4096);
                    this.listener.onSliderChanged(item, item.optionIndex);
                    if (GameScreen2.soundOn) {
                        SoundPlayer.playSound(12, 1);
                    }
                }
            } else if (this.items.size() > 0) {
                MenuItem item;
                (item = (MenuItem)this.items.elementAt(this.selectedIndex)).cycleOption(16384);
                this.listener.onSliderChanged(item, item.optionIndex);
                if (GameScreen2.soundOn) {
                    SoundPlayer.playSound(12, 1);
                    return;
                }
            }

            return;
        }

        // On confirm, a visible left button that opens another menu (non-null target) takes
        // priority over the selected entry.
        if (this.leftButton != null && this.leftButton.isVisible() && this.leftButton.target != null) {
            this.listener.onItemSelected(this, this.leftButton);
            return;
        }

        MenuItem selected;
        // Otherwise the selected entry is reported only if a left button exists and the entry has
        // no target. An empty list, with selectedIndex -1, reports nothing.
        if (this.selectedIndex >= 0 && this.leftButton != null && (selected = (MenuItem)this.items.elementAt(this.selectedIndex)).target == null) {
            this.listener.onItemSelected(this, selected);
        }

        if (GameScreen2.soundOn) {
            SoundPlayer.playSound(12, 1);
        }
    }

    /**
     * up = true moves toward index 0. Each mode changes different state: mode 0 moves the
     * selection and slides the window by one, mode 1 pages the window, and mode 2 changes only
     * offsetY.
     */
    public final void moveSelection(boolean up) {
        int size = this.items.size();
        if (up) {
            // At the first entry, or with no selection, the list wraps to the last entry if wraps
            // is set, rebuilding the window upward from the end.
            if (this.selectedIndex <= 0 && this.mode != 2) {
                if (this.wraps) {
                    this.selectedIndex = size - 1;
                    this.lastVisible = size - 1;
                    this.arrange(true);
                }
            } else if (this.mode == 1) {
                if (this.firstVisible - 1 >= 0) {
                    // For example, with window 4..7, lastVisible becomes 3 and arrange(true) fills
                    // upward from there; the selection lands on entry 3.
                    this.lastVisible = this.firstVisible - 1;
                    this.selectedIndex = this.lastVisible;
                    this.arrange(true);
                }
            } else if (this.mode == 2) {
                if (this.offsetY < 0) {
                    // Scrolls 4 pixels at a time. This branch is entered only while offsetY < 0,
                    // so it stops at the top once offsetY reaches 0 or above.
                    this.offsetY += 4;
                }
            } else {
                --this.selectedIndex;
                if (this.selectedIndex < this.firstVisible) {
                    // When the selection leaves the top of the window, the window's end moves up
                    // by one and arrange recomputes its start.
                    --this.lastVisible;
                    this.arrange(true);
                }
            }
        } else if (this.selectedIndex < size - 1) {
            if (this.mode == 1) {
                if (this.lastVisible + 1 < size) {
                    // Paging forward starts the next window right after the current one and
                    // selects its first entry.
                    this.firstVisible = this.lastVisible + 1;
                    this.selectedIndex = this.firstVisible;
                    this.arrange(false);
                }
            } else if (this.mode == 2) {
                // Scrolls until the content bottom meets the usable area; for contentHeight 300,
                // height 200 and footerHeight 20, scrolling stops at depth 120.
                if (-this.offsetY < this.contentHeight - this.height + this.footerHeight) {
                    this.offsetY -= 4;
                }
            } else {
                ++this.selectedIndex;
                if (this.selectedIndex > this.lastVisible) {
                    ++this.firstVisible;
                    this.arrange(false);
                }
            }
        } else if (this.wraps) {
            // Wrapping to the top sets selectedIndex to 0 even if entry 0 is hidden; the loop in
            // handleKey then moves on to a selectable entry.
            this.firstVisible = 0;

            while(!((MenuItem)this.items.elementAt(this.firstVisible)).isVisible()) {
                ++this.firstVisible;
            }

            this.selectedIndex = 0;
            this.lastVisible = 0;
            this.arrange(false);
        }

    }

    /**
     * Computes the pixel space left after the icon (its height + 2) and the footer (footerHeight +
     * 9). For example, height 200 with a 30-pixel icon and a 20-pixel footer leaves 200 - 32 - 29
     * = 139, so six 20-pixel entries fit.
     */
    private void arrange(boolean backwards) {
        int size = this.items.size();
        int space = this.height;
        if (this.iconIndex >= 0) {
            space -= GameScreen2.images[this.iconIndex].getHeight() + 2;
        }

        if (this.footerHeight > 0) {
            space -= this.footerHeight + 1 + 8;
        }

        if (this.mode == 2) {
            return;
        }

        // fill the available space from lastVisible upwards, or from firstVisible downwards
        if (backwards) {
            // Walks from lastVisible toward 0, moving firstVisible up while entries fit;
            // lastVisible stays fixed.
            int i = this.lastVisible + 1;

            while(true) {
                --i;
                if (i < 0) {
                    return;
                }

                if ((space -= ((MenuItem)this.items.elementAt(i)).height) < 0) {
                    return;
                }

                this.firstVisible = i;
            }
        }

        // Extends lastVisible downward from firstVisible and stops at the first entry that would
        // overflow.
        for(int i = this.firstVisible; i < size; ++i) {
            if ((space -= ((MenuItem)this.items.elementAt(i)).height) < 0) {
                return;
            }

            this.lastVisible = i;
        }

    }

    public final void releaseItems() {
        // Nulls each entry's value; the soft-button references are cleared inside the loop, so
        // with no entries the buttons stay set.
        for(int i = 0; i < this.items.size(); ++i) {
            ((MenuItem)this.items.elementAt(i)).clearValue();
            this.leftButton = null;
            this.rightButton = null;
        }

    }

    /**
     * Sums the heights of the visible entries in the current window, from firstVisible to
     * lastVisible inclusive.
     */
    public final int visibleHeight() {
        int sum = 0;

        for(int i = this.firstVisible; i <= this.lastVisible; ++i) {
            MenuItem item;
            if ((item = (MenuItem)this.items.elementAt(i)).isVisible()) {
                sum += item.height;
            }
        }

        return sum;
    }
}
