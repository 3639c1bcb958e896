/*
 * Draws every frame of a fixed 132×176 layout. render resets the layout metrics, maps gameState to
 * one screen routine, then layers the prompt, popup, overlay box, help prompt and soft-key labels
 * on top. Most screens share a bevelled panel from drawTitleBar, rows placed by a running y value,
 * and small cuts taken from image 10. The board view does not paint directly: drawPiece and
 * drawLayout push sprite cuts with a depth into drawQueue, and flushDrawQueue paints them lowest
 * depth first. Screens set the soft-key captions in two static fields during the frame, and render
 * clears both after drawing them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fields it reads without declaring here, such as gameState, frameCounter, slideX, lines and
 * lineCount, come from BaseCanvas and are shared by every draw routine.
 */
final class GameScreen extends BaseCanvas implements Renderable {
    /**
     * When false, drawTitleBar still draws the panel but skips the title text; drawSpecialSquare
     * turns it off only around its own call.
     */
    boolean showTitle = true;
    /**
     * Y just below the last row drawn by drawList. drawRivals starts from it, so in state 30
     * drawList must run first in the same frame.
     */
    int nextY;
    /**
     * Canvas size is captured once in the constructor; the splash fill uses it to cover a canvas
     * larger than the 132×176 layout.
     */
    int canvasHeight;
    int canvasWidth;
    /**
     * Four offsets indexed by a car's edge numbers (car[2] and car[3]), added to the car's base
     * position to get the two points it moves between.
     */
    final int[][] edgeOffsets;
    /**
     * Row pitch for bitmap text, equal to font height plus 2. It is static and set in the
     * constructor, so static helpers and every instance share one value.
     */
    static int lineHeight;
    /**
     * Width of one "c" plus 1, used as a nominal character width by clipText and by the column
     * layouts in drawPrices and drawReport.
     */
    static int charWidth;
    /**
     * Upper bound in pixels for a soft-key label, reset to 50 on every render.
     */
    static int maxTextWidth;
    /**
     * Graphics of the frame in progress, stored by render so static helpers can draw. It only
     * refers to a live context while render runs.
     */
    static Graphics g;
    /**
     * Soft-key captions gathered during a frame. A null or empty value draws nothing, and render
     * sets both back to null after drawing, so each screen must set them again every frame.
     */
    static String leftLabel = null;
    static String rightLabel = null;
    /**
     * Offsets from screenCenterX and from baseline 108 for each pile position. drawGameScreen
     * passes positions 0 to 3 as the index, and the y part also feeds the draw depth.
     */
    static final short[][] spriteOffsets = {{-24, -24}, {-48, -12}, {0, -12}, {-24, 0}, {114, -92}, {90, -80},
            {138, -80}, {114, -68}, {-162, -92}, {-186, -80}, {-138, -80}, {-162, -68}, {-162, 44}, {-186, 56},
            {-138, 56}, {-162, 68}, {114, 44}, {90, 56}, {138, 56}, {114, 68}};
    int[][] barColors;
    /**
     * Popup body colours, picked by popupData[popupIndex][0].
     */
    private int[] popupColors;
    /**
     * drawGoal uses row 1 when gameState is 44 and row 0 otherwise, and reads element 2 as a text
     * id.
     */
    private int[][] goalData;
    // Pending sprite draws: sprite, x, y, w, h, srcX, srcY, depth
    short[][] drawQueue;
    /**
     * Count of filled rows in drawQueue; flushDrawQueue sets it back to 0.
     */
    int queueSize;
    /**
     * Largest queueSize seen at any flush.
     */
    int maxQueueSize;

    /**
     * initialize() runs before the fonts are built. The static metrics come from the white font,
     * so each new instance overwrites the shared values.
     */
    GameScreen(MonoTyc2007 midlet) {
        edgeOffsets = new int[][]{{56, 2}, {112, 56}, {56, 112}, {2, 56}};
        barColors = new int[][]{{5197647, 3092271, 8750469, 12698049}, {2993193, 6677599, 558338, 20992},
                {16655360, 16669496, 13369344, 10132122}};
        popupColors = new int[]{5485822, 16528395};
        goalData = new int[][]{{15728640, 151, 152}, {2993196, 149, 150}};
        // 200 reusable rows of 8 shorts, so no per-frame allocation is needed; the layout of each
        // row is given in the comment on the field.
        drawQueue = new short[200][8];
        queueSize = 0;
        maxQueueSize = 0;
        this.midlet = midlet;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        initialize();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        blackFont = new BitmapFont(1);
        whiteFont = new BitmapFont(0);
        yellowFont = new BitmapFont(2);
        // As an example, a 9 px font gives lineHeight 11, and list rows (lineHeight + 2) are then
        // 13 px apart.
        lineHeight = whiteFont.getHeight() + 2;
        charWidth = whiteFont.stringWidth("c") + 1;
        maxTextWidth = 50;
    }

    /**
     * Per-frame entry point. It fixes the layout, draws the screen for the mapped state, then the
     * overlays, then the soft keys, and finally advances the frame counters.
     */
    public final void render(final Graphics graphics) {
        g = graphics;
        screenCenterX = 66;
        screenWidth = 132;
        screenHeight = 176;
        // These read contentWidth before it is assigned further down, so they use the value left
        // by the previous call. After the first frame that value is 108, which gives 12 and 120.
        contentLeft = 66 - contentWidth / 2;
        contentRight = 66 + contentWidth / 2;
        progressWidth = 124;
        gridLeft = 16;
        maxTextWidth = 50;
        popupHeight = 99;
        // Centres the popup on y 88: with height 99, the top is 88 - 49 = 39.
        popupTop = 88 - popupHeight / 2;
        // Number of text rows that fit in the popup. For example, with lineHeight 10 it is (99 -
        // 13) / 12 = 7.
        popupRows = (popupHeight - (8 + lineHeight / 2)) / (lineHeight + 2);
        panelWidth = 112;
        panelHeight = 126;
        panelTop = 14;
        contentWidth = panelWidth - 4;
        // 126 * 20 / 100 = 25 px of header. listHeight is 126 * 80 / 100 - 2 = 98, which
        // setVisibleRows divides into rows.
        titleHeight = panelHeight * 20 / 100;
        listHeight = panelHeight * 80 / 100 - 2;
        graphics.setFont(font);
        graphics.setClip(0, 0, 132, 176);
        int state;

        // States 39 and 46 reuse the board drawing of state 15. gameState itself keeps its value,
        // so the inner gameState == 15 test leaves out the banner and labels for them.
        switch (gameState) {
            case 39:
                state = 15;
                break;

            case 46:
                state = 15;
                break;

            default:
                state = gameState;
                break;
        }

        switch (state) {
            case 4:
            case 43:
                drawTitleScreen();
                break;

            case 7:
            case 8:
            case 9:
            case 28:
            case 29:
            case 66:
            case 67:
                clearScreen();
                drawList();
                break;

            case 14:
                clearScreen();
                drawGrid();
                // The banner and the selected-tile strip show only while frameCounter is between
                // 13 and 99.
                if (frameCounter > 12 && frameCounter < 100) {
                    drawPlayerBanner();
                    drawSelectedItem();
                }
                break;

            case 15:
                drawGameScreen();
                if (gameState == 15) {
                    // The banner and slot info show only when no prompt or popup covers the board
                    // and frameCounter is below 75.
                    if (promptMode == 0 && popupMode == 0 && frameCounter < 75) {
                        drawPlayerBanner();
                        drawItemInfo();
                    }
                    setLeftLabel(getText(9));
                    setRightLabel(getText(2));
                }
                break;

            case 16:
            case 19:
                clearScreen();
                break;

            case 17:
                clearScreen();
                drawCheckList();
                break;

            case 18:
                clearScreen();
                drawDemand();
                break;

            case 24:
                clearScreen();
                drawPrices();
                break;

            case 25:
                clearScreen();
                drawOffer();
                break;

            case 26:
                clearScreen();
                drawTextScreen();
                break;

            case 30:
                clearScreen();
                drawList();
                drawRivals();
                break;

            case 31:
                clearScreen();
                drawPickList();
                break;

            case 34:
            case 36:
                clearScreen();
                drawItemDetail();
                break;

            case 35:
                clearScreen();
                drawAuction();
                break;

            case 37:
                clearScreen();
                drawReport();
                break;

            case 41:
                clearScreen();
                drawGoalSetup();
                break;

            case 44:
            case 45:
                clearScreen();
                drawGoal();
                break;

            case 47:
                break;

            case 54:
                clearScreen();
                drawSpecialSquare();
                break;

            // States 73 and 74 discard any splash image, set their own labels, and then fall
            // through, so the fill below runs for them even without an image.
            case 73:
            case 74:
                splashImage = null;
                setRightLabel(getText(8));
                setLeftLabel(getText(0));

                if (gameState == 74) {
                    setRightLabel(getText(7));
                    setLeftLabel(getText(14));
                }
                // fall through
            case 56:
            case 65:
            case 68:
            case 69:
                // For 56, 65, 68 and 69, nothing is drawn until splashImage has been set. The fill
                // colour then depends on the exact state.
                if (splashImage != null || gameState == 74 || gameState == 73) {
                    int fillColor = 0;
                    switch (gameState) {
                        case 56:
                        case 68:
                        case 69:
                            fillColor = 16777215;
                            break;
                        case 65:
                        case 73:
                        case 74:
                            fillColor = 0;
                            break;

                        default:
                            break;
                    }

                    graphics.setColor(fillColor);
                    // On a canvas larger than the layout, the clip and fill cover the whole canvas
                    // instead of only the 132×176 area.
                    if (canvasHeight <= 176 && canvasWidth <= 132) {
                        graphics.setClip(0, 0, 132, 176);
                        graphics.fillRect(0, 0, 132, 176);
                    } else {
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    }

                    if (splashImage != null) {
                        // The image is centred in 132×176 with anchor TOP|LEFT (20) and then
                        // dropped. Later frames of the same state therefore skip the fill and the
                        // image until a new one is set.
                        int top = (176 - splashImage.getHeight()) / 2;
                        graphics.drawImage(splashImage, (132 - splashImage.getWidth()) / 2, top, 20);
                        splashImage = null;
                    }

                    if (gameState == 69) {
                        graphics.setColor(0);
                        // wrapText leaves its result in lines and lineCount, which are read right
                        // after. The lines are stacked down from y 2 with anchor TOP|HCENTER (17).
                        wrapText("\u00a9 2006 Example Studio Inc.", 124);
                        for (int i3 = 0; i3 < lineCount; i3++) {
                            blackFont.drawString(g, lines[i3], 66, 2 + lineHeight * i3, 17);
                        }

                        String URL;
                        // Reads a MIDlet application property and falls back to a fixed string
                        // when it is absent. With anchor BOTTOM|HCENTER (33), the last line sits
                        // on y 176; with 2 lines, the first sits one lineHeight higher.
                        if ((URL = midlet.getAppProperty("HO-MT2007-URL")) == null) {
                            URL = "WWW.STUDIO.EXAMPLE";
                        }
                        wrapText(URL, 124);
                        for (int i3 = 0; i3 < lineCount; i3++) {
                            blackFont.drawString(g, lines[i3], 66, 176 - lineHeight * (lineCount - 1 - i3), 33);
                        }
                    }
                    // State 74 draws whatever lines and lineCount already hold from earlier code.
                    if (gameState == 74) {
                        int last = 2;
                        for (int i3 = 0; i3 < lineCount; i3++) {
                            drawText(lines[i3], 66, last, 17, false, 16777215);
                            last += lineHeight;
                        }
                    }
                }
                break;

            case 57:
                clearScreen();
                break;
            case 58:
            case 59:
                clearScreen();
                break;
            case 60:
            case 61:
                clearScreen();
                break;
            case 62:
                clearScreen();
                break;
            case 63:
                clearScreen();
                break;
            case 64:
                drawMenu();
                break;

            default:
                clearScreen();
                break;
        }

        // Overlays follow in a fixed order, so a popup covers a prompt, and the help prompt and
        // soft keys cover both.
        graphics.setClip(0, 0, 132, 176);

        if (promptMode != 0) {
            drawPrompt();
        }

        if (popupMode != 0) {
            drawPopup();
        }

        if (overlayTimer > 0) {
            g.setColor(0);
            // A box 2 px larger on every side is drawn behind the inner rounded box, framing it
            // around y 88.
            g.fillRoundRect(14, 88 - lineHeight - 2, 104, lineHeight * 2 + 4, 4, 4);
            g.setColor(16777215);
            g.fillRoundRect(16, 88 - lineHeight, 100, lineHeight * 2, 4, 4);
            int textY = 88 - lineHeight / 2;
            // Bit 1 of optionFlags picks text 71 instead of 70 to follow text 69.
            drawText(getText(69) + " " + getText(70 + ((optionFlags & 2) > 0 ? 1 : 0)), 66, textY,
                    17, false, 0);
        }

        graphics.setColor(16777215);
        graphics.setClip(0, 0, 132, 176);

        if (helpVisible) {
            drawHelpPrompt();
        }

        if (leftLabel != null && leftLabel.length() > 0) {
            // drawLabel draws the key's frame and returns its centre x. The caption is clipped to
            // maxTextWidth and drawn with a shadow, anchored BOTTOM|HCENTER at 176 +
            // softKeyOffset.
            drawText(clipText(leftLabel, maxTextWidth), drawLabel(0, leftLabel), 175 + softKeyOffset + 1, 33, true, 16777215);
        }
        if (rightLabel != null && rightLabel.length() > 0) {
            drawText(clipText(rightLabel, maxTextWidth), drawLabel(1, rightLabel), 175 + softKeyOffset + 1, 33, true, 16777215);
        }

        leftLabel = null;
        rightLabel = null;
        frameCounter++;
        scrollTicker++;
        // Keeps frameCounter within 15 bits, so it wraps to 0 after 32767 and stays positive for
        // the bit tests and divisions that drive blinking and scrolling.
        frameCounter &= 0x7FFF;
    }

