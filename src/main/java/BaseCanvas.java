/*
 * Runs a city business game: a thread calls update about fifteen times a second, then repaints and
 * waits for the paint to finish. Key presses go to keyPressed, which offers each key first to the
 * popup, then to an open prompt, and only then to the current screen in gameState. While play
 * runs, tick counts frames into days; sellDay books each day's trade and weekEnd closes each
 * seventh day by rolling figures, letting rivals act and calling checkGoal. paint, update and
 * keyPressed all hold the canvas lock, so drawing never sees half a change. Board, player and
 * group figures live in GameData statics, and list state lives in Menu statics.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

// The game's state, keys and rules; GameScreen draws them
abstract class BaseCanvas extends Canvas implements Renderable, Runnable {
    /**
     * Raw key codes that keyPressed compares keys against; KEY_POUND and KEY_STAR come from Canvas
     * itself.
     */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_FIRE = -5;
    static final int KEY_LEFT_SOFT = -6;
    static final int KEY_RIGHT_SOFT = -7;

    /**
     * Used here only by screen 74, to quit.
     */
    MonoTyc2007 midlet;
    /**
     * The loop thread reads this on each pass; it is volatile so that a write from another thread
     * is seen.
     */
    volatile boolean running;
    Font font;
    BitmapFont blackFont;
    BitmapFont whiteFont;
    BitmapFont yellowFont;
    /**
     * Slot 0 is loaded in initialize, and slots 1 to 11 are loaded one per frame on the loading
     * screen 4.
     */
    final Image[] images = new Image[12];
    Image splashImage;
    Image logo;
    private String[] texts;
    /**
     * Output of wrapText and prepareMessage, up to 64 lines, with lineCount entries in use.
     * Prompts, popups and answer screens share it, so each new wrap replaces the text before it.
     */
    String[] lines = new String[64];
    int lineCount;

    // Layout, set while drawing
    int screenCenterX;
    int screenWidth;
    int screenHeight;
    int contentLeft;
    int contentRight;
    /**
     * Wrap width for prompts and answer screens.
     */
    int contentWidth = 108;
    int progressWidth;
    int gridLeft;
    int popupHeight;
    int popupTop;
    int popupRows;
    int panelWidth;
    int panelHeight;
    int panelTop;
    int titleHeight;
    int listHeight;
    /**
     * Rows a list shows at once; list moves and scroll clamps in keyPressed use it.
     */
    int visibleRows = 1;

    /**
     * The current screen; setState changes it and update and keyPressed switch on it.
     */
    int gameState;
    int frameCounter;
    int scrollTicker;
    int slideX;
    int softKeyOffset;
    int bannerOffset;
    /**
     * Set to 30 by the # key and counted down by one each update.
     */
    int overlayTimer;
    // 1 stock icons, 2 sound
    int optionFlags = 1;
    boolean helpVisible;
    boolean shiftedView;
    int titleOffset;
    int loadProgress;

    /**
     * 0 none, 1 message closed by accept, 2 message closed by the right soft key, 3 yes/no
     * question, 4 choice list; keyPressed handles each mode.
     */
    int promptMode;
    int promptCount;
    int promptOffset;
    String promptTitle;
    String promptLeftText;
    String promptRightText;
    boolean promptCancelable;
    /**
     * The popup's phases in update: 1 slides in, 2 shrinks its inset, 3 pauses, 4 waits for keys,
     * 5 slides out, 0 is closed.
     */
    int popupMode;
    int popupSlide;
    int popupInset;
    int popupIndex;
    int popupScroll;
    int[][] popupData;

    // The board
    final int[][] tileGrid = {{0, 1, 22, 2, 3, 4}, {26, 5, 6, 7, 27, 8}, {9, 10, 23, 11, 12, 13},
            {14, 28, 15, 16, 24, 17}, {18, 19, 29, 20, 21, 25}};
    int cursorCol;
    int cursorRow;
    final short[] cursorBounce = {0, 1, 2, 1};
    Layout currentTile = GameData.tiles[0];
    Piece currentSlot = currentTile.slots[0];
    int slotIndex;
    boolean showStock;
    Layout selectedTile = currentTile;
    int selectedPlayer;
    // Walkers: block x, block y, x, y, frame, step x, step y, sprite row
    final short[][] walkers = new short[4][8];
    final short[][] walkerFrames = {{0, 1, 2, 1}};
    // Car sprite by corner to corner, and its frames
    final int[][] carSprites = {{0, 0, 0, 1}, {2, 0, 1, 0}, {0, 3, 0, 2}, {3, 0, 0, 0}};
    final int[] carFrames = {0, 1, 2, 3, 4, 3, 2, 1};

    int gameMode;
    int rivalCount;
    int weekNumber;
    int historyIndex;
    int selectedRow;
    /**
     * Counts up to 25 while the demand screen 18 is shown.
     */
    int fillProgress;
    /**
     * While true, weekEnd charges no MAINTENANCE on your squares and sellDay gives your squares no
     * level bonus. newGame sets it, and row 0 of the upgrades screen toggles it.
     */
    boolean maintenanceOff;
    int topBid;
    /**
     * Whose turn it is in an auction: 0 is you, and nextBidder sets it to -1 when the auction
     * ends.
     */
    int highlightedPlayer;
    /**
     * Players ranked by the report's category; showReport reorders it.
     */
    int[] playerOrder = {0, 1, 2};
    int reportCategory;
    /**
     * -1 for a custom goal; otherwise the scenario, which indexes SCENARIO_WEEKS and
     * SCENARIO_TARGETS.
     */
    int objectiveIndex = -1;
    /**
     * [0] squares you own, [1] percent change from startValue; both are set by checkGoal.
     */
    final int[] objectiveProgress = new int[2];
    /**
     * Week number and week limit as checkGoal leaves them.
     */
    final int[] messageArgs = new int[2];
    int statRow;
    int statOption;
    /**
     * Custom goal figures: [0] to [2] are the targets for the three goal types, [3] is the week
     * limit; screen 41 edits them.
     */
    final int[] statValues = {5000, 5000, 5000, 10};
    final int[] statLabelIds = {166, 167, 204, 83};
    /**
     * 0 compares your sales with the target, 1 compares them with the best rival's sales plus the
     * target, 2 compares your net worth.
     */
    int goalType;
    /**
     * [0] the chosen target; [1] the best rival's sales plus [0], refreshed by each checkGoal.
     */
    final int[] goalTargets = new int[2];

    /**
     * Week limits by scenario, in the same order as SCENARIO_TARGETS.
     */
    static final int[] SCENARIO_WEEKS = {10, 8, 12, 10, 15, 20, 30};
    int weekLimit;
    int day;
    // The figure a scenario's change is measured from
    int startValue;
    /**
     * Where Continue on screen 26 leads: 31 goes to the tycoon list, any other value goes back to
     * play.
     */
    int answerNext;
    int mapCol;
    /**
     * What the open prompt's answer does in promptChoice: 0 pick a build, 1 manage your business,
     * 2 confirm a build.
     */
    int promptAction;
    /**
     * Ticks per day; at the loop's 66 ms pace a day lasts about 3 s and a week about 21 s.
     */
    static final int DAY_FRAMES = 45;
    /**
     * Charged each week for each plotted square you own, unless maintenanceOff.
     */
    static final int MAINTENANCE = 50;
    /**
     * Compared in checkGoal with the progress entry of the same scenario index: a square count, a
     * percent change or cash.
     */
    static final int[] SCENARIO_TARGETS = {3, 20, 20000, 50, 40, 50000, 100000};
    final Random random = new Random();
    boolean goalMet;
    boolean gameOver;
    /**
     * Where accept on the goal screen leads: 37 after the report's verdict, 15 back to play, -37
     * back to the report.
     */
    int goalBack;
    Layout eventTile;
    /**
     * The highest bidder so far; -1 while nobody has bid.
     */
    int leader;
    /**
     * Indexed by upgrade row 1 to 5; entry 0 stands for the maintenance row, which costs nothing.
     */
    static final int[] UPGRADE_COSTS = {0, 200, 500, 300, 800, 400};
    int buildType;
    int ticks;
    int mapRow;

    String[][] menuHints;
    /**
     * Maps main menu rows to mainMenuAction codes; code 0 (resume) is listed only while a game is
     * running.
     */
    int[] menuActions;
    boolean gameRunning;

    /**
     * Holds the same lock as update and keyPressed, so render never draws a half-changed state.
     */
    protected void paint(final Graphics g) {
        synchronized (this) {
            render(g);
        }
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Each frame is budgeted 66 ms: if update and painting take 20 ms the thread sleeps 46 ms, and
     * if they take 80 ms it still sleeps 10. serviceRepaints makes the paint finish before the
     * time is measured.
     */
    public void run() {
        while (running) {
            final long started = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(10, 66 - (System.currentTimeMillis() - started)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                running = false;
            }
        }
    }

    /**
     * Has to run before anything calls getText, as texts is null until then. Ends on the splash
     * screen 69.
     */
    void initialize() {
        texts = split(readResource("/text.txt"));
        images[0] = loadImage("/i0.png");
        logo = loadImage("/logo.png");
        // title 0 news / 1 warning, text, effect 0 demand up / 1 down / 2 gift / 3 fine, kind 3 names a district
        popupData = new int[][]{{0, 119, 0, 3}, {1, 120, 1, 3}, {0, 121, 2, 0}, {1, 122, 3, 0}};
        menuHints = new String[][]{{getText(5), getText(72)}, {getText(64), getText(73)}, {getText(65), getText(6)},
                {getText(66), getText(74)}, {getText(67), getText(74)}, {getText(68), getText(14)}};
        setState(69);
    }

    /**
     * Reads the whole resource in 1 KB chunks and decodes it as UTF-8. Any failure, a missing
     * resource included, yields an empty string.
     */
    private static String readResource(final String name) {
        try {
            final InputStream in = BaseCanvas.class.getResourceAsStream(name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits at each '\n'; the piece after the last newline is always added, so "a\nb\n" gives
     * "a", "b" and "".
     */
    private static String[] split(final String text) {
        final Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Returns null on any failure, so an image slot can stay empty.
     */
    private static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ids past the end of the text table give an empty string.
     */
    String getText(final int id) {
        return id < texts.length ? texts[id] : "";
    }

    // Breaks text into lines no wider than width, at spaces and at ^
    void wrapText(final String text, final int width) {
        lineCount = 0;
        int start = 0;
        // The start <= length test lets a text ending in '^' add a final empty line; the loop also
        // stops once all 64 lines are filled.
        while (start <= text.length() && lineCount < lines.length) {
            int end = text.indexOf('^', start);
            if (end < 0) {
                end = text.length();
            }
            int cut = end;
            // While the piece is too wide, cut moves back to the last space after start, or else
            // by one character.
            while (whiteFont.stringWidth(text.substring(start, cut)) > width) {
                final int space = text.lastIndexOf(' ', cut - 1);
                cut = space > start ? space : cut - 1;
            }
            lines[lineCount++] = text.substring(start, cut);
            // When the whole piece fit, the next line starts after the '^'; when it was cut, after
            // the space it was cut at. With "Buy a shop" and room for "Buy a", the cut is at 5 and
            // the next line starts at 6.
            start = cut == end ? end + 1 : cut + (text.charAt(cut) == ' ' ? 1 : 0);
        }
    }

    // Puts args into the text's %0, %1...; the result is wrapped into lines, or left whole in lines[line]
    void prepareMessage(String text, final int[] args, final int line, final int first, final int width) {
        for (int i = 0; i < 10; i++) {
            final int at = text.indexOf("%" + i);
            if (at >= 0) {
                text = text.substring(0, at) + args[first + i] + text.substring(at + 2);
            }
        }
        // A positive width wraps from lines[0]; otherwise the text goes whole into lines[line],
        // and lineCount covers every line up to it.
        if (width > 0) {
            wrapText(text, width);
        } else {
            lines[line] = text;
            lineCount = line + 1;
        }
    }

    /**
     * Commas go in every three digits from the right of the absolute value, with the sign added
     * last: -1234567 gives "-1,234,567".
     */
    String formatNumber(final int value) {
        String digits = String.valueOf(Math.abs(value));
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits = digits.substring(0, i) + "," + digits.substring(i);
        }
        return value < 0 ? "-" + digits : digits;
    }

    String formatCurrency(final String price) {
        return "$" + price;
    }

    /**
     * -1, meaning nobody, has its own text (77); any other player is named by their avatar's text.
     */
    String playerName(final int player) {
        return player == -1 ? getText(77) : getText(56 + GameData.players[player].avatar);
    }

    // The signed change in percent
    static String formatDelta(final int now, final int before) {
        final int change = percentChange(now, before);
        return (change > 0 ? "+" : "") + change + "%";
    }

    /**
     * A zero base gives 100, -100 or 0 by the sign of now. Otherwise the difference is divided by
     * the size of the base in long arithmetic, truncating toward zero: now 150 and before 200 give
     * -25, and now 50 and before -100 give 150.
     */
    static int percentChange(final int now, final int before) {
        return before == 0 ? (now > 0 ? 100 : now < 0 ? -100 : 0)
                : (int) ((long) (now - before) * 100 / Math.abs(before));
    }

    boolean isCursorAt(final int col, final int row) {
        return col == cursorCol && row == cursorRow;
    }

    int playerCount() {
        return 1 + rivalCount;
    }

    // Net worth: cash plus the value of the squares and businesses the player owns
    static int netWorth(final int player) {
        int worth = GameData.players[player].cash;
        for (int t = 0; t < 30; t++) {
            final Layout tile = GameData.tiles[t];
            if (tile.owner == player) {
                worth += tileValue(tile);
            }
            for (int s = 0; s < 4; s++) {
                final Piece piece = tile.slots[s];
                if (piece.type != -1 && piece.owner == player) {
                    worth += buildCost(piece.type) * piece.count;
                }
            }
        }
        return worth;
    }

    /**
     * A product with base price 3 costs 500 + 300 = 800.
     */
    static int buildCost(final int type) {
        return 500 + GameData.products[type].basePrice * 100;
    }

    // Back to the district view of the tile under the map cursor
    void play() {
        currentTile = GameData.tiles[tileGrid[cursorRow][cursorCol]];
        selectSlot();
        setState(15);
    }

    // The chosen plot; the stock icon shows on your own businesses
    void selectSlot() {
        currentSlot = currentTile.slots[slotIndex];
        showStock = currentSlot.type != -1 && currentSlot.owner == 0;
    }

    // Walkers go round the square's pavement, cars from corner to corner
    void moveWalkers() {
        for (int i = 0; i < 4; i++) {
            final short[] walker = walkers[i];
            int u = 164 * walker[0] + walker[2] + walker[5];
            int v = 164 * walker[1] + walker[3] + walker[6];
            if (u < 40 || u > 400 || v < 40 || v > 400) {
                u -= walker[5];
                v -= walker[6];
                final short dx = walker[5];
                walker[5] = (short) -walker[6];
                walker[6] = dx;
            }
            walker[0] = (short) (u / 164);
            walker[2] = (short) (u % 164);
            walker[1] = (short) (v / 164);
            walker[3] = (short) (v % 164);
            // The walk frame moves on only on odd frames, cycling 0 to 3.
            walker[4] = (short) ((walker[4] + (frameCounter & 1)) & 3);
        }
        for (int i = 0; i < 10; i++) {
            final short[] car = GameData.cars[i];
            // car[4] advances by car[6] until it reaches car[5], the trip's length. The car then
            // leaves from the corner it reached, and its next corner is 2 * to - from, masked to 0
            // to 3. From 0 to 1 the next corner is 2, then 3, then 0; from 1 to 0 the next is 3,
            // so it keeps its direction.
            car[4] += car[6];
            if (car[4] >= car[5]) {
                final int from = car[2];
                car[4] = 0;
                car[2] = car[3];
                car[3] = (short) ((2 * car[3] - from + 4) & 3);
            }
        }
    }

    // Time runs: buildings go up, a day every DAY_FRAMES frames, seven a week
    void tick() {
        // sellDay runs before the day advances, so it sees days 0 to 6.
        if (++ticks % DAY_FRAMES == 0) {
            sellDay();
            if (++day == 7) {
                day = 0;
                weekEnd();
            }
        }
        for (int t = 0; t < 22; t++) {
            final Layout tile = GameData.tiles[t];
            for (int s = 0; s < 4; s++) {
                final Piece piece = tile.slots[s];
                // A plot being extended counts its pendingCount up each tick and clears it at 8
                // times its count.
                if (piece.pendingCount > 0 && ++piece.pendingCount >= 8 * piece.count) {
                    piece.pendingCount = 0;
                }
                // Every fourth tick frontCount grows; once it passes 4 times the count, the build
                // moves from stage 0 to 1 to 2 and then to 7. For a single unit that takes about
                // 20 ticks per stage. Stage 7 fails the < 3 test, so it stays.
                if (piece.type != -1 && piece.displayMode < 3 && (ticks & 3) == 0
                        && ++piece.frontCount > 4 * piece.count) {
                    piece.frontCount = 0;
                    piece.displayMode = piece.displayMode == 2 ? 7 : piece.displayMode + 1;
                    // Finished builds of yours take one off the tile's orderCount, which a build
                    // of yours raised.
                    if (piece.displayMode == 7 && piece.owner == 0) {
                        tile.orderCount--;
                    }
                }
            }
        }
    }

    // Each open, stocked business sells to its customers
    void sellDay() {
        for (int t = 0; t < 22; t++) {
            final Layout tile = GameData.tiles[t];
            for (int s = 0; s < 4; s++) {
                final Piece piece = tile.slots[s];
                if (!piece.isOpen() || piece.stockLevel == 0) {
                    continue;
                }
                // Open plots of the same product held by other owners split the customers.
                int rivals = 0;
                for (int o = 0; o < 4; o++) {
                    final Piece other = tile.slots[o];
                    if (other.type == piece.type && other.owner != piece.owner && other.isOpen()) {
                        rivals++;
                    }
                }
                final int cost = buildCost(piece.type);
                final int bonus = tile.owner == 0 && maintenanceOff ? 0 : 10 * tile.level;
                // The division order matters. With demand 60, count 1, base price 3 (cost 800), no
                // bonus, price change 0 and no rivals: 60 * 800 / 3000 = 16 customers, income 16 *
                // 3 = 48, costs 800 / 100 = 8, profit 40.
                final int customers = Math.max(0, tile.demand[piece.type] * piece.count * cost
                        / (GameData.products[piece.type].basePrice * 1000) * (100 + bonus) / 100
                        * (100 - piece.priceChange) / 100 / (1 + rivals));
                // A price change of +20 cuts customers to 80% and raises takings per customer to
                // 120%.
                final int income = customers * GameData.products[piece.type].basePrice * (100 + piece.priceChange)
                        / 100;
                // A square owned by someone else takes a tenth of the income as rent.
                final int rent = tile.owner != -1 && tile.owner != piece.owner ? income / 10 : 0;
                final int costs = piece.count * cost / 100;
                final int profit = income - rent - costs;
                // The current week's row of the four-week ring: [1] profit, [2] income, [3] costs
                // plus rent.
                final int[] week = piece.history[(weekNumber + 3) % 4];
                week[1] += profit;
                week[2] += income;
                week[3] += costs + rent;
                piece.sales += income;
                piece.profit += profit;
                final Player player = GameData.players[piece.owner];
                player.cash += profit;
                player.sales += income;
                player.profit += profit;
                player.customers += customers;
                // The square's balance collects rent, or the profit when the owner runs the plot
                // themselves.
                if (rent > 0) {
                    GameData.players[tile.owner].cash += rent;
                    GameData.players[tile.owner].profit += rent;
                    tile.balance += rent;
                } else if (tile.owner == piece.owner) {
                    tile.balance += profit;
                }
                // Stock falls only on odd days with customers: days 1, 3 and 5 empty a full stock
                // of 3 in one week, and the plot flashes once it is empty.
                if ((day & 1) == 1 && customers > 0) {
                    piece.stockLevel--;
                    piece.flashing = piece.stockLevel == 0;
                }
            }
        }
    }

    // The week closes: figures roll, rivals act, upkeep is paid, the goal is checked
    void weekEnd() {
        weekNumber++;
        for (int t = 0; t < 30; t++) {
            final Layout tile = GameData.tiles[t];
            // Squares without plots pay their balance to their owner each week.
            if (tile.owner != -1 && !tile.hasSlots) {
                GameData.players[tile.owner].cash += tile.balance;
                GameData.players[tile.owner].profit += tile.balance;
            }
            if (tile.owner == 0 && tile.hasSlots && !maintenanceOff) {
                GameData.players[0].cash -= MAINTENANCE;
            }
            for (int s = 0; s < 4; s++) {
                final Piece piece = tile.slots[s];
                // This week's figures become the previous ones, and the new history row goes into
                // the next slot of the ring. With weekNumber 5, sellDay filled slot 0; after the
                // increment to 6 the new row lands in slot 1, so only the oldest week is lost.
                piece.previousSales = piece.sales;
                piece.previousProfit = piece.profit;
                piece.sales = piece.profit = 0;
                piece.history[(weekNumber + 3) % 4] = new int[]{piece.priceChange, 0, 0, 0};
            }
        }
        for (int p = 0; p <= rivalCount; p++) {
            final Player player = GameData.players[p];
            int score = 0;
            int count = 0;
            for (int t = 0; t < 22; t++) {
                for (int s = 0; s < 4; s++) {
                    final Piece piece = GameData.tiles[t].slots[s];
                    if (piece.isOpen() && piece.owner == p) {
                        // Each open plot scores 30 minus half its price change plus 15 per stock
                        // unit, kept between 0 and 100: price 0 with stock 3 scores 75, and +40
                        // with no stock scores 10. A player with no open plots rates 50.
                        score += Math.max(0, Math.min(100, 30 - piece.priceChange / 2 + 15 * piece.stockLevel));
                        count++;
                    }
                }
            }
            player.previousRating = player.rating;
            player.rating = count == 0 ? 50 : score / count;
            // Rivals act only after their rating is set.
            if (p > 0) {
                rivalTurn(p);
            }
        }
        checkGoal();
        // Screen 46 opens the report after 15 frames.
        setState(46);
    }

    // A rival builds what is most in demand that it can afford, and may buy an unowned square at its reserve
    void rivalTurn(final int p) {
        // Tries one random plot on tiles 0 to 21. Of the products it can build while keeping 1000
        // cash, it picks the one that tile demands most; ties go to the lower index.
        final Player rival = GameData.players[p];
        final Layout tile = GameData.tiles[random.nextInt(22)];
        final Piece piece = tile.slots[random.nextInt(4)];
        int best = -1;
        for (int i = 0; i < 9; i++) {
            if (buildCost(i) <= rival.cash - 1000
                    && (best == -1 || tile.demand[i] > tile.demand[best])) {
                best = i;
            }
        }
        // Builds only on an empty plot, so most turns may add nothing.
        if (piece.type == -1 && best != -1) {
            rival.cash -= buildCost(best);
            build(piece, best, p);
        }
        final Layout square = GameData.tiles[random.nextInt(30)];
        final int reserve = GameData.groups[square.group][1];
        // Buys a random unowned square at its group's reserve on one turn in three, if at least
        // 2000 is left over. Column 2 of the group's row counts down with each purchase.
        if (square.owner == -1 && rival.cash >= reserve + 2000 && random.nextInt(3) == 0) {
            rival.cash -= reserve;
            square.owner = p;
            GameData.groups[square.group][2]--;
        }
    }

    // Sets goalMet and gameOver from the goal or scenario and the weeks gone
    void checkGoal() {
        // Sales here are this week's, since continuePlay zeroes them each week.
        final Player you = GameData.players[0];
        int best = 0;
        for (int p = 1; p <= rivalCount; p++) {
            best = Math.max(best, GameData.players[p].sales);
        }
        // goalTargets[1] is refreshed each week, for goal type 1.
        goalTargets[1] = best + goalTargets[0];
        if (objectiveIndex == -1) {
            final int[] values = {you.sales, you.sales, netWorth(0)};
            goalMet = values[goalType] >= goalTargets[goalType == 1 ? 1 : 0];
        } else {
            int owned = 0;
            for (int t = 0; t < 30; t++) {
                owned += GameData.tiles[t].owner == 0 ? 1 : 0;
            }
            objectiveProgress[0] = owned;
            // Scenario 3 measures the change in sales; the others measure the change in rating.
            final int measured = objectiveIndex == 3 ? you.sales : you.rating;
            // The baseline is taken once per game. For sales it is the first week's sales; for
            // rating it is the rating before that week, which newGame sets to 50. From 50 a rating
            // of 60 gives +20%.
            if (startValue == -1) {
                startValue = objectiveIndex == 3 ? measured : you.previousRating;
            }
            objectiveProgress[1] = percentChange(measured, startValue);
            final int[] progress = {owned, objectiveProgress[1], you.cash, objectiveProgress[1],
                    objectiveProgress[1], you.cash, you.cash};
            goalMet = progress[objectiveIndex] >= SCENARIO_TARGETS[objectiveIndex];
        }
        messageArgs[0] = weekNumber;
        messageArgs[1] = weekLimit;
        // The game ends on reaching the goal or on reaching the week limit.
        gameOver = goalMet || weekNumber >= weekLimit;
    }

    void showReport() {
        // An exchange sort on three entries, highest figure first; inactive players get the lowest
        // int and sink to the end.
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                if (reportValue(playerOrder[j]) > reportValue(playerOrder[i])) {
                    final int swap = playerOrder[i];
                    playerOrder[i] = playerOrder[j];
                    playerOrder[j] = swap;
                }
            }
        }
        Menu.title = "";
        setState(37);
    }

    int reportValue(final int p) {
        final Player player = GameData.players[p];
        final int[] values = {player.cash, player.sales, player.profit, player.customers, player.rating};
        // Category 0 cash, 1 sales, 2 profit, 3 customers, 4 rating.
        return player.active == 0 ? Integer.MIN_VALUE : values[reportCategory];
    }

    // 44 on target, 45 not; the verdict when the game is over
    void showGoal(final int back) {
        goalBack = back;
        // The win or lose title appears only when the game is over and the screen was reached from
        // the report.
        Menu.title = getText(gameOver && back == 37 ? (goalMet ? 117 : 118) : 13);
        setState(goalMet ? 44 : 45);
    }

    // After the report: the new week's figures start, and now and then an event pops up
    void continuePlay() {
        // The last week's figures become the previous ones for the report. Only tiles 0 to 21
        // clear their balance, so squares without plots keep paying the same amount every week.
        for (int p = 0; p < 3; p++) {
            final Player player = GameData.players[p];
            player.previousCash = player.cash;
            player.previousSales = player.sales;
            player.previousProfit = player.profit;
            player.previousCustomers = player.customers;
            player.sales = player.profit = player.customers = 0;
        }
        for (int t = 0; t < 22; t++) {
            GameData.tiles[t].balance = 0;
        }
        play();
        // Events come every second week and cycle through the four kinds: week 2 shows kind 1,
        // week 4 kind 2, week 6 kind 3, week 8 kind 0.
        if (weekNumber % 2 == 0) {
            popupIndex = weekNumber / 2 % 4;
            eventTile = GameData.tiles[random.nextInt(22)];
            final int[] event = popupData[popupIndex];
            String text = getText(event[1]);
            if (event[2] < 2) {
                final int type = random.nextInt(9);
                // A demand event moves one random product on a random tile by 30, up or down, kept
                // between 0 and 100.
                final int level = eventTile.demand[type] + (event[2] == 0 ? 30 : -30);
                eventTile.demand[type] = Math.max(0, Math.min(100, level));
                text = getText(47 + type) + " " + text + " " + getText(eventTile.nameId) + ".";
            } else {
                // The other events give 500 or take 300.
                GameData.players[0].cash += event[2] == 2 ? 500 : -300;
            }
            wrapText(text, 124);
            popupScroll = 0;
            // The popup starts off screen and update brings it in.
            popupSlide = 132;
            popupMode = 1;
            if ((optionFlags & 2) > 0) {
                try {
                    // Note 76 for 150 ms at volume 60; it plays only while the sound flag is set.
                    Manager.playTone(76, 150, 60);
                } catch (Exception e) {
                    // No sound on this device
                }
            }
        }
    }

    // Fire on the chosen plot: build, run your business, or read about another's
    void plotAction() {
        // An empty plot offers the nine products with prices. Your own open business offers
        // Details, Extend and Restock with their costs. Any other plot shows who runs it, its
        // count and its sales in a prompt closed by the right soft key.
        final Piece piece = currentSlot;
        if (piece.type == -1) {
            final String[] labels = new String[9];
            for (int i = 0; i < 9; i++) {
                labels[i] = getText(47 + i) + " " + formatNumber(buildCost(i));
            }
            showChoice(0, getText(99), labels);
        } else if (piece.owner == 0 && piece.isOpen()) {
            showChoice(1, getText(47 + piece.type), new String[]{getText(96),
                    getText(97) + " " + formatNumber(extendCost(piece)),
                    getText(98) + " " + formatNumber(restockCost(piece))});
        } else {
            showPrompt(2, 47 + piece.type, getText(107) + " " + playerName(piece.owner) + "^" + getText(95) + " "
                    + piece.count + "^" + getText(168) + " " + formatNumber(piece.sales));
        }
    }

    static int extendCost(final Piece piece) {
        // Extending costs half the build price, whatever the count.
        return buildCost(piece.type) / 2;
    }

    static int restockCost(final Piece piece) {
        // Refills to 3: stock 1, count 2 and a price of 800 cost 2 * 2 * 800 / 10 = 320. A full
        // stock costs 0.
        return (3 - piece.stockLevel) * piece.count * buildCost(piece.type) / 10;
    }

    /**
     * A list prompt that the right soft key can cancel.
     */
    void showChoice(final int action, final String title, final String[] labels) {
        Menu.open(title, labels);
        promptTitle = title;
        promptAction = action;
        promptCancelable = true;
        promptMode = 4;
    }

    // Pays cost from your cash, or says there is not enough and returns false
    boolean pay(final int cost) {
        if (GameData.players[0].cash < cost) {
            showPrompt(1, 90, getText(100));
            return false;
        }
        GameData.players[0].cash -= cost;
        return true;
    }

    // A choice in the list of prompt 4, or Yes to the question of prompt 3
    void promptChoice(final int row) {
        // The prompt is cleared first, so any prompt opened below replaces it.
        promptMode = 0;
        final Piece piece = currentSlot;
        switch (promptAction) {
            case 0:
                buildType = row;
                showPrompt(3, 99, getText(101) + " " + getText(47 + row) + " " + formatCurrency(formatNumber(buildCost(row)))
                        + "?");
                promptLeftText = getText(15);
                promptRightText = getText(94);
                // The question's Yes comes back through case 2 with buildType set.
                promptAction = 2;
                break;
            case 1:
                if (row == 0) {
                    selectedRow = historyIndex = 0;
                    Menu.title = getText(47 + piece.type);
                    setState(24);
                } else if (row == 1 && piece.count >= 4) {
                    showPrompt(1, 90, getText(102));
                } else if (row == 1 && pay(extendCost(piece))) {
                    piece.count++;
                    // Restarts the extension count near its end: at count 2 it starts at 9 and
                    // tick clears it at 16, seven ticks later.
                    piece.pendingCount = 8 * (piece.count - 1) + 1;
                } else if (row == 2 && pay(restockCost(piece))) {
                    piece.stockLevel = 3;
                    piece.flashing = false;
                }
                break;
            case 2:
                if (pay(buildCost(buildType))) {
                    build(piece, buildType, 0);
                    // tick takes this off again when the build finishes.
                    currentTile.orderCount++;
                    selectSlot();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a plot into a fresh business: one unit, full stock, no figures, new history.
     */
    static void build(final Piece piece, final int type, final int player) {
        piece.type = type;
        piece.count = 1;
        piece.owner = player;
        piece.displayMode = piece.frontCount = piece.pendingCount = piece.priceChange = 0;
        piece.stockLevel = 3;
        piece.flashing = false;
        piece.sales = piece.previousSales = piece.profit = piece.previousProfit = 0;
        piece.history = new int[4][4];
    }

    // What a square is worth: its reserve and its upgrades
    static int tileValue(final Layout tile) {
        // A reserve of 1000 with level 2 gives 2000.
        return GameData.groups[tile.group][1] + 500 * tile.level;
    }

    // The decoration mask an upgrade row sets, 1 Signs .. 5 Lamps
    int decoration(final int row) {
        final int[] masks = {0, currentTile.signMask, currentTile.roadMask, currentTile.treeMask,
                currentTile.blockMask, currentTile.poleMask};
        return masks[row];
    }

    // An upgrade row that is checked and not bought yet
    boolean toBuy(final int row) {
        // Row r uses bit r - 1 of optionMask, since << binds looser than -; row 3 is bit 4.
        return (currentTile.optionMask & 1 << row - 1) > 0 && decoration(row) == 0;
    }

    // What the checked upgrade rows not yet bought cost
    int checkedCost() {
        // Rows 1 and 4 checked and not bought give 200 + 800 = 1000.
        int cost = 0;
        for (int i = 1; i < 6; i++) {
            if (toBuy(i)) {
                cost += UPGRADE_COSTS[i];
            }
        }
        return cost;
    }

    /**
     * 255 marks a row as bought, so toBuy skips it afterwards; any row other than 1 to 4 sets the
     * lamps.
     */
    void setDecoration(final int row) {
        switch (row) {
            case 1:
                currentTile.signMask = 255;
                break;
            case 2:
                currentTile.roadMask = 255;
                break;
            case 3:
                currentTile.treeMask = 255;
                break;
            case 4:
                currentTile.blockMask = 255;
                break;
            default:
                currentTile.poleMask = 255;
                break;
        }
    }

    /**
     * The bidder becomes the leader at this amount and the turn passes on.
     */
    void placeBid(final int bid) {
        GameData.players[highlightedPlayer].bid = bid;
        topBid = bid;
        leader = highlightedPlayer;
        nextBidder();
    }

    // The turn passes to the next player still bidding; when none is left, the leader wins
    void nextBidder() {
        // Looks at the next seats after the current bidder in turn order and skips inactive
        // players, those who dropped out with bid -1, and the leader.
        for (int k = 1; k <= 3; k++) {
            final int p = (highlightedPlayer + k) % 3;
            if (GameData.players[p].active != 0 && GameData.players[p].bid != -1 && p != leader) {
                highlightedPlayer = p;
                frameCounter = 0;
                return;
            }
        }
        selectedPlayer = leader;
        highlightedPlayer = -1;
        Menu.title = playerName(leader);
        // If nobody bid, nobody pays and the square stays unowned; Menu.title then carries the
        // text for nobody.
        if (leader != -1) {
            GameData.players[leader].cash -= topBid;
            selectedTile.owner = leader;
            GameData.groups[selectedTile.group][2]--;
        }
        setState(36);
    }

    // A rival bids while the square is worth it to it and it has the cash
    void rivalBid() {
        // A rival's ceiling is the square's value times (3 + squares it owns in the group) / 2:
        // value 1000 with one owned gives 2000. It must also keep 1000 cash.
        final Player rival = GameData.players[highlightedPlayer];
        int owned = 0;
        for (int t = 0; t < 30; t++) {
            if (GameData.tiles[t].group == selectedTile.group && GameData.tiles[t].owner == highlightedPlayer) {
                owned++;
            }
        }
        // The next bid comes from MathUtil's rounding of topBid plus its minimum raise.
        final int bid = MathUtil.roundToTens(topBid) + MathUtil.minRaise(topBid);
        if (bid <= tileValue(selectedTile) * (3 + owned) / 2 && bid <= rival.cash - 1000) {
            placeBid(bid);
        } else {
            rival.bid = -1;
            nextBidder();
        }
    }

    /**
     * Rows match the cases in menuAction.
     */
    void showMenu() {
        openList(7, getText(9), new String[]{getText(87), getText(88), getText(91), getText(92), getText(13),
                getText(93)});
    }

    void moveCursor(final int col, final int row) {
        // Clamped to the 6 by 5 grid; the animation counters restart for the new cell.
        cursorCol = Math.max(0, Math.min(5, col));
        cursorRow = Math.max(0, Math.min(4, row));
        currentTile = GameData.tiles[tileGrid[cursorRow][cursorCol]];
        frameCounter = 0;
        bannerOffset = 120;
    }

    void setState(final int state) {
        gameState = state;
        frameCounter = 0;
        slideX = 132;
        bannerOffset = 120;
        // The soft key labels slide in again, one step per update.
        softKeyOffset = GameScreen.lineHeight;
    }

    void openList(final int state, final String title, final String[] labels) {
        Menu.open(title, labels);
        setState(state);
    }

    void showMainMenu() {
        // Without a running game, Resume is left out and rows map to codes 1 to 5.
        menuActions = gameRunning ? new int[]{0, 1, 2, 3, 4, 5} : new int[]{1, 2, 3, 4, 5};
        final String[] labels = new String[menuActions.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = menuHints[menuActions[i]][0];
        }
        openList(64, getText(75), labels);
    }

    /**
     * Rebuilt on each change so the labels show the current flags, and the selected row is kept.
     * Row 0 shows text 70 or 71 by the sound bit, row 1 by the stock icon bit.
     */
    void showOptions() {
        final int selected = Menu.selectedIndex;
        openList(28, getText(65), new String[]{getText(69) + " " + getText(70 + ((optionFlags & 2) > 0 ? 1 : 0)),
                getText(76) + " " + getText(70 + (optionFlags & 1))});
        Menu.selectedIndex = selected;
    }

    void showPrompt(final int mode, final int titleId, final String text) {
        promptMode = mode;
        promptTitle = getText(titleId);
        // Scrolling starts at the top of the wrapped text.
        wrapText(text, contentWidth);
        promptCount = lineCount;
        promptOffset = 0;
    }

    synchronized void update() {
        switch (popupMode) {
            case 1:
                // Each frame keeps two thirds of the slide: 132, 88, 58, 38, 25, 16, 10, 6, 4, 2,
                // 1, 0, so the popup lands in 11 frames.
                popupSlide = popupSlide * 2 / 3;
                if (popupSlide == 0) {
                    popupInset = popupHeight / 2;
                    popupMode = 2;
                }
                break;
            case 2:
                popupInset -= 8;
                if (popupInset <= 0) {
                    popupInset = 0;
                    popupMode = 3;
                    // A four-frame pause before keys are taken.
                    popupSlide = 4;
                }
                break;
            case 3:
                if (--popupSlide == 0) {
                    popupMode = 4;
                }
                break;
            case 5:
                // Slides out 22 per frame, gone in six frames.
                popupSlide += 22;
                if (popupSlide >= 132) {
                    popupMode = 0;
                }
                break;
            default:
                break;
        }
        // The screen slide and the banner ease in the same way.
        slideX = slideX * 2 / 3;
        bannerOffset = bannerOffset * 2 / 3;
        if (softKeyOffset > 0) {
            softKeyOffset--;
        }
        if (overlayTimer > 0) {
            overlayTimer--;
        }
        switch (gameState) {
            case 69:
                splashImage = logo;
                // The splash holds for 30 frames and then asks about sound on screen 73.
                if (frameCounter > 30) {
                    setState(73);
                }
                break;
            case 43:
                // The title slides in 12 per frame; then the loading screen starts with text 79.
                titleOffset -= 12;
                if (titleOffset <= 0) {
                    titleOffset = 0;
                    loadProgress = 0;
                    wrapText(getText(79), 124);
                    setState(4);
                }
                break;
            case 39:
                // After turning the view, play returns to 15 after three frames and falls through,
                // so time keeps running.
                if (frameCounter > 3) {
                    setState(15);
                }
                // fall through
            case 15:
            case 14:
                // Time stops while a prompt or popup is open, but walkers and cars keep moving.
                if (promptMode == 0 && popupMode == 0) {
                    tick();
                }
                moveWalkers();
                break;
            case 46:
                if (frameCounter > 15) {
                    showReport();
                }
                break;
            case 35:
                // Each rival waits 20 frames before bidding, since nextBidder resets frameCounter.
                if (highlightedPlayer > 0 && frameCounter > 20) {
                    rivalBid();
                }
                break;
            case 18:
                if (fillProgress < 25) {
                    fillProgress++;
                }
                break;
            case 16:
                // A new game shows the board after two frames.
                if (frameCounter > 2) {
                    play();
                }
                break;
            case 4:
                // loadProgress runs from 0 to 13 and loads images 1 to 11 one per frame. The main
                // menu follows once frameCounter / 4 passes the number of text lines.
                if (loadProgress < 14) {
                    if (loadProgress > 0 && loadProgress < 12) {
                        images[loadProgress] = loadImage("/i" + loadProgress + ".png");
                    }
                    loadProgress++;
                } else if (frameCounter / 4 > lineCount) {
                    showMainMenu();
                }
                break;
            default:
                break;
        }
    }

    protected synchronized void keyPressed(final int key) {
        // # flips sound on any screen, and the options list is redrawn if it is open.
        if (key == KEY_POUND) {
            optionFlags ^= 2;
            overlayTimer = 30;
            if (gameState == 28) {
                showOptions();
            }
            return;
        }
        if (key == KEY_STAR) {
            helpVisible = !helpVisible;
            return;
        }
        // While help is shown it takes every key; a soft key closes it.
        if (helpVisible) {
            helpVisible = key != KEY_LEFT_SOFT && key != KEY_RIGHT_SOFT;
            return;
        }
        // Left soft and fire both accept.
        final boolean accept = key == KEY_LEFT_SOFT || key == KEY_FIRE;
        final int step = key == KEY_UP ? -1 : key == KEY_DOWN ? 1 : 0;
        if (popupMode == 4) {
            // Scrolling never goes below 0 or past the last full page.
            popupScroll = Math.max(0, Math.min(popupScroll + step, lineCount - popupRows));
            // District popups (kind 3) close on either soft key, and accept also jumps to the
            // event's tile. Other popups close only on accept.
            if (accept || key == KEY_RIGHT_SOFT && popupData[popupIndex][3] == 3) {
                if (accept && popupData[popupIndex][3] == 3) {
                    for (int i = 0; i < 30; i++) {
                        // Cell i is at row i / 6 and column i % 6.
                        if (GameData.tiles[tileGrid[i / 6][i % 6]] == eventTile) {
                            moveCursor(i % 6, i / 6);
                        }
                    }
                    play();
                }
                popupSlide = 0;
                popupMode = 5;
            }
            return;
        }
        if (popupMode != 0) {
            return;
        }
        // A list moves its choice; accept answers and the right soft key cancels a list that
        // allows it or a question.
        if (promptMode == 3 || promptMode == 4) {
            if (promptMode == 4) {
                Menu.move(step, visibleRows);
            }
            if (accept) {
                promptChoice(Menu.selected());
            } else if (key == KEY_RIGHT_SOFT && (promptCancelable || promptMode == 3)) {
                promptMode = 0;
            }
            return;
        }
        if (promptMode == 1 || promptMode == 2) {
            // Messages scroll, and mode 1 closes on accept while mode 2 closes on the right soft
            // key.
            promptOffset = Math.max(0, Math.min(promptOffset + step, promptCount - visibleRows));
            if (promptMode == 1 ? accept : key == KEY_RIGHT_SOFT) {
                promptMode = 0;
            }
            return;
        }
        final int change = key == KEY_LEFT ? -1 : key == KEY_RIGHT ? 1 : 0;
        final boolean back = key == KEY_RIGHT_SOFT;
        // The list screens move their selection before their own handling below.
        switch (gameState) {
            case 7:
            case 8:
            case 9:
            case 17:
            case 28:
            case 30:
            case 31:
            case 64:
                Menu.move(step, visibleRows);
                break;
            default:
                break;
        }
        switch (gameState) {
            case 73:
                if (accept || key == KEY_RIGHT_SOFT) {
                    // Accept turns sound on and the right soft key turns it off before the title.
                    optionFlags = accept ? optionFlags | 2 : optionFlags & ~2;
                    titleOffset = 132;
                    setState(43);
                }
                break;
            case 64:
                if (accept) {
                    mainMenuAction(menuActions[Menu.selected()]);
                }
                break;
            case 8:
                if (accept) {
                    // Row 0 sets gameMode 0 for scenarios; row 1 sets 3 for a custom goal.
                    gameMode = Menu.selected() * 3;
                    if (gameMode == 0) {
                        showScenarios();
                    } else {
                        statRow = 0;
                        showCustomGoal();
                    }
                } else if (back) {
                    showMainMenu();
                }
                break;
            case 9:
                if (accept) {
                    objectiveIndex = Menu.selected();
                    // Clearing gameRunning drops Resume from the main menu until newGame.
                    gameRunning = false;
                    showScenario();
                } else if (back) {
                    showNewGame();
                }
                break;
            case 26:
                if (accept || back) {
                    if (answerNext == 31 && accept) {
                        showTycoons();
                    } else if (answerNext == 31) {
                        showScenarios();
                    } else {
                        play();
                    }
                }
                break;
            case 41:
                // Row 0 picks the goal type, row 1 changes its target, row 2 the week limit, from
                // 5 to 50 in steps of 5.
                statRow = Math.max(0, Math.min(2, statRow + step));
                if (statRow == 0) {
                    statOption = Math.max(0, Math.min(2, statOption + change));
                } else if (statRow == 2) {
                    statValues[3] = Math.max(5, Math.min(50, statValues[3] + change * 5));
                } else if (change != 0) {
                    final int value = statValues[statOption];
                    // Steps are 5000 below 50000 and 50000 from there: 45000 goes up to 50000,
                    // 50000 up to 100000, 50000 down to 45000, and 100000 down to 50000. Targets
                    // stay between 5000 and 1000000.
                    final int size = (change > 0 ? value >= 50000 : value > 50000) ? 50000 : 5000;
                    statValues[statOption] = Math.max(5000, Math.min(1000000, value + change * size));
                }
                if (accept) {
                    objectiveIndex = -1;
                    gameRunning = false;
                    goalType = statOption;
                    goalTargets[0] = statValues[statOption];
                    showTycoons();
                } else if (back) {
                    showNewGame();
                }
                break;
            case 31:
                if (accept) {
                    GameData.players[0].avatar = Menu.selected();
                    for (int i = 1; i < 3; i++) {
                        // Rivals take the avatars 3 and 6 places on: choosing 6 gives them 1 and
                        // 4.
                        GameData.players[i].avatar = (Menu.selected() + i * 3) % 8;
                    }
                    openList(30, getText(123), new String[]{"1", "2"});
                } else if (back && gameMode == 0) {
                    showScenario();
                } else if (back) {
                    showCustomGoal();
                }
                break;
            case 30:
                if (accept) {
                    // One or two rivals.
                    rivalCount = Menu.selected() + 1;
                    newGame();
                } else if (back) {
                    showTycoons();
                }
                break;
            case 15:
            case 39:
                // Left and right change the plot only on squares with plots. Up and down turn the
                // view through four rotations. Fire acts on the plot, left soft opens the menu,
                // and the right soft key goes to the map, saving the cursor.
                if (change != 0 && currentTile.hasSlots) {
                    slotIndex = (slotIndex + change + 4) & 3;
                    selectSlot();
                    frameCounter = 0;
                    bannerOffset = 120;
                } else if (step != 0) {
                    GameData.rotation = (GameData.rotation + step + 4) & 3;
                    setState(39);
                } else if (key == KEY_FIRE && currentTile.hasSlots) {
                    plotAction();
                } else if (key == KEY_LEFT_SOFT) {
                    showMenu();
                } else if (back) {
                    mapCol = cursorCol;
                    mapRow = cursorRow;
                    setState(14);
                }
                break;
            case 14:
                if (step != 0 || change != 0) {
                    moveCursor(cursorCol + change, cursorRow + step);
                } else if (accept) {
                    play();
                } else if (back) {
                    // Back restores the cell saved when the map was opened.
                    moveCursor(mapCol, mapRow);
                    play();
                }
                break;
            case 7:
                if (accept) {
                    menuAction(Menu.selected());
                }
                break;
            case 17:
                final int row = Menu.selected();
                // Row 0 toggles maintenance; other rows toggle their check only while not yet
                // bought.
                if (change != 0 && row == 0) {
                    maintenanceOff = !maintenanceOff;
                } else if (change != 0 && decoration(row) == 0) {
                    currentTile.optionMask ^= 1 << row - 1;
                }
                currentTile.upgradeCost = checkedCost();
                // Paying buys every checked row at once, one level for each.
                if (accept && currentTile.upgradeCost > 0 && pay(currentTile.upgradeCost)) {
                    currentTile.upgradeCost = 0;
                    for (int i = 1; i < 6; i++) {
                        if (toBuy(i)) {
                            setDecoration(i);
                            currentTile.level++;
                        }
                    }
                } else if (back) {
                    play();
                }
                break;
            case 34:
                if (accept) {
                    // Every seat starts at bid 0, but nextBidder skips inactive players. You bid
                    // first, and topBid was set to the reserve by menuAction.
                    for (int i = 0; i < 3; i++) {
                        GameData.players[i].bid = 0;
                    }
                    highlightedPlayer = 0;
                    leader = -1;
                    setState(35);
                } else if (back) {
                    play();
                }
                break;
            case 35:
                // On your turn accept raises and the right soft key drops you out.
                if (highlightedPlayer == 0 && accept) {
                    final int bid = MathUtil.roundToTens(topBid) + MathUtil.minRaise(topBid);
                    if (GameData.players[0].cash < bid) {
                        showPrompt(1, 90, getText(100));
                    } else {
                        placeBid(bid);
                    }
                } else if (highlightedPlayer == 0 && back) {
                    GameData.players[0].bid = -1;
                    nextBidder();
                }
                break;
            case 36:
                if (accept) {
                    play();
                }
                break;
            case 37:
                if (change != 0) {
                    // Left and right cycle through the five categories and re-sort.
                    reportCategory = (reportCategory + change + 5) % 5;
                    showReport();
                } else if (accept && gameOver) {
                    showGoal(37);
                } else if (accept) {
                    continuePlay();
                } else if (back && objectiveIndex == -1) {
                    showGoal(-37);
                }
                break;
            case 44:
            case 45:
                // Accepting the verdict of a finished game ends it.
                if (accept && gameOver && goalBack == 37) {
                    gameRunning = false;
                    showMainMenu();
                } else if (accept && goalBack == 15) {
                    play();
                } else if (accept) {
                    showReport();
                }
                break;
            case 25:
                final Player player = GameData.players[0];
                // Offers move in steps of 100, between 100 and your cash.
                player.offer = Math.max(100, Math.min(player.cash, player.offer + change * 100));
                if (accept) {
                    final Layout tile = GameData.tiles[player.tileIndex];
                    final String owner = playerName(tile.owner);
                    // The owner sells when the offer reaches the square's value; the money goes to
                    // them.
                    if (player.offer >= tileValue(tile) && player.cash >= player.offer) {
                        player.cash -= player.offer;
                        GameData.players[tile.owner].cash += player.offer;
                        tile.owner = 0;
                        showAnswer(getText(16), owner + " " + getText(115), 15);
                    } else {
                        showAnswer(getText(16), owner + " " + getText(116), 15);
                    }
                } else if (back) {
                    play();
                }
                break;
            case 24:
                // Row 0 changes the price by 10 and row 1 by 1, between -50 and 100; the change is
                // also stored in this week's history row.
                selectedRow = Math.max(0, Math.min(2, selectedRow + step));
                if (selectedRow < 2 && change != 0) {
                    currentSlot.priceChange = Math.max(-50, Math.min(100,
                            currentSlot.priceChange + change * (selectedRow == 0 ? 10 : 1)));
                    currentSlot.history[(weekNumber + 3) % 4][0] = currentSlot.priceChange;
                } else if (selectedRow == 2 && (change > 0 ? historyIndex > 0
                        : weekNumber - historyIndex > 0 && historyIndex < 3)) {
                    historyIndex -= change;
                }
                if (back) {
                    play();
                }
                break;
            case 18:
                if (Menu.itemCount > visibleRows) {
                    // Demand lines scroll round only when they don't all fit.
                    Menu.scrollOffset = (Menu.scrollOffset + step + Menu.itemCount) % Menu.itemCount;
                }
                if (back) {
                    play();
                }
                break;
            case 28:
                if (accept) {
                    // Row 0 flips bit 2 (sound) and row 1 flips bit 1 (stock icons).
                    optionFlags ^= 2 - Menu.selected();
                    showOptions();
                } else if (key == KEY_RIGHT_SOFT) {
                    showMainMenu();
                }
                break;
            case 74:
                // Left soft quits; the right soft key goes back to the main menu.
                if (key == KEY_LEFT_SOFT) {
                    midlet.exit();
                } else if (key == KEY_RIGHT_SOFT) {
                    showMainMenu();
                }
                break;
            default:
                break;
        }
    }

    void showNewGame() {
        openList(8, getText(64), new String[]{getText(84), getText(85)});
    }

    void showCustomGoal() {
        Menu.title = getText(85);
        setState(41);
    }

    // count texts from id first, step ids apart
    String[] textList(final int first, final int step, final int count) {
        final String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = getText(first + i * step);
        }
        return labels;
    }

    void showScenarios() {
        openList(9, getText(84), textList(188, 2, 7));
    }

    void showScenario() {
        // Each scenario has its title at an even id and its description at the next one.
        showAnswer(getText(188 + objectiveIndex * 2), getText(189 + objectiveIndex * 2), 31);
    }

    void showTycoons() {
        openList(31, getText(86), textList(56, 1, 8));
    }

    // Text screen 26: Continue leads to next, Back to the screen before
    void showAnswer(final String title, final String text, final int next) {
        Menu.title = title;
        wrapText(text, contentWidth);
        answerNext = next;
        setState(26);
    }

    // Sets the board up and starts play on the district view
    void newGame() {
        // Clears every square; squares without plots get a weekly balance of 150, or 200 in group
        // 8.
        for (int t = 0; t < 30; t++) {
            final Layout tile = GameData.tiles[t];
            tile.owner = -1;
            tile.balance = tile.hasSlots ? 0 : (tile.group == 8 ? 200 : 150);
            tile.level = tile.optionMask = tile.upgradeCost = tile.orderCount = 0;
            tile.signMask = tile.roadMask = tile.treeMask = tile.blockMask = tile.poleMask = 0;
            for (int i = 0; i < 9; i++) {
                // Demand on plotted squares is nextInt(130) - 30 kept at 0 or more, so about a
                // quarter of products start with no demand.
                tile.demand[i] = tile.hasSlots ? Math.max(0, random.nextInt(130) - 30) : 0;
            }
            for (int s = 0; s < 4; s++) {
                tile.slots[s] = new Piece();
            }
        }
        for (int g = 0; g < 10; g++) {
            GameData.groups[g][2] = GameData.groups[g][3];
        }
        for (int i = 0; i < 3; i++) {
            final Player player = GameData.players[i];
            // Only the seats up to rivalCount take part.
            player.active = i <= rivalCount ? 1 : 0;
            player.cash = player.previousCash = 10000;
            player.sales = player.profit = player.customers = 0;
            player.previousSales = player.previousProfit = player.previousCustomers = 0;
            player.rating = player.previousRating = 50;
            player.bid = player.offer = player.tileIndex = 0;
        }
        for (int i = 0; i < 4; i++) {
            // One walker starts in each of the four blocks at offset (40, 40), moving in +x.
            walkers[i] = new short[]{(short) (i & 1), (short) (i / 2), 40, 40, 0, 4, 0, (short) i};
        }
        weekNumber = day = historyIndex = 0;
        objectiveProgress[0] = objectiveProgress[1] = 0;
        weekLimit = objectiveIndex == -1 ? statValues[3] : SCENARIO_WEEKS[objectiveIndex];
        // -1 lets the first checkGoal take the baseline.
        startValue = -1;
        goalMet = gameOver = false;
        reportCategory = 0;
        popupMode = promptMode = 0;
        GameData.rotation = 0;
        maintenanceOff = true;
        gameRunning = true;
        cursorCol = cursorRow = 0;
        // Screen 16 calls play after two frames.
        setState(16);
    }

    // In-game menu rows: Resume, Demand, Upgrades, Buy district, Goal, Main menu
    void menuAction(final int row) {
        switch (row) {
            // Only products with demand above zero are listed; their indices go in Menu.itemOrder
            // and the labels stay empty.
            case 1:
                if (!currentTile.hasSlots) {
                    showAnswer(getText(88), getText(103), 15);
                    break;
                }
                int count = 0;
                Menu.itemOrder = new int[9];
                for (int i = 0; i < 9; i++) {
                    if (currentTile.demand[i] > 0) {
                        Menu.itemOrder[count++] = i;
                    }
                }
                Menu.open(getText(88), new String[count]);
                fillProgress = 0;
                setState(18);
                break;
            case 2:
                // Only your own squares with plots can be upgraded.
                if (currentTile.owner != 0 || !currentTile.hasSlots) {
                    showAnswer(getText(91), getText(108), 15);
                    break;
                }
                currentTile.upgradeCost = checkedCost();
                openList(17, getText(91), textList(109, 1, 6));
                break;
            case 3:
                selectedTile = currentTile;
                // An unowned square goes to auction from its reserve; your own gives a message; a
                // rival's opens an offer starting at the reserve.
                if (currentTile.owner == -1) {
                    topBid = GameData.groups[currentTile.group][1];
                    Menu.title = getText(104);
                    setState(34);
                } else if (currentTile.owner == 0) {
                    showAnswer(getText(92), getText(105), 15);
                } else {
                    GameData.players[0].tileIndex = tileGrid[cursorRow][cursorCol];
                    GameData.players[0].offer = GameData.groups[currentTile.group][1];
                    Menu.title = getText(16);
                    setState(25);
                }
                break;
            case 4:
                showGoal(15);
                break;
            case 5:
                showMainMenu();
                break;
            default:
                play();
                break;
        }
    }

    /**
     * Codes 0 resume, 1 new game, 2 options with the top row selected, 3 help, 4 about, 5 the quit
     * screen.
     */
    void mainMenuAction(final int action) {
        switch (action) {
            case 0:
                play();
                break;
            case 1:
                showNewGame();
                break;
            case 2:
                showOptions();
                Menu.selectedIndex = 0;
                break;
            case 3:
                showPrompt(1, 66, getText(80));
                break;
            case 4:
                showPrompt(2, 67, getText(81));
                break;
            case 5:
                setState(74);
                wrapText(getText(82), 124);
                break;
            default:
                break;
        }
    }
}