    private static void setLeftLabel(final String str) {
        leftLabel = str;
    }

    /**
     * The key variants look up a text id. The plain setters take the string itself and accept null
     * to hide the label.
     */
    private void setLeftKey(final int key) {
        setLeftLabel(getText(key));
    }

    private static void setRightLabel(final String str) {
        rightLabel = str;
    }

    private void setRightKey(final int key) {
        setRightLabel(getText(key));
    }

    /**
     * Draws the screen panel with a header coloured from GameData.groups[cID][0], plus the title.
     * A cID of -1 means group 10, with the title in 16776960 (which drawText draws with the yellow
     * font); other values give black text. Returns the first free y under the header, for example
     * 14 + 25 + 2 = 41.
     */
    private int drawTitleBar(int cID) {
        int color;
        if (cID == -1) {
            color = 16776960;
        } else {
            color = 0;
        }

        if (cID == -1) { // -1 selects the default title bar colours
            cID = 10;
        }

        drawPanel(slideX + 66 - panelWidth / 2, panelTop, panelWidth, panelHeight, GameData.groups[cID][0], titleHeight);

        // The title and owner icon are left out while the help prompt is showing.
        if (!helpVisible) {
            // In state 36 with a player selected, the avatar of selectedTile's owner sits at the
            // left of the header, and the title is then drawn left-aligned (anchor 20) beside it.
            if (gameState == 36 && selectedPlayer >= 0) {
                // Owner icon
                drawSpriteClipped(10, slideX + contentLeft, panelTop, 19, 18,
                        12 + 19 * GameData.players[selectedTile.owner].avatar, 0, true);
            }

            if (showTitle) {
                if (promptMode == 0) {
                    int x;
                    int width;
                    int anchor;
                    if (gameState == 36 && selectedPlayer >= 0) {
                        x = slideX + contentLeft + 19 + 2;
                        width = slideX + contentRight - x;
                        anchor = 20;
                    } else {
                        x = slideX + 66;
                        width = contentWidth;
                        anchor = 17;
                    }
                    drawText(clipText(Menu.title, width), x, panelTop + titleHeight / 2 - lineHeight / 2, anchor, false, color);
                } else {
                    // While a prompt is open, promptTitle replaces Menu.title and is always
                    // centred.
                    drawText(clipText(promptTitle, contentWidth), slideX + 66, panelTop + titleHeight / 2 - lineHeight / 2,
                            17, false, color);
                }
            }
        }

        return panelTop + titleHeight + 2;
    }

    /**
     * Draws Menu.itemLabels as centred rows. Row i shows item i + Menu.scrollOffset, and
     * Menu.selectedIndex is relative to that window. Both scroll marks appear whenever items
     * outnumber visibleRows, whatever the scroll position.
     */
    private void drawList() {
        int last = drawTitleBar(-1);

        // With listHeight 98 and 12 px rows, (98 - 14) / 12 = 7 rows are visible.
        setVisibleRows(lineHeight + 2);

        if (Menu.itemCount > visibleRows) {
            // When image 10 is not loaded, drawArrow draws a plain triangle instead of the cut.
            if (images[10] == null) {
                drawArrow(last, 0);
            } else {
                drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 114, 20, true);
            }
            last += 8;
        }
        // State 64 gets its left label from drawMenu afterwards, and state 7 gets no right label.
        if (gameState != 64) {
            setLeftLabel(getText(6));
            if (gameState != 7) {
                setRightLabel(getText(7));
            }
        }

        for (int i3 = 0; i3 < MathUtil.min(Menu.itemCount, visibleRows); i3++) {
            if (i3 == Menu.selectedIndex) {
                drawSelection(last);
            }
            drawText(clipText(Menu.itemLabels[i3 + Menu.scrollOffset], contentWidth), slideX + 66, last + 2, 17, false, 0);
            last += lineHeight + 2;
        }

        if (Menu.itemCount > visibleRows) {
            if (images[10] == null) {
                drawArrow(last, 1);
            } else {
                drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 125, 20, true);
            }
            last += 8;
        }

        nextY = last;
    }

    /**
     * Rows are 20 px high, each with the avatar cut chosen by the absolute item index, so item n
     * shows avatar n.
     */
    private void drawPickList() {
        int last = drawTitleBar(-1);

        setVisibleRows(20);
        setLeftLabel(getText(4));
        setRightLabel(getText(7));

        g.setColor(0);

        if (Menu.itemCount > visibleRows) {
            drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 114, 20, true);

            // This list steps 10 px past the top mark, where the other lists step 8.
            last += 10;
        }

        for (int i3 = 0; i3 < MathUtil.min(Menu.itemCount, visibleRows); i3++) {
            if (i3 == Menu.selectedIndex) {
                drawSelection(last);
            }
            // Avatar cuts are 19×18 at x 12 + 19·n in image 10. Subtracting 9 from the row's
            // middle centres the cut on the row.
            drawSpriteClipped(10, slideX + contentLeft, last + lineHeight / 2 - 9, 19, 18,
                    12 + 19 * (i3 + Menu.scrollOffset), 0, true);
            drawText(Menu.itemLabels[i3 + Menu.scrollOffset], slideX + contentLeft + 19 + 2, last + 2, 20, false, 0);
            last += 20;
        }

        if (Menu.itemCount > visibleRows) {
            drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 125, 20, true);
        }
    }

    /**
     * Shows one avatar per rival, for players 1 to selectedIndex + 1, in a row centred on x 66
     * with 21 px spacing. For example, 3 avatars start at 66 - 63 / 2 = 35.
     */
    private void drawRivals() {
        int last = nextY;
        int startX = 66 - (Menu.selectedIndex + 1) * 21 / 2;

        int i1 = last;
        drawText(clipText(getText(206), contentWidth), slideX + 66, i1, 17, false, 0);
        // The icons go one text row below the caption, which is itself under drawList's rows.
        int iconY = i1 + (lineHeight + 2);

        for (int i3 = 0; i3 < Menu.selectedIndex + 1; i3++) {
            g.setColor(12434877);
            g.fillRect(slideX + startX, iconY, 19, 18);
            drawSpriteClipped(10, slideX + startX, iconY, 19, 18, 12 + 19 * GameData.players[i3 + 1].avatar, 0, true);
            startX += 21;
        }
    }

    /**
     * Checkbox list of currentTile's options, with a line for the upgrade cost below it.
     */
    private void drawCheckList() {
        int last = drawTitleBar(currentTile.group);

        setVisibleRows(lineHeight + 2);

        // When the items fill the rows, one row is given up to make room for the scroll marks.
        if (visibleRows <= Menu.itemCount) {
            visibleRows--;
        }

        if (Menu.itemCount > visibleRows) {
            drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 114, 20, true);
            last += 8;
        }

        g.setColor(0);

        for (int i3 = 0; i3 < MathUtil.min(Menu.itemCount, visibleRows); i3++) {
            int offset = slideX + contentLeft;

            if (i3 == Menu.selectedIndex) {
                drawSelection(last); // Draw selection box
                g.setColor(0);
                // The 5×9 cuts at x 136 and x 141 are the pair that flank a selected value; this
                // screen and the price, offer, report and goal screens all use them the same way.
                drawSpriteClipped(10, offset, last + 2 - 1, 5, 9, 136, 18, true);
            }

            offset += 7;

            //Draw checkbox
            g.drawRect(offset, last, lineHeight, lineHeight);
            // Horizontal centre of the checkbox, used to place the tick cut.
            int checkX = offset + lineHeight / 2;

            offset += lineHeight + 2;

            if (i3 == Menu.selectedIndex) {
                drawSpriteClipped(10, offset, last + 2 - 1, 5, 9, 141, 18, true);
            }
            offset += 7;

            drawText(clipText(Menu.itemLabels[i3 + Menu.scrollOffset], slideX + contentRight - offset), offset, last + 2,
                    20, false, 0);

            // Item k is ticked by bit k-1 of optionMask. For item 0 the shift count is -1, which
            // Java masks to 31; the result is then either 0 or a negative number, never > 0. So
            // item 0 depends only on maintenanceOff.
            if ((currentTile.optionMask & 1 << i3 + Menu.scrollOffset - 1) > 0
                    || i3 + Menu.scrollOffset == 0 && !maintenanceOff) {
                drawSpriteClipped(10, checkX - 2 - 2, last - 2, 12, 10, 12, 18, true);
            }
            last += lineHeight + 2;
        }

        if (Menu.itemCount > visibleRows) {
            drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 125, 20, true);
        }
        // The cost line always moves down 8 px, whether or not the bottom mark was drawn.
        last += 8;
        drawText(getText(126) + " " + formatNumber(currentTile.upgradeCost), slideX + 66,
                last, 17, false, 0);

        setLeftLabel(getText(4));
        setRightLabel(getText(3));
    }

    /**
     * Draws a 12 px tall bar in the style given by barColors[color], with width pixels starting at
     * x.
     */
    private void drawProgressBar(final int x, final int y, final int width, final int color) {
        g.setColor(barColors[color][0]);
        g.fillRect(x, y, width, 8);

        g.setColor(barColors[color][1]);
        g.drawLine(x, y + 2, x + width - 1, y + 2);

        g.setColor(barColors[color][2]);
        g.fillRect(x, y + 8, width, 2);

        g.setColor(barColors[color][3]);
        g.fillRect(x, y + 10, width, 2);
    }

    /**
     * Draws a bar for each product in Menu.itemOrder, rotated so the list starts at scrollOffset +
     * selectedIndex and wraps modulo itemCount. Entries with zero or negative demand are skipped
     * without using a row, so fewer than visibleRows bars can appear.
     */
    private void drawDemand() {
        int last = drawTitleBar(currentTile.group);

        setVisibleRows(lineHeight + 2);

        // One row is kept back for the tile name line.
        visibleRows--;

        // When everything fits, the scroll and selection are forced to 0 so the rotation starts at
        // the first entry.
        if (Menu.itemCount <= visibleRows) {
            Menu.selectedIndex = Menu.scrollOffset = 0;
        }

        drawText(clipText(getText(currentTile.nameId), contentWidth), slideX + 66, last, 17, false, 0);

        int i1 = last + lineHeight;

        if (Menu.itemCount > visibleRows) {
            // Draw up arrow
            drawSpriteClipped(10, slideX + 66 - 5, i1, 11, 6, 114, 20, true);

            i1 += 8;
        }

        for (int i3 = 0; i3 < MathUtil.min(Menu.itemCount, visibleRows); i3++) {
            // For example, itemCount 6, scrollOffset 1, selectedIndex 4 and i3 2 give index 7 % 6
            // = 1. itemCount must be non-zero once rows are drawn.
            int i2 = Menu.itemOrder[(Menu.scrollOffset + Menu.selectedIndex + i3) % Menu.itemCount];

            if (currentTile.demand[i2] > 0) {
                // Scales demand to the 0–25 range: a demand of 60 gives 15, and anything from 104
                // up is held at 25.
                int pValue = currentTile.demand[i2] * 25 / 100;

                if (pValue > 25) {
                    pValue = 25;
                }
                if (pValue < 0) {
                    pValue = 0;
                }

                // Draw name
                drawText(clipText(getText(47 + i2), slideX + contentRight - (slideX + contentLeft + 31 + 3)),
                        slideX + contentLeft + 31 + 3, i1, 20, false, 0);
                drawProgressBar(slideX + contentLeft, i1, 31, 0);

                // fillProgress scales the filled part, which grows leftward from the right end of
                // the 31 px track. For example, pValue 15 with fillProgress 25 gives 15 px
                // starting 16 px in.
                if (fillProgress > 0) {
                    final int filled = pValue * fillProgress / 25;
                    drawProgressBar(slideX + contentLeft + (31 - filled), i1, filled, 1);
                }
                i1 += lineHeight + 2;
            }
        }

        if (Menu.itemCount > visibleRows) {
            // Draw more arrow
            drawSpriteClipped(10, slideX + 66 - 5, i1, 11, 6, 125, 20, true);
        }

        setRightLabel(getText(7));
    }

    /**
     * Returns 0 when a is greater, 1 when it is smaller and 2 when they are equal. Callers use
     * this as the column in the 9 px trend cuts at x 24 of image 10.
     */
    private static int compareValues(final int a, final int b) {
        return a > b ? 0 : (a < b ? 1 : 2);
    }

    /**
     * Three selectable rows (selectedRow 0 to 2) show the price change, the resulting price and a
     * week picker. Below them come profit and two money lines for the chosen week, each compared
     * with the week before in a ring of 4 history slots.
     */
    private void drawPrices() {
        int last = drawTitleBar(currentTile.group);
        int offset;

        // Adds 4 until the index is non-negative. For example, weekNumber 2 and historyIndex 3
        // give -2, then 2, so current is 2 and last1 is 1. For current 0, last1 wraps to 3.
        for (offset = weekNumber - historyIndex - 1; offset < 0; offset += 4) {
        }
        final int current = offset % 4;
        final int last1 = current - 1 < 0 ? current - 1 + 4 : current - 1;

        // Draw price change string
        if (selectedRow == 0) {
            drawSelection(last); // Draw selection box
        }
        drawText(clipText(getText(127), 66 - contentLeft - 2), slideX + contentLeft, last + 2, 20, false, 0);
        offset = slideX + 66;
        if (selectedRow == 0) {
            drawSpriteClipped(10, offset, last + 2 - 1, 5, 9, 136, 18, true);
        }
        offset += 7;
        // Only while the week row is selected and a past week is chosen do the first two rows show
        // that week's stored change. Otherwise they show the slot's live priceChange.
        if (selectedRow == 2 && historyIndex != 0) {
            drawText(currentSlot.history[current][0] + "%", offset + charWidth * 5 / 2, last + 2, 17, false, 0);
        } else {
            drawText(currentSlot.priceChange + "%", offset + charWidth * 5 / 2, last + 2, 17, false, 0);
        }
        offset += charWidth * 5;
        if (selectedRow == 0) {
            drawSpriteClipped(10, offset, last + 2 - 1, 5, 9, 141, 18, true);
        }
        last += lineHeight;

        // Draw price string
        if (selectedRow == 1) {
            drawSelection(last); // Draw selection box
        }
        drawText(clipText(getText(263), 66 - contentLeft - 2), slideX + contentLeft, last + 2, 20, false, 0);
        offset = slideX + 66;
        // In gameMode 3, the price row's markers are nudged outward: the left one 2 px left and
        // the right one 3 px right.
        if (gameMode == 3) {
            offset -= 2;
        }
        if (selectedRow == 1) {
            drawSpriteClipped(10, offset, last + 2 - 1, 5, 9, 136, 18, true);
        }
        if (gameMode == 3) {
            offset += 2;
        }
        offset += 7;
        if (selectedRow == 2 && historyIndex != 0) {
            drawText(formatCurrency(convertPrice(currentSlot.history[current][0], currentSlot.getType())),
                    offset + charWidth * 5 / 2, last + 2, 17, false, 0);
        } else {
            drawText(formatCurrency(convertPrice(currentSlot.priceChange, currentSlot.getType())),
                    offset + charWidth * 5 / 2, last + 2, 17, false, 0);
        }

        offset += charWidth * 5;
        if (gameMode == 3) {
            offset += 3;
        }
        if (selectedRow == 1) {
            drawSpriteClipped(10, offset, last + 2 - 1, 5, 9, 141, 18, true);
        }
        last += lineHeight;

        // Draw history string
        if (selectedRow == 2) {
            drawSelection(last); // Draw selection box
        }
        // The left mark shows only while an older week exists and fewer than 3 steps back have
        // been taken. The right mark shows whenever the view is not at the current week.
        if (weekNumber - historyIndex > 0 && historyIndex < 3) {
            drawSpriteClipped(10, slideX + contentLeft, last + 2 - 1, 5, 9, 136, 18, true);
        }
        if (historyIndex == 0) {
            drawLocalizedText(207, slideX + 66, last + 2, 17, false, 0);
        } else {
            // A history step of k shows week number weekNumber + 1 - k.
            drawText(getText(129) + " " + (weekNumber + 1 - historyIndex), slideX + 66, last + 2, 17, false, 0);
        }
        if (historyIndex > 0) {
            drawSpriteClipped(10, slideX + contentRight - 5, last + 2 - 1, 5, 9, 141, 18, true);
        }
        last += lineHeight + 1;

        // Draw profit string
        final int i1 = compareValues(currentSlot.history[current][1], currentSlot.history[last1][1]);

        drawText(clipText(getText(128), 66 - contentLeft - 2), slideX + contentLeft, last + 2, 20, false, 0);
        // Bit 5 of frameCounter alternates every 32 frames between the raw value and a trend cut
        // followed by formatDelta's difference from the previous week.
        if ((frameCounter & 32) == 0) {
            drawText(String.valueOf(currentSlot.history[current][1]), slideX + 66, last + 2, 20, false, 0);
        } else {
            drawSpriteClipped(10, 66 + slideX, last + 2 - 2, 9, 9, 24 + 9 * i1, 18, true);
            drawText(BaseCanvas.formatDelta(currentSlot.history[current][1], currentSlot.history[last1][1]),
                    66 + slideX + 9 + 2, last + 2, 20, false, 0);
        }
        last += lineHeight;

        // Draw income string
        drawText(clipText(getText(208), 66 - contentLeft - 2), slideX + contentLeft, last + 2, 20, false, 0);
        drawText(formatNumber(currentSlot.history[current][2]), 66 + slideX, last + 2, 20, false, 0);
        last += lineHeight;

        // Draw cash string
        drawText(clipText(getText(215), 66 - contentLeft - 2), slideX + contentLeft, last + 2, 20, false, 0);
        // This line compares column 2 minus column 3 of each week's history row.
        final int i2 = compareValues(currentSlot.history[current][2] - currentSlot.history[current][3],
                currentSlot.history[last1][2] - currentSlot.history[last1][3]);

        if ((frameCounter & 32) == 0) {
            drawText(formatNumber(currentSlot.history[current][2] - currentSlot.history[current][3]), 66 + slideX,
                    last + 2, 20, false, 0);
        } else {
            drawSpriteClipped(10, 66 + slideX, last + 2 - 2, 9, 9, 24 + 9 * i2, 18, true);
            drawText(BaseCanvas.formatDelta(currentSlot.history[current][2] - currentSlot.history[current][3],
                    currentSlot.history[last1][2] - currentSlot.history[last1][3]), 66 + slideX + 9 + 2, last + 2,
                    20, false, 0);
        }

        setRightLabel(getText(3));
    }

    /**
     * slideX is saved and forced to 0, and the title is hidden, so the panel draws in place
     * without title text. Both fields are restored before the rest of the screen is drawn.
     */
    private void drawSpecialSquare() {
        int savedSlideX = slideX;
        slideX = 0;
        showTitle = false;
        int last = drawTitleBar(currentTile.group);
        showTitle = true;
        slideX = savedSlideX;

        last += lineHeight + 2;

        drawText(clipText(getText(currentTile.nameId), contentWidth), 66, last, 17, false, 0);

        last += lineHeight + 2;

        drawLocalizedText(208, 66, last, 17, false, 0);

        last += lineHeight + 2;

        drawText(formatNumber(currentTile.balance), 66, last, 17, false, 0);

        setLeftLabel(getText(9));
        setRightLabel(getText(2));
    }

    /**
     * Shows the tile player 0 stands on, its owner, and player 0's offer. The offer has the
     * flanking marks 22 px either side of the centre.
     */
    private void drawOffer() {
        int last = drawTitleBar(currentTile.group);

        drawText(clipText(getText(GameData.tiles[GameData.players[0].tileIndex].nameId), contentWidth),
                slideX + 66, last, 17, false, 0);
        last += lineHeight;

        drawLocalizedText(107, slideX + 66, last, 17, false, 0);
        last += lineHeight;

        drawText(playerName(GameData.tiles[GameData.players[0].tileIndex].owner), slideX + 66, last, 17, false, 0);
        last += lineHeight;

        drawSpriteClipped(10, slideX + 66 - 5 - 22, last - 1, 5, 9, 136, 18, true);
        drawSpriteClipped(10, slideX + 66 + 22, last - 1, 5, 9, 141, 18, true);

        drawText(formatNumber(GameData.players[0].offer), slideX + 66, last, 17, false, 0);

        setLeftLabel(getText(16));
        setRightLabel(getText(7));
    }

    /**
     * Draws lines[0..lineCount) as already prepared by earlier code; this method does not call
     * wrapText itself.
     */
    private void drawTextScreen() {
        int last = drawTitleBar(currentTile.group);

        for (int i = 0; i < lineCount; i++) {
            drawText(lines[i], slideX + 66, last, 17, false, 0);
            last += lineHeight + 2;
        }

        setLeftLabel(getText(5));
        setRightLabel(getText(7));
    }

    /**
     * strings must hold at least offset + min(length, visibleRows) entries. The top mark shows
     * when offset > 0, and the bottom mark when more strings follow the window.
     */
    private void drawStringList(final String[] strings, final int length, final int offset) {
        int last = drawTitleBar(-1);

        setVisibleRows(lineHeight + 2);

        if (offset > 0) {
            drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 114, 20, true);
            last += 8;
        }

        for (int i1 = 0; i1 < MathUtil.min(length, visibleRows); i1++) {
            drawText(strings[offset + i1], slideX + 66, last, 17, false, 0);
            last += lineHeight + 2;
        }

        if (offset + visibleRows < length) {
            drawSpriteClipped(10, slideX + 66 - 5, last, 11, 6, 125, 20, true);
        }
    }

    /**
     * render calls this after the popup, so its panel covers everything drawn before. drawTitleBar
     * leaves out the title while helpVisible is set.
     */
    private void drawHelpPrompt() {
        int last = drawTitleBar(-1);
        drawText(getText(78), 66, last, 17, false, 0);
        setLeftLabel(getText(5));
        setRightLabel(getText(10));
    }

    /**
     * Modes 1 and 2 show scrollable text with one soft key each, mode 3 uses caller-supplied
     * labels, and mode 4 is a choice list laid out like drawList.
     */
    private void drawPrompt() {
        switch (promptMode) {
            case 1:
            case 2:
                drawStringList(lines, promptCount, promptOffset);

                if (promptMode == 1) {
                    setLeftLabel(getText(5));
                    setRightLabel(null);
                } else {
                    setLeftLabel(null);
                    setRightKey(7);
                }
                break;

            case 3:
                drawStringList(lines, promptCount, promptOffset);
                setLeftLabel(promptLeftText);
                setRightLabel(promptRightText);
                break;

            case 4:
                int int2 = drawTitleBar(-1);

                setVisibleRows(lineHeight + 2);

                if (Menu.itemCount > visibleRows) {
                    drawSpriteClipped(10, slideX + 66 - 5, int2, 11, 6, 114, 20, true);
                    int2 += 8;
                }
                setLeftLabel(getText(6));
                if (gameState != 7) {
                    setRightLabel(getText(7));
                }
                for (int int1 = 0; int1 < MathUtil.min(Menu.itemCount, visibleRows); int1++) {
                    if (int1 == Menu.selectedIndex) {
                        drawSelection(int2);
                    }
                    drawText(clipText(Menu.itemLabels[int1 + Menu.scrollOffset], contentWidth), slideX + 66, int2 + 2,
                            17, false, 0);
                    int2 += lineHeight + 2;
                }

                if (Menu.itemCount > visibleRows) {
                    drawSpriteClipped(10, slideX + 66 - 5, int2, 11, 6, 125, 20, true);
                }

                // These labels replace the ones set before the loop. promptCancelable chooses text
                // 7 or text 3 for the right key.
                setLeftLabel(getText(4));
                if (promptCancelable) {
                    setRightLabel(getText(7));
                } else {
                    setRightLabel(getText(3));
                }
                break;

            default:
                // An unknown mode only logs to the console; nothing is drawn and the labels keep
                // their earlier values.
                System.out.println("UNDEFINED PromptMode=(" + promptMode + ")");
                break;
        }
    }

    /**
     * Clips to the target rectangle and draws the whole image shifted by (sx, sy), so only the
     * source region of that size shows. The clip is left set, and images starting at x 132 or
     * beyond are skipped.
     */
    private static void drawImageClipped(final Image image, final int x, final int y, final int w, final int h,
                                         final int sx, final int sy) {
        if (image != null && x < 132) {
            g.setClip(x, y, w, h);
            g.drawImage(image, x - sx, y - sy, 20);
        }
    }

    private void drawSprite(final int spriteId, final int x, final int y, final int w, final int h, final int sx,
                            final int sy) {
        drawImageClipped(images[spriteId], x, y, w, h, sx, sy);
    }

    /**
     * Passing true restores the full-screen clip, so the next drawing is not cut to this sprite's
     * rectangle.
     */
    private void drawSpriteClipped(final int spriteId, final int x, final int y, final int w, final int h,
                                   final int sx, final int sy, final boolean resetClip) {
        drawImageClipped(images[spriteId], x, y, w, h, sx, sy);

        if (resetClip) {
            g.setClip(0, 0, 132, 176);
        }
    }

    /**
     * Draws three slices of image 0 that slide with titleOffset, then the loading bar and rolling
     * text lines below y 70.
     */
    private void drawTitleScreen() {
        int startRow = 0;
        if (images[0] != null) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);

            drawSpriteClipped(0, 20 - titleOffset, 0, 92, 28, 1, 26, true);
            drawSpriteClipped(0, 2 + titleOffset, 26, 128, 22, 0, 2, true);
            drawSpriteClipped(0, 2, 48 - titleOffset, 128, 14, 2, 54, true);

            // In state 4 the image is released after one draw, so later frames skip the logo and
            // its black fill.
            if (gameState == 4) {
                images[0] = null;
            }
        }

        // State 43 shows only the logo part.
        if (gameState == 43) {
            return;
        }

        int last = 70;

        g.setColor(0);
        g.fillRect(0, 70, 132, 106);

        final int leftBarX = 66 - progressWidth / 2;
        final int leftBarY = 176 - (lineHeight + 3);

        g.setColor(8421504);

        // The bar has 14 steps: progressWidth 124 with loadProgress 7 gives 62 px.
        final int leftBarWidth = progressWidth * loadProgress / 14;

        g.drawRect(leftBarX - 2, leftBarY - 2, progressWidth + 3, lineHeight + 3);
        g.fillRect(leftBarX, leftBarY, leftBarWidth, lineHeight);

        // The first line shown moves forward every 4 frames. Only as many lines fit as (leftBarY -
        // 74) / lineHeight, and drawing stops once the lines run out.
        int int1 = frameCounter / 4;
        int int2 = (leftBarY - 4 - 70) / lineHeight;
        for (int offset = 0; offset < MathUtil.min(lineCount, int2); offset++) {
            if (int1 < lineCount) {
                drawText(lines[int1++], 66, last, 17, false, 8421504);
                last += lineHeight;
            }
        }
    }

    /**
     * Minimap of the 5×6 tileGrid. Each tile is placed on a 104-unit grid offset 136 down, then
     * scaled by toGridX and toGridY into the 100 px box at gridLeft.
     */
    private void drawGrid() {
        int leftX = -1;
        int leftY = -1;

        g.setColor(11184810);
        g.setClip(0, 0, 132, 176);
        g.fillRect(gridLeft, 27, 100, 100);

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                final var item = GameData.tiles[tileGrid[row][col]];
                int x = col * 104;
                int y = row * 104 + 136;

                // Tiles of player 0 are coloured by their state: pending orders first, then
                // positive balance with slots, then negative balance. Other owners use one colour,
                // and owner -1 uses another.
                if (item.owner == 0) {
                    if (item.orderCount > 0) {
                        g.setColor(255);
                    } else if (item.hasSlots && item.balance > 0) {
                        g.setColor(65280);
                    } else if (item.balance < 0) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(16777215);
                    }
                } else if (item.owner != -1) {
                    g.setColor(0);
                } else {
                    g.setColor(6710886);
                }

                // Remembers the inner square of the tile under the cursor, so the corner cuts can
                // be drawn after every tile is drawn.
                if (isCursorAt(col, row)) {
                    leftX = x + 24 + 12;
                    leftY = y + 24 + 12;
                }

                fillGridCell(x + 24, y + 24, 80, 80);

                g.setColor(GameData.groups[item.group][0]);
                fillGridCell(x + 24 + 12, y + 24 + 12, 56, 56);

                // Each of the four slots that holds a type gets a 16×16 marker in a 2×2
                // arrangement inside the inner square.
                if (item.hasSlots) {
                    g.setColor(getItemColor(tileGrid[row][col], 0));
                    if (item.slots[0].getType() != -1) {
                        fillGridMarker(x + 24 + 12 + 8, y + 24 + 12 + 8, 16, 16);
                    }
                    g.setColor(getItemColor(tileGrid[row][col], 1));
                    if (item.slots[1].getType() != -1) {
                        fillGridMarker(x + 24 + 12 + 8 + 16 + 8, y + 24 + 12 + 8, 16, 16);
                    }
                    g.setColor(getItemColor(tileGrid[row][col], 2));
                    if (item.slots[2].getType() != -1) {
                        fillGridMarker(x + 24 + 12 + 8, y + 24 + 12 + 8 + 8 + 16, 16, 16);
                    }
                    g.setColor(getItemColor(tileGrid[row][col], 3));
                    if (item.slots[3].getType() != -1) {
                        fillGridMarker(x + 24 + 12 + 8 + 16 + 8, y + 24 + 12 + 8 + 8 + 16, 16, 16);
                    }
                } else {
                    // Tiles without slots get a 10×9 icon chosen by tile index. Indices not listed
                    // use column 0, the same as 27.
                    int option = 0;
                    switch (tileGrid[row][col]) {
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            option = 1;
                            break;
                        case 26:
                            option = 2;
                            break;
                        case 27:
                            option = 0;
                            break;
                        case 28:
                            option = 3;
                            break;
                        case 29:
                            option = 4;
                            break;
                        default:
                            break;
                    }

                    drawSpriteClipped(10, gridLeft + toGridX(x + 24 + 12) - 1, 2 + toGridY(y + 24 + 12) + 1, 10, 9,
                            51 + option * 10, 18, true);
                }
            }
        }

        if (leftX != -1) {
            // Cursor corners
            final short scale = cursorBounce[frameCounter / 2 & 3];
            drawSpriteClipped(10, gridLeft - 7 + toGridX(leftX) - scale, -5 + toGridY(leftY) - scale, 7, 7, 126, 0,
                    true);
            drawSpriteClipped(10, gridLeft + toGridX(leftX + 56) + scale - 1, -5 + toGridY(leftY) - scale, 7, 7,
                    133, 0, true);
            drawSpriteClipped(10, gridLeft - 7 + toGridX(leftX) - scale, 2 + toGridY(leftY + 56) + scale - 1, 7, 7,
                    126, 7, true);
            drawSpriteClipped(10, gridLeft + toGridX(leftX + 56) + scale - 1, 2 + toGridY(leftY + 56) + scale - 1,
                    7, 7, 133, 7, true);
        }

        g.setClip(0, 0, 132, 176);

        setLeftLabel(getText(1));
        setRightLabel(getText(11));
    }

    /**
     * Scales grid units to pixels by 39/256: x 104 becomes 15. toGridY uses 47/256, so y 104
     * becomes 19.
     */
    private static int toGridX(final int x) {
        return x * 39 / 256;
    }

    private static int toGridY(final int y) {
        return y * 47 / 256;
    }

    private void fillGridCell(final int x, final int y, final int width, final int height) {
        g.fillRect(gridLeft + toGridX(x), 2 + toGridY(y), toGridX(width), toGridY(height));
    }

    private void fillGridMarker(final int x, final int y, final int width, final int height) {
        g.setColor(8421504);
        g.fillRect(gridLeft + toGridX(x), 2 + toGridY(y), toGridX(width), toGridY(height));
    }

    /**
     * Groups 8 and 9 get the special-square screen. Other groups draw the background, the four
     * pieces in rotation order and the layout through the queue. Walkers and cars are added only
     * for groups below 8.
     */
    private void drawGameScreen() {
        if (currentTile.group != 8 && currentTile.group != 9) {
            drawSprite(6, 0, 0, screenWidth, screenHeight, 0, 0);

            if (currentTile.hasSlots) {
                for (int offset = 0; offset < 4; offset++) {
                    // slotOrder maps each draw position 0 to 3 to a slot index for the current
                    // rotation.
                    short slot = GameData.slotOrder[GameData.rotation][offset];
                    drawPiece(GameData.tiles[tileGrid[cursorRow][cursorCol]].slots[slot], offset);
                }
            }

            // shiftedView moves the layout 40 px right; drawCars applies the same shift.
            if (shiftedView) {
                drawLayout(40, 50, currentTile);
            } else {
                drawLayout(0, 50, currentTile);
            }

            // The sprites that drawWalkers and drawCars queue after this flush stay in drawQueue
            // until the next flushDrawQueue call.
            flushDrawQueue();
            if (currentTile.group < 8) {
                drawWalkers();
                drawCars();
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        drawSpecialSquare();
    }

    /**
     * Queues count strips of 12 px, one above the next. Raised strips use cut row 144 with the
     * pile's base depth. Lower strips use row 120 and depth 12 more, so they sort after other
     * sprites at that position.
     */
    private void drawStripes(final int index, final int count, final boolean raised) {
        for (int i1 = 0; i1 < count; i1++) {
            if (raised) {
                queueSprite(2, screenCenterX + spriteOffsets[index][0],
                        108 - i1 * 12 + spriteOffsets[index][1] - 12 - 12, 48, 24, 0, 144,
                        108 + spriteOffsets[index][1]);
            } else {
                queueSprite(2, screenCenterX + spriteOffsets[index][0],
                        108 - i1 * 12 + spriteOffsets[index][1] - 12, 48, 24, 0, 120,
                        108 + spriteOffsets[index][1] + 12);
            }
        }
    }

    /**
     * One floor cut per floor, 12 px apart, from image 2 row 24 × owner. Front cuts from image 3
     * go on the ground floor and on floor piece.count - 1. Both tables are all true, so only the
     * floor position decides, but getType() must be 0 to 9.
     */
    private void drawPieceStack(final Piece piece, final int index, final int floors, final boolean withRoof) {
        final boolean[] groundFront = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        final boolean[] topFront = new boolean[]{true, true, true, true, true, true, true, true, true, true};

        int floor;
        for (floor = 0; floor < floors; floor++) {
            queueSprite(2, screenCenterX + spriteOffsets[index][0],
                    108 - floor * 12 + spriteOffsets[index][1] - 14, 48, 24, 0, 24 * piece.owner,
                    108 + spriteOffsets[index][1]);

            if (floor == 0) {
                if (groundFront[piece.getType()]) {
                    queueSprite(3, screenCenterX + spriteOffsets[index][0],
                            108 - floor * 12 + spriteOffsets[index][1] - 14, 48, 23, 0, 23 * piece.getType(),
                            108 + spriteOffsets[index][1]);
                }
            } else if (floor == piece.count - 1 && topFront[piece.getType()]) {
                queueSprite(3, screenCenterX + spriteOffsets[index][0],
                        108 - floor * 12 + spriteOffsets[index][1] - 14, 48, 24, 48, 23 * piece.getType(),
                        108 + spriteOffsets[index][1]);
            }
        }

        // The roof goes on when the loop reached the full piece.count, or when a partial pile asks
        // for one through withRoof.
        if (floors > 0 && (floor == piece.count || withRoof)) {
            queueSprite(2, screenCenterX + spriteOffsets[index][0],
                    108 - floor * 12 + spriteOffsets[index][1] - 7 - 9, 48, 26, 0, 48,
                    108 + spriteOffsets[index][1]);
        }
    }

    /**
     * Does nothing for an empty slot (type -1) or count 0. Otherwise displayMode picks which parts
     * are queued: raised strips, the floor pile, and lower strips.
     */
    private void drawPiece(final Piece piece, final int index) {
        if (piece.getType() == -1 || piece.count == 0) {
            return;
        }

        if (piece.displayMode == 0 || piece.displayMode == 1 || piece.displayMode == 3
                || piece.displayMode == 5) {
            int floors;
            // Mode 1 raises all count floors, while modes 0, 3 and 5 raise frontCount / 4 floors.
            if (piece.displayMode != 0 && piece.displayMode != 3 && piece.displayMode != 5) {
                floors = piece.count;
            } else {
                floors = piece.frontCount / 4;
            }

            drawStripes(index, floors, true);
        }

        if (piece.displayMode == 1 || piece.displayMode == 2 || piece.displayMode == 3
                || piece.displayMode == 6 || piece.displayMode == 5 || piece.displayMode == 4
                || piece.displayMode == 7 || piece.displayMode == 8) {
            // A pending build shows pendingCount / 8 floors with a roof. For example, pendingCount
            // 24 shows 3 floors.
            if (piece.pendingCount > 0) {
                int progress = piece.pendingCount / 2;
                drawPieceStack(piece, index, progress / 4, true);
            } else {
                int floors;
                if (piece.displayMode == 1) {
                    floors = piece.frontCount / 4;
                } else {
                    floors = piece.count;
                }

                drawPieceStack(piece, index, floors, false);
            }
        }

        if (piece.displayMode == 0 || piece.displayMode == 1 || piece.displayMode == 2
                || piece.displayMode == 3 || piece.displayMode == 6 || piece.displayMode == 4
                || piece.displayMode == 5) {
            int count;
            // Modes 0, 3 and 5 draw frontCount / 4 strips, mode 1 draws all count, and 2, 4 and 6
            // draw the rest. For example, count 5 with frontCount 8 gives 5 - 2 = 3.
            if (piece.displayMode != 0 && piece.displayMode != 3 && piece.displayMode != 5) {
                if (piece.displayMode != 2 && piece.displayMode != 6 && piece.displayMode != 4) {
                    count = piece.count;
                } else {
                    count = piece.count - piece.frontCount / 4;
                }
            } else {
                count = piece.frontCount / 4;
            }

            drawStripes(index, count, false);
        }
    }

    /**
     * Each of the 10 cars is interpolated from edge point car[2] to edge point car[3] by car[4] /
     * car[5], so car[5] must be non-zero. The vertical coordinate is halved, and the animation
     * frame comes from car[4] % 8.
     */
    private void drawCars() {
        int x = 0;
        if (shiftedView) {
            x += 40;
        }

        for (int i = 0; i < 10; i++) {
            short[] car = GameData.cars[i];
            int x1 = car[0] + edgeOffsets[car[2]][0];
            int y1 = car[1] + edgeOffsets[car[2]][1];
            int x2 = car[0] + edgeOffsets[car[3]][0];
            int y2 = car[1] + edgeOffsets[car[3]][1];

            int y = y1 + (y2 - y1) * car[4] / car[5];
            queueSpriteByBase(9, x + (x1 + (x2 - x1) * car[4] / car[5]), 68 + y / 2 - 10, 6, 10,
                    30 * carSprites[car[2]][car[3]] + 6 * carFrames[car[4] % 8], 10 * car[7]);
        }
    }

    /**
     * Tests bit (count - 2 × rotation) & 7. For example, count 1 with rotation 1 gives -1 & 7 = 7,
     * so layout bits turn with the board.
     */
    private static boolean testBit(final int value, final int count) {
        int shifted = count - GameData.rotation;
        int bit = shifted - GameData.rotation;
        return MathUtil.hasFlags(value, 1 << (bit & 7));
    }

    /**
     * Each mask has up to 8 fixed spots, turned through testBit. A mask of 0 or less is skipped as
     * a whole, so a layout using bit 31 draws nothing for that mask.
     */
    private void drawLayout(int x, int y, Layout layout) {
        if (layout.signMask > 0) {
            if (testBit(layout.signMask, 0)) {
                queueSpriteByBase(11, x + 74, y + 59, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 1)) {
                queueSpriteByBase(11, x + 101, y + 46, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 2)) {
                queueSpriteByBase(11, x + 17, y + 46, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 3)) {
                queueSpriteByBase(11, x + 41, y + 59, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 4)) {
                queueSpriteByBase(11, x + 100, y + 30, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 5)) {
                queueSpriteByBase(11, x + 75, y + 17, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 6)) {
                queueSpriteByBase(11, x + 45, y + 16, 12, 10, 68, 23);
            }
            if (testBit(layout.signMask, 7)) {
                queueSpriteByBase(11, x + 19, y + 27, 12, 10, 68, 23);
            }
        }

        if (layout.roadMask > 0) {
            if (testBit(layout.roadMask, 0)) {
                queueSpriteByBase(11, x + 74, y + 59, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 1)) {
                queueSpriteByBase(11, x + 101, y + 46, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 2)) {
                queueSpriteByBase(11, x + 17, y + 46, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 3)) {
                queueSpriteByBase(11, x + 41, y + 59, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 4)) {
                queueSpriteByBase(11, x + 100, y + 30, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 5)) {
                queueSpriteByBase(11, x + 75, y + 17, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 6)) {
                queueSpriteByBase(11, x + 45, y + 16, 12, 10, 55, 24);
            }
            if (testBit(layout.roadMask, 7)) {
                queueSpriteByBase(11, x + 19, y + 27, 12, 10, 55, 24);
            }
        }

        if (layout.treeMask > 0) {
            if (testBit(layout.treeMask, 0)) {
                queueSpriteByBase(11, x + 68, y + 48, 9, 24, 4, 0);
            }
            if (testBit(layout.treeMask, 1)) {
                queueSpriteByBase(11, x + 115, y + 24, 9, 24, 4, 0);
            }
            if (testBit(layout.treeMask, 2)) {
                queueSpriteByBase(11, x + 3, y + 24, 9, 24, 31, 0);
            }
            if (testBit(layout.treeMask, 3)) {
                queueSpriteByBase(11, x + 50, y + 47, 9, 24, 31, 0);
            }
            if (testBit(layout.treeMask, 4)) {
                queueSpriteByBase(11, x + 117, y + 16, 9, 24, 13, 0);
            }
            if (testBit(layout.treeMask, 5)) {
                queueSpriteByBase(11, x + 71, y - 7, 9, 24, 13, 0);
            }
            if (testBit(layout.treeMask, 6)) {
                queueSpriteByBase(11, x + 47, y - 7, 9, 24, 22, 0);
            }
            if (testBit(layout.treeMask, 7)) {
                queueSpriteByBase(11, x + 4, y + 16, 9, 24, 22, 0);
            }
        }

        if (layout.blockMask > 0) {
            if (testBit(layout.blockMask, 0)) {
                queueSpriteByBase(11, x + 78, y + 28, 28, 31, 0, 24);
            }
            if (testBit(layout.blockMask, 1)) {
                queueSpriteByBase(11, x + 78, y + 0, 28, 31, 0, 24);
            }
            if (testBit(layout.blockMask, 2)) {
                queueSpriteByBase(11, x + 21, y + 0, 28, 31, 0, 24);
            }
            if (testBit(layout.blockMask, 3)) {
                queueSpriteByBase(11, x + 21, y + 28, 28, 31, 0, 24);
            }
        }

        if (layout.poleMask > 0) {
            if (testBit(layout.poleMask, 0)) {
                queueSpriteByBase(11, x + 73, y + 51, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 1)) {
                queueSpriteByBase(11, x + 117, y + 29, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 6)) {
                queueSpriteByBase(11, x + 9, y + 28, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 7)) {
                queueSpriteByBase(11, x + 55, y + 51, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 2)) {
                queueSpriteByBase(11, x + 115, y + 19, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 3)) {
                queueSpriteByBase(11, x + 73, y - 3, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 4)) {
                queueSpriteByBase(11, x + 52, y - 4, 3, 23, 43, 1);
            }
            if (testBit(layout.poleMask, 5)) {
                queueSpriteByBase(11, x + 7, y + 18, 3, 23, 43, 1);
            }
        }

        // These nine cuts are queued on every call, whatever the masks hold.
        queueSpriteByBase(11, x + 0, y + 24, 4, 22, 59, 0);
        queueSpriteByBase(11, x + 99, y + 74, 4, 22, 59, 0);
        queueSpriteByBase(11, x + 62, y + 55, 4, 22, 63, 0);
        queueSpriteByBase(11, x + 26, y + 74, 4, 22, 67, 0);
        queueSpriteByBase(11, x + 126, y + 24, 4, 22, 67, 0);
        queueSpriteByBase(11, x + 62, y + 91, 4, 22, 71, 0);
        queueSpriteByBase(11, x + 98, y - 25, 4, 22, 59, 0);
        queueSpriteByBase(11, x + 62, y - 7, 4, 22, 71, 0);
        queueSpriteByBase(11, x + 25, y - 26, 4, 22, 67, 0);
    }

    private void drawLocalizedText(final int id, final int x, final int y, final int anchor, final boolean shadow,
                                   final int color) {
        drawText(getText(id), x, y, anchor, shadow, color);
    }

    private void drawText(String string, final int x, int y, int anchor, boolean shadow, int color) {
        String text = string.replace('\u20ac', '\u00b5');

        if ((anchor & 0x10) > 0) {
            y++;
        }
        if (shadow) {
            blackFont.drawString(g, text, x + 1, y + 1, anchor);
        }
        if (color != 16777215 && color != 8421504) {
            if (color == 16776960) {
                yellowFont.drawString(g, text, x, y, anchor);
                return;
            }
            blackFont.drawString(g, text, x, y, anchor);
            return;
        }
        whiteFont.drawString(g, text, x, y, anchor);
    }

    /**
     * Modes 1 and 5 slide the popup horizontally by popupSlide, in opposite directions, while
     * modes 2 to 4 keep it still. Mode 1 shows only the header text; modes 4 and 5 show the
     * wrapped lines.
     */
    private void drawPopup() {
        int x = 0;
        int last;

        // Empty captions suppress both soft keys unless mode 4 sets them below.
        setLeftLabel("");
        setRightLabel("");

        switch (popupMode) {
            case 1:
                x = popupSlide;
                break;

            case 2:
            case 3:
            case 4:
                x = 0;
                break;

            case 5:
                x = -popupSlide;
                break;

            default:
                break;
        }

        if (popupMode == 4) {
            if (popupData[popupIndex][3] == 3) {
                setLeftLabel(getText(4));
                setRightLabel(getText(3));
            } else {
                setLeftLabel(getText(5));
            }
        }

        // draw Bg
        last = popupTop + lineHeight / 2;

        g.setColor(16777215);
        // A white rounded box 2 px larger on every side frames the coloured body, and popupInset
        // shrinks both vertically.
        g.fillRoundRect(x, popupTop - 2 + popupInset, 132, popupHeight - popupInset * 2 + 4, 4, 4);

        g.setColor(popupColors[popupData[popupIndex][0]]);
        g.fillRoundRect(x + 2, popupTop + popupInset, 128, popupHeight - popupInset * 2, 4, 4);

        if (popupMode == 1) {
            drawText(getText(89 + popupData[popupIndex][0]), x + 66, 88, 17, false, 0);
            return;
        }
        if (popupMode == 4 || popupMode == 5) {
            // Shows up to popupRows lines starting at popupScroll. The up and down marks sit side
            // by side under the last line.
            for (int count = 0; count < MathUtil.min(lineCount, popupRows); count++) {
                drawText(lines[count + popupScroll], x + 66, last, 17, false, 0);
                last += lineHeight + 2;
            }

            if (popupScroll > 0) {
                // Draw up arrow
                drawSpriteClipped(10, x + 66 - 11 + 2, last, 11, 6, 114, 20, true);
            }

            if (popupScroll + popupRows < lineCount) {
                // Draw more arrow
                drawSpriteClipped(10, x + 66 + 2, last, 11, 6, 125, 20, true);
            }
        }
    }

    /**
     * Returns the group colour. A flashing slot on a tile of player 0 instead toggles every 4
     * frames between two colours.
     */
    private int getItemColor(final int tileIndex, final int index) {
        final var item = GameData.tiles[tileIndex];
        final var piece = item.slots[index];
        int color = GameData.groups[item.group][0];

        // Owned slots needing attention blink
        if (item.owner == 0 && piece.flashing) {
            if ((frameCounter & 4) > 0) {
                color = 16711680;
            } else {
                color = 0;
            }
        }

        return color;
    }

    /**
     * The label width is the text width plus 2, at most 50. The left key sits at x 8 and the right
     * key at 132 - (width + 8); a width of 30 puts the right key at 94, and it returns centre 109.
     */
    private int drawLabel(final int alignment, final String str) {
        int x = 8;
        int width = whiteFont.stringWidth(str) + 2;

        if (width > maxTextWidth) {
            width = maxTextWidth;
        }

        if (alignment != 0) {
            x = 132 - (width + 8);
        }

        drawFrame(x, 176 - lineHeight + softKeyOffset, width, lineHeight, alignment == 0 ? 2993194 : 16722688);

        return x + width / 2;
    }

    /**
     * bannerOffset slides the bar right and raises the avatar box by a quarter of the offset. The
     * text alternates every 32 frames between cash and week number.
     */
    private void drawPlayerBanner() {
        final int y = 18 - bannerOffset / 4;
        drawFrame(bannerOffset + 8, 8, 116, lineHeight + 2, 16711680);
        drawFrame(8, 8 - bannerOffset / 4, 21, 20, 16711680);
        drawSpriteClipped(10, 9, y - 9, 19, 18, 12 + GameData.players[0].avatar * 19, 0, true);

        if ((frameCounter & 32) == 0) {
            // Anchor 24 is TOP|RIGHT, so the text ends at x 123 + bannerOffset.
            drawText(formatNumber(GameData.players[0].cash), 123 + bannerOffset, 9, 24, true, 16777215);
            return;
        }
        drawText(getText(129) + " " + (weekNumber + 1), 123 + bannerOffset, 9, 24, true, 16777215);
    }

    private void drawSelectedItem() {
        // With lineHeight 10 the strip sits at 176 - 38 = 138.
        final int y = 176 - (lineHeight + 2 + 8 + lineHeight + 8);
        final int iconBase = y + lineHeight + 2;
        drawFrame(bannerOffset + 8, y, 116, lineHeight + 2, GameData.groups[currentTile.group][0]);

        final int frameX = bannerOffset + 132 - 29;
        final int x = frameX + 10;
        final int mX = frameX - 12;

        drawFrame(frameX, y - (20 - (lineHeight + 2)), 21, 20, GameData.groups[currentTile.group][0]);

        int i1;
        // Column of the trend cut: 0 for positive balance, 1 for negative, 2 for zero.
        if (currentTile.balance > 0) {
            i1 = 0;
        } else if (currentTile.balance < 0) {
            i1 = 1;
        } else {
            i1 = 2;
        }

        // An owned tile alternates every 32 frames between the owner's avatar and the balance
        // trend cut. An unowned tile alternates the cut at (0, 0) with the trend cut.
        if (currentTile.owner != -1) {
            if ((frameCounter & 32) == 0) {
                drawSpriteClipped(10, x - 9, iconBase - 18, 19, 18, 12 + GameData.players[currentTile.owner].avatar * 19,
                        0, true);
            } else {
                drawSpriteClipped(10, x - 4, y - 2, 9, 9, 24 + 9 * i1, 18, true);
            }
        } else if ((frameCounter & 32) == 0) {
            drawSpriteClipped(10, x - 6, iconBase - 18, 12, 18, 0, 0, true);
        } else {
            drawSpriteClipped(10, x - 4, y + 2 - 2, 9, 9, 24 + 9 * i1, 18, true);
        }

        // Group 5 uses black text, and every other group uses white.
        drawText(clipText(getText(currentTile.nameId), mX - 8), bannerOffset + 8, y + 2, 20, false,
                currentTile.group != 5 ? 16777215 : 0);
    }

    /**
     * Shows the current slot's product name, a sales trend cut comparing sales with previousSales,
     * and an optional stock gauge. All of it is drawn only when the tile has slots and the slot
     * holds a type.
     */
    private void drawItemInfo() {
        final int x = bannerOffset + 132 - 19;
        final int mX = x - 8;
        final int y = 176 - (lineHeight + 2 + 8 + lineHeight + 8);

        if (currentTile.hasSlots && currentSlot.getType() != -1) {
            drawFrame(bannerOffset + 8, y, 116, lineHeight + 2, GameData.groups[currentTile.group][0]);
            drawText(clipText(getText(47 + currentSlot.getType()), mX - 2 - (10 + bannerOffset)), 10 + bannerOffset,
                    y + 2, 20, false, currentTile.group != 5 ? 16777215 : 0);

            if (currentSlot.isOpen()) {
                final int trend;
                if (currentSlot.sales - currentSlot.previousSales > 0) {
                    trend = 0;
                } else if (currentSlot.sales - currentSlot.previousSales < 0) {
                    trend = 1;
                } else {
                    trend = 2;
                }
                drawSpriteClipped(10, x, y + (lineHeight + 2) / 2 - 4, 9, 9, 24 + 9 * trend, 18, true);
            }
            // The gauge needs bit 0 of optionFlags, an open slot and showStock. A flashing slot
            // shows a different cut for 32 frames out of 64 and returns early.
            if ((optionFlags & 1) > 0 && currentSlot.isOpen() && showStock) {
                final int y2 = y + (lineHeight + 2) / 2 - 4;
                if (currentSlot.flashing && (frameCounter & 32) == 0) {
                    drawSpriteClipped(10, mX, y2, 7, 9, 107, 18, true);
                    return;
                }
                drawSpriteClipped(10, mX, y2, 6, 9, 101, 18, true);
                // An odd stockLevel adds a centre dot, raised for level 3, and a level above 1
                // adds two side dots. Level 1 gives one low dot, level 2 two dots, and level 3
                // three.
                if ((currentSlot.stockLevel & 1) > 0) {
                    drawSpriteClipped(10, mX + 2, y2 + (currentSlot.stockLevel == 3 ? 3 : 8), 4, 4, 132, 14, true);
                }
                if (currentSlot.stockLevel > 1) {
                    drawSpriteClipped(10, mX + 2 - 3, y2 + 8, 4, 4, 132, 14, true);
                    drawSpriteClipped(10, mX + 2 + 3, y2 + 8, 4, 4, 132, 14, true);
                }
            }
        }
    }

    private void drawFrame(final int x, final int y, final int width, final int height, final int color) {
        drawPanel(x, y, width, height, color, 0);
    }

    /**
     * Grows the rectangle by 8 px on every side, then insets in steps of 1, 3, 1, 1 and 1 px for
     * alternating layers. The final fill therefore covers the original rectangle plus 1 px on
     * every side. A positive headerHeight fills the body with one colour and only the top band
     * with color.
     */
    private static void drawBevelFrame(int x, int y, int width, int height, final int color, final int headerHeight) {
        x -= 8;
        width += 16;
        y -= 8;
        height += 16;

        g.setColor(12237498);
        g.fillRoundRect(x, y, width, height, 6, 6);

        x++;
        y++;
        width -= 2;
        height -= 2;
        g.setColor(16777215);
        g.fillRoundRect(x, y, width, height, 6, 6);

        x += 3;
        y += 3;
        width -= 6;
        height -= 6;
        g.setColor(0);
        g.fillRect(x, y, width, height);

        x++;
        y++;
        width -= 2;
        height -= 2;
        g.setColor(16777215);
        g.fillRect(x, y, width, height);

        x++;
        y++;
        width -= 2;
        height -= 2;
        g.setColor(0);
        g.fillRect(x, y, width, height);

        x++;
        y++;
        width -= 2;
        height -= 2;

        if (headerHeight > 0) {
            g.setColor(16777215);
            g.fillRect(x, y, width, height);
            g.setColor(color);
            g.fillRect(x, y, width, headerHeight);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private void drawPanel(final int x, final int y, final int width, final int height, final int color,
                           final int headerHeight) {
        drawBevelFrame(x, y, width, height, color, headerHeight);
    }

    /**
     * Sets the full clip first, since earlier drawing may have left a narrower one.
     */
    private static void clearScreen() {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
    }

    /**
     * Shows the selected tile's name, then stars in state 34 or the selected player's bid
     * otherwise. Below that come the group's member tiles as 19 px squares in two columns, each
     * member with an owner getting that owner's avatar.
     */
    private void drawItemDetail() {
        int last = drawTitleBar(selectedTile.group);
        final int[] items = GameData.groups[selectedTile.group];

        // draw title
        g.setColor(0);
        int i1 = last;
        drawLocalizedText(selectedTile.nameId, slideX + 66, i1, 17, false, 0);

        // draw Star
        i1 += lineHeight + 2;
        if (gameState == 34) {
            drawStars(selectedTile.level, slideX + 66, i1, true);
        } else if (selectedPlayer >= 0) {
            drawText(formatNumber(GameData.players[selectedPlayer].bid), slideX + 66, i1, 17, false, 0);
        }

        // draw Icons
        i1 += lineHeight + 2;
        setLeftLabel(getText(5));

        if (gameState == 34) {
            setRightKey(12);
        }

        for (int i3 = 0; i3 < items[3]; i3++) {
            g.setColor(items[0]);

            // Members go in two columns 23 px apart: member 3 lands at x slideX + 66 and one row
            // (23 px) down.
            int x = slideX + 43 + 23 * (i3 & 1);
            int y = i1 + 23 * (i3 / 2);
            g.fillRect(x, y, 19, 19);

            if (GameData.tiles[items[4 + i3]].owner != -1) {
                drawSpriteClipped(10, x, y, 19, 18,
                        12 + 19 * GameData.players[GameData.tiles[items[4 + i3]].owner].avatar, 0, true);
            }
        }

        // Skips two 23 px icon rows before the closing line.
        i1 += 46;
        g.setColor(0);

        if (gameState == 34) {
            drawText(clipText(getText(131) + " " + formatNumber(topBid), contentWidth - 18), slideX + 66, i1, 17,
                    false, 0);
            return;
        }
        // A zero in column 2 of the group row adds text 139.
        if (GameData.groups[selectedTile.group][2] == 0) {
            drawLocalizedText(139, slideX + 66, i1, 17, false, 0);
        }
    }

    /**
     * Draws one 2-line row per active player, with avatar and bid status, then the top bid. When
     * not all players fit, the rows start at highlightedPlayer and wrap modulo 3.
     */
    private void drawAuction() {
        int last = drawTitleBar(selectedTile.group);

        g.setColor(0);

        if (highlightedPlayer == 0) {
            setLeftKey(135);
            setRightKey(164);
        }

        int avaHeight = 20;
        // Rows are at least 20 px, or two text lines plus 2 when that is more.
        if (20 < lineHeight * 2 + 2) {
            avaHeight = lineHeight * 2 + 2;
        }

        int count;
        // Drops players until the rows fit in listHeight. For example, with 4 players, 22 px rows
        // and lineHeight 10: 88 + 13 > 98, so count becomes 3.
        for (count = playerCount(); count * avaHeight + 3 + lineHeight > listHeight; count--) {
        }

        for (int offset = 0; offset < count; offset++) {
            int i1;
            if (count == playerCount()) {
                i1 = offset;
            } else {
                i1 = (highlightedPlayer + offset) % 3;
            }

            final var player = GameData.players[i1];
            // Inactive players are skipped without using vertical space.
            if (player.active != 0) {
                if (i1 == highlightedPlayer) {
                    g.setColor(12434877);
                    drawSelection(last);
                    drawSelection(last + lineHeight);
                }

                g.setColor(0);
                drawSpriteClipped(10, slideX + contentLeft, last, 19, 18, 12 + 19 * player.avatar, 0, true);

                String s0 = "";
                String s1 = "";
                if (i1 != 0) {
                    if (i1 == highlightedPlayer) {
                        s0 = getText(138);
                    } else if (player.bid == -1) {
                        s0 = getText(137);
                    } else if (player.bid > 0) {
                        s0 = getText(134);
                        s1 = formatNumber(player.bid >= 0 ? player.bid : 0);
                    }
                } else if (i1 == highlightedPlayer) {
                    // While player 0 is bidding, bit 6 switches every 64 frames between the next
                    // raise amount (rounded top bid plus the minimum raise) and player 0's cash.
                    if ((frameCounter & 64) > 0) {
                        s0 = getText(135) + " "
                                + formatNumber(MathUtil.roundToTens(topBid) + MathUtil.minRaise(topBid));
                        s1 = getText(136);
                    } else {
                        s0 = getText(250);
                        s1 = formatNumber(GameData.players[0].cash);
                    }
                } else if (player.bid > 0) {
                    s0 = getText(134);
                    s1 = formatNumber(MathUtil.roundToTens(player.bid >= 0 ? player.bid : 0));
                } else {
                    s0 = getText(137);
                }

                final int textX = slideX + contentLeft + 19 + 2;
                drawText(clipText(s0, slideX + contentRight - textX), textX, last + 2, 20, false, 0);
                drawText(clipText(s1, slideX + contentRight - textX), textX, last + 2 + lineHeight, 20, false, 0);
                last += avaHeight;
            }
        }

        drawText(clipText(getText(165) + " " + formatNumber(topBid), contentWidth), slideX + 66, last,
                17, false, 0);
    }

    /**
     * Draws rank + 1 stars 13 px apart. With center set, x moves left by 12 × stars / 2: rank 2
     * gives 3 stars starting 18 px left.
     */
    private void drawStars(int rank, int x, final int y, final boolean center) {
        final int stars = rank + 1;

        if (center) {
            x -= 12 * stars / 2;
        }

        for (int i1 = 0; i1 < stars; i1++) {
            drawSpriteClipped(10, x, y, 12, 12, 0, 18, true);

            x += 13;
        }
    }

    /**
     * Week report with two modes. With an objective set, it shows the objective's wrapped text and
     * status. Otherwise it shows one row per player for the stat chosen by reportCategory, with a
     * category selector at the bottom.
     */
    private void drawReport() {
        int last = drawTitleBar(-1);

        // A header tall enough for two rows shows title and week stacked. Otherwise the two
        // alternate every 64 frames.
        if (titleHeight > (lineHeight + 2) * 2) {
            drawLocalizedText(147, slideX + 66, panelTop + titleHeight / 2 - 1, 33, false, 16776960);
            drawText(getText(129) + " " + weekNumber, slideX + 66, panelTop + titleHeight / 2 + 1, 17, false,
                    16776960);
        } else if ((frameCounter & 64) <= 0) {
            drawLocalizedText(147, slideX + 66, panelTop + titleHeight / 2 - lineHeight / 2, 17, false, 16776960);
        } else {
            drawText(getText(129) + " " + weekNumber, slideX + 66, panelTop + titleHeight / 2 - lineHeight / 2, 17,
                    false, 16776960);
        }

        setLeftLabel(getText(5));
        if (objectiveIndex == -1) {
            setRightLabel(getText(13));
        }

        // draw report list
        g.setColor(0);
        int i1 = last;
        if (objectiveIndex != -1) {
            // prepareMessage's result is read from lines[0] right after and joined into the
            // wrapped text with '^' separators.
            prepareMessage(getText(210), messageArgs, 0, 0, 0);
            wrapText(getText(188 + objectiveIndex * 2 + 1) + "^" + lines[0] + "^" + buildStatusText(), contentWidth);
            for (int i2 = 0; i2 < lineCount; i2++) {
                drawText(lines[i2], slideX + 66, i1, 17, false, 0);
                i1 += lineHeight;
            }
            return;
        }

        i1 += 4;

        // Inactive players leave a blank 20 px row, since i1 advances anyway. Player 0's row is
        // highlighted.
        for (int i2 = 0; i2 < 1 + rivalCount; i2++) {
            final var player = GameData.players[playerOrder[i2]];
            if (player.active != 0) {
                if (playerOrder[i2] == 0) {
                    drawSelection(i1);
                }
                drawSpriteClipped(10, slideX + contentLeft, i1 + lineHeight / 2 - 9, 19, 18, 12 + 19 * player.avatar,
                        0, true);

                int i4;
                int i3;

                switch (reportCategory) {
                    case 0:
                        i4 = player.cash;
                        i3 = player.previousCash;
                        break;
                    case 1:
                        i4 = player.sales;
                        i3 = player.previousSales;
                        break;
                    case 2:
                        i4 = player.profit;
                        i3 = player.previousProfit;
                        break;
                    case 3:
                        i4 = player.customers;
                        i3 = player.previousCustomers;
                        break;
                    case 4:
                        i4 = player.rating;
                        i3 = player.previousRating;
                        break;
                    default:
                        i4 = 0;
                        i3 = 0;
                        break;
                }

                final int pStatus;
                final int pColor;
                if (i4 > i3) {
                    pStatus = 0;
                    pColor = 315392;
                } else if (i4 < i3) {
                    pStatus = 1;
                    pColor = 14877184;
                } else {
                    pStatus = 2;
                    pColor = 216831;
                }

                final int j1 = slideX + contentLeft + 19 + 2;
                final int j3 = j1 + charWidth * 10;
                final int j4 = j3 + 9 + 2;

                // Chooses how many of value, trend cut and delta fit. With slideX 0, contentLeft
                // 12 and charWidth 6: j1 33, j3 93, j4 104; since 134 is not below 120 but 104 is,
                // the cut and the delta alternate every 10 frames.
                if (j4 + charWidth * 5 < contentRight) {
                    drawText(formatNumber(i4), j1, i1 + 2, 20, false, 0);
                    drawSpriteClipped(10, j3, i1 + 2 - 2, 9, 9, 24 + 9 * pStatus, 18, true);
                    drawText(BaseCanvas.formatDelta(i4, i3), j4, i1 + 2, 20, false, pColor);
                } else if (j4 < contentRight) {
                    drawText(formatNumber(i4), j1, i1 + 2, 20, false, 0);
                    switch (frameCounter / 10 % 2) {
                        case 0:
                            drawSpriteClipped(10, j3, i1 + 2 - 2, 9, 9, 24 + 9 * pStatus, 18, true);
                            break;
                        case 1:
                            drawText(BaseCanvas.formatDelta(i4, i3), j3, i1 + 2, 20, false, pColor);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (frameCounter / 10 % 3) {
                        case 0:
                            drawText(formatNumber(i4), j1, i1 + 2, 20, false, 0);
                            break;
                        case 1:
                            drawSpriteClipped(10, j1, i1 + 2 - 2, 9, 9, 24 + 9 * pStatus, 18, true);
                            break;
                        case 2:
                            drawText(BaseCanvas.formatDelta(i4, i3), j1, i1 + 2, 20, false, pColor);
                            break;
                        default:
                            break;
                    }
                }
            }
            i1 += 20;
        }

        // The last row selects the report category, with markers at both edges.
        drawSelection(i1);
        drawSpriteClipped(10, slideX + contentLeft, i1 + 2 - 1, 5, 9, 136, 18, true);
        drawSpriteClipped(10, slideX + contentRight - 5, i1 + 2 - 1, 5, 9, 141, 18, true);
        drawText(clipText(getText(142 + reportCategory), contentWidth - 14), slideX + 66, i1 + 2, 17, false, 0);
    }

    /**
     * Row 0 picks the stat, row 1 its target and row 2 the second value. Row 2's label is drawn
     * one row above its value, which is why a gap is added before it.
     */
    private void drawGoalSetup() {
        int last = drawTitleBar(-1);

        setLeftLabel(getText(4));
        setRightLabel(getText(7));

        // draw goal rows
        g.setColor(0);
        int i1 = last + 4;

        for (int i2 = 0; i2 < 4; i2++) {
            if (i2 == 2) {
                i1 += lineHeight + 2;
            }
            if (i2 == statRow) {
                drawSelection(i1);
                // Markers show only where a change is possible: option 0 to 2, target 5000 to
                // 1000000, and statValues[3] 5 to 50.
                if ((statRow == 0 && statOption > 0)
                        || (statRow == 1 && statValues[statOption] > 5000)
                        || (statRow == 2 && statValues[3] > 5)) {
                    drawSpriteClipped(10, slideX + contentLeft, i1 + 2 - 1, 5, 9, 136, 18, true);
                }
                if ((statRow == 0 && statOption < 2)
                        || (statRow == 1 && statValues[statOption] < 1000000)
                        || (statRow == 2 && statValues[3] < 50)) {
                    drawSpriteClipped(10, slideX + contentRight - 5, i1 + 2 - 1, 5, 9, 141, 18, true);
                }
            }

            if (i2 == 0) {
                drawText(clipText(getText(statLabelIds[statOption]), contentWidth - 14), slideX + 66, i1 + 2, 17,
                        false, 0);
            }

            if (i2 == 1) {
                drawText(String.valueOf(statValues[statOption]), slideX + 66, i1 + 2, 17, false, 0);
            }

            if (i2 == 2) {
                drawText(clipText(getText(statLabelIds[3]), contentWidth), slideX + 66, i1 + 2 - (lineHeight + 2), 17,
                        false, 0);
                drawText(String.valueOf(statValues[3]), slideX + 66, i1 + 2, 17, false, 0);
            }

            i1 += lineHeight + 2;
        }
    }

    /**
     * Builds one string from the avatar text, the goal texts, the target and the current status,
     * wraps it to contentWidth, and draws the lines under the title.
     */
    private void drawGoal() {
        int last = drawTitleBar(-1);
        final int data[];
        if (gameState == 44) {
            data = goalData[1];
        } else {
            data = goalData[0];
        }

        setLeftLabel(getText(5));

        String tempStr = getText(56 + GameData.players[0].avatar) + "^" + getText(data[2]);
        // In gameMode 3 without an objective, the avatar text is left out.
        if (gameMode == 3 && objectiveIndex == -1) {
            tempStr = getText(data[2]);
        }
        tempStr = tempStr + "^" + getText(140);

        String goal;
        if (objectiveIndex != -1) {
            goal = String.valueOf(objectiveIndex + 1);
        } else {
            switch (goalType) {
                case 0:
                    goal = getText(166) + " " + formatNumber(goalTargets[0]);
                    break;
                case 1:
                    goal = getText(167) + " " + formatNumber(goalTargets[0]);
                    break;
                case 2:
                    goal = getText(204) + " " + formatNumber(goalTargets[0]);
                    break;
                default:
                    // Fixed text for an unknown goalType.
                    goal = "Make sales of 5000";
                    break;
            }
        }
        tempStr = tempStr + " " + goal + "^" + getText(147) + ":" + "^";

        String status;
        if (objectiveIndex != -1) {
            status = buildStatusText();
        } else {
            switch (goalType) {
                case 0:
                    status = getText(168) + " " + formatNumber(GameData.players[0].sales);
                    break;
                case 1:
                    if (gameState == 44) {
                        // State 44 shows how far sales are past the target, using text 169; other
                        // states show the remaining distance with text 170.
                        status = getText(169) + " " + formatNumber(Math.abs(GameData.players[0].sales - goalTargets[1]));
                        break;
                    }
                    status = getText(170) + " " + formatNumber(Math.abs(goalTargets[1] - GameData.players[0].sales));
                    break;
                case 2:
                    status = getText(127) + " " + formatNumber(BaseCanvas.netWorth(0));
                    break;
                default:
                    status = "sales of 3000";
                    break;
            }
        }

        wrapText(tempStr + status, contentWidth);
        for (int i2 = 0; i2 < lineCount; i2++) {
            drawText(lines[i2], slideX + 66, last, 17, false, 0);
            last += lineHeight;
        }
    }

    /**
     * objectiveProgress[1] chooses text 216 when positive and 217 otherwise, followed by its
     * absolute percent. Objectives 2, 5 and 6 show cash, and an unknown objective gives an empty
     * string.
     */
    private String buildStatusText() {
        String s = "";
        switch (objectiveIndex) {
            case 0:
                s = (3 - objectiveProgress[0]) + " " + getText(211);
                break;

            case 1:
                s = getText(214) + " " + (objectiveProgress[1] > 0 ? getText(216) : getText(217)) + " "
                        + Math.abs(objectiveProgress[1]) + "%";
                break;

            case 2:
            case 5:
            case 6:
                s = getText(215) + " " + formatNumber(GameData.players[0].cash);
                break;

            case 3:
                s = getText(168) + " " + (objectiveProgress[1] > 0 ? getText(216) : getText(217)) + " "
                        + Math.abs(objectiveProgress[1]) + "%";
                break;

            case 4:
                s = getText(214) + " " + (objectiveProgress[1] > 0 ? getText(216) : getText(217)) + " "
                        + Math.abs(objectiveProgress[1]) + "%";
                break;

            default:
                break;
        }
        return s;
    }

    private void drawMenu() {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);

        drawList();

        // Replaces drawList's left label with the hint for the highlighted absolute item.
        setLeftLabel(menuHints[menuActions[Menu.selectedIndex + Menu.scrollOffset]][1]);
    }

    /**
     * Each walker position is cell × 164 plus offset + 15, shifted by -230 and scaled by 0.55,
     * then drawn at (ix - iy, (ix + iy + 24) / 2). For example, cell 1 with offset 0 gives -51,
     * then -28.
     */
    private void drawWalkers() {
        for (int i = 0; i < 4; i++) {
            short[] walker = walkers[i];
            int ix = 164 * walker[0] + walker[2] + 15;
            int iy = 164 * walker[1] + walker[3] + 15;

            ix -= 230;
            iy -= 230;

            ix = ix * 550 / 1000;
            iy = iy * 550 / 1000;

            int depth = iy + ix + 24;
            queueSpriteByBase(8, ix - iy + 67 - 19, depth / 2 + 67 - 19, 32, 20, 32 * walkerFrames[0][walker[4]],
                    20 * walker[7]);
        }
    }

    private void queueSpriteByBase(final int spriteId, final int x, final int y, final int w, final int h,
                                   final int sx, final int sy) {
        // Depth is the sprite's bottom edge, so sprites lower on screen are drawn later and cover
        // higher ones.
        queueSprite(spriteId, x, y, w, h, sx, sy, y + h);
    }

    private void queueSprite(final int spriteId, final int x, final int y, final int w, final int h, final int sx,
                             final int sy, final int depth) {
        // Sprites wholly off the 132×176 area are never queued. Once 199 entries are filled,
        // further sprites are dropped silently.
        if (x > 132) {
            return;
        }
        if (y > 176) {
            return;
        }
        if (x + w < 0) {
            return;
        }
        if (y + h < 0) {
            return;
        }
        if (queueSize < 199) {
            short[] entry = drawQueue[queueSize++];
            entry[0] = (short) spriteId;
            entry[1] = (short) x;
            entry[2] = (short) y;
            entry[3] = (short) w;
            entry[4] = (short) h;
            entry[5] = (short) sx;
            entry[6] = (short) sy;
            entry[7] = (short) depth;
        }
    }

    // Draws queued sprites back to front by depth; ids from 4096 up are drawn mirrored
    private void flushDrawQueue() {
        // Repeatedly picks the unused entry with the smallest depth; ties go to the earliest
        // queued entry, so sprites of one pile keep their queueing order. Each drawn entry is
        // marked -1.
        int next = 0;
        if (queueSize > maxQueueSize) {
            maxQueueSize = queueSize;
        }
        for (int i2 = 0; i2 < queueSize; i2++) {
            // Only depths below 1000 can be picked. When no such entry remains, next points at an
            // entry already marked -1, which is skipped.
            short lowest = 1000;
            for (int i3 = 0; i3 < queueSize; i3++) {
                short[] entry = drawQueue[i3];
                if (entry[0] != -1 && entry[7] < lowest) {
                    lowest = entry[7];
                    next = i3;
                }
            }
            short[] entry = drawQueue[next];
            if (entry[0] != -1) {
                try {
                    g.setClip(0, 0, 132, 176);
                    if (entry[0] >= 4096) {
                        if (images[entry[0] - 4096] != null && entry[1] < 132) {
                            g.drawRegion(images[entry[0] - 4096], entry[5], entry[6], entry[3], entry[4],
                                    Sprite.TRANS_MIRROR, entry[1], entry[2], 20);
                        }
                    } else if (images[entry[0]] != null && entry[1] < 132) {
                        g.drawRegion(images[entry[0]], entry[5], entry[6], entry[3], entry[4], Sprite.TRANS_NONE,
                                entry[1], entry[2], 20);
                    }
                } catch (Exception ignored) {
                }
                entry[0] = -1;
            }
        }
        g.setClip(0, 0, 132, 176);
        queueSize = 0;
    }

    // Text wider than maxWidth scrolls through a window of visible characters
    private String clipText(String s, int maxWidth) {
        int tick = scrollTicker / 4;
        if (whiteFont.stringWidth(s) <= maxWidth) {
            return s;
        }
        int visibleChars = maxWidth / charWidth;
        int start;
        int end;
        // Text that is too wide but has no more characters than visibleChars is returned whole.
        if (s.length() <= visibleChars) {
            start = 0;
            end = s.length();
        } else {
            start = tick % (s.length() - visibleChars + 4 + 4);
            start -= 4;
            if (start < 0) {
                start = 0;
            }
            if ((end = start + visibleChars) > s.length()) {
                start = (end = s.length()) - visibleChars;
            }
        }
        return s.substring(start, end);
    }

    /**
     * Rows that fit in listHeight after 14 px for the scroll marks: (98 - 14) / 20 = 4.
     */
    private void setVisibleRows(int rowHeight) {
        visibleRows = (listHeight - 14) / rowHeight;
    }

    /**
     * Fills one line-high band across the content width, then leaves the colour at 0 for the text
     * that follows.
     */
    private void drawSelection(int y) {
        g.setColor(12434877);
        g.fillRect(slideX + 66 - contentWidth / 2, y, contentWidth, lineHeight);
        g.setColor(0);
    }

    /**
     * Six lines widening by 1 px on each side, from 2 px to 12 px. Direction 0 starts narrow at y
     * and points up; any other direction starts narrow at y + 6 and points down.
     */
    private void drawArrow(int y, int direction) {
        int left = slideX + 66;
        int right = slideX + 66 + 1;
        g.setColor(0);
        if (direction == 0) {
            for (int i5 = 0; i5 < 6; i5++) {
                g.drawLine(left, y, right, y);
                left--;
                right++;
                y++;
            }
        } else {
            y += 6;
            for (int i5 = 0; i5 < 6; i5++) {
                g.drawLine(left, y, right, y);
                left--;
                right++;
                y--;
            }
        }
    }

    /**
     * Applies a percent change to the product's base price. Whole values of 10 or more drop the
     * fraction: change -10 on base 8 gives 720, so "7.20". Base 1 with change 5 gives "1.05", and
     * a zero remainder gives ".00".
     */
    private static String convertPrice(int change, int product) {
        int scaled = (100 + change) * GameData.products[product].basePrice;
        int whole = scaled / 100;
        int cents = scaled % 100;
        if (whole >= 10) {
            return String.valueOf(whole);
        }
        if (cents >= 10) {
            return whole + "." + cents;
        }
        if (cents > 0) {
            return whole + ".0" + cents;
        }
        return whole + ".00";
    }
}
