// Static board data and state
final class GameData {
    static final Layout[] tiles = new Layout[30];
    // {colour, reserve price, unsold squares, size, square indices...}; row 10 is the interface colour
    static final int[][] groups = {{9127187, 600, 2, 2, 0, 1}, {8900331, 1000, 3, 3, 2, 3, 4},
            {16738740, 1400, 3, 3, 5, 6, 7}, {16753920, 1800, 3, 3, 8, 9, 10}, {14423100, 2200, 3, 3, 11, 12, 13},
            {16776960, 2600, 3, 3, 14, 15, 16}, {2263842, 3000, 3, 3, 17, 18, 19}, {205, 4000, 2, 2, 20, 21},
            {8421504, 2000, 4, 4, 22, 23, 24, 25}, {7048739, 1500, 4, 4, 26, 27, 28, 29}, {2841504}};
    static final Player[] players = {new Player(), new Player(), new Player()};
    static final Product[] products = {new Product(3), new Product(4), new Product(6), new Product(9),
            new Product(12), new Product(40), new Product(90), new Product(8), new Product(120)};
    // The plot drawn at each of the four places, per rotation
    static final short[][] slotOrder = {{0, 1, 2, 3}, {1, 3, 0, 2}, {3, 2, 1, 0}, {2, 0, 3, 1}};
    static int rotation;
    // Cars: x, y, from corner, to corner, progress, length, speed, sprite row
    static final short[][] cars = new short[10][8];

    static {
        // Only rows 0..9 are squares; row 10 holds just the interface colour and has no size
        // field.
        for (int g = 0; g < 10; g++) {
            for (int i = 0; i < groups[g][3]; i++) {
                // Every square 0..29 belongs to exactly one group, so all 30 tiles get filled;
                // nameId is 17 plus the square index.
                tiles[groups[g][4 + i]] = new Layout(g, 17 + groups[g][4 + i]);
            }
        }
        for (int i = 0; i < 10; i++) {
            // The end corner never equals the start corner: i=1 runs 1 to 2, i=4 runs 0 to 3.
            // Progress starts at i*7, speed is 1..3, sprite row is i%3.
            cars[i] = new short[]{10, 0, (short) (i & 3), (short) ((i + 1 + (i & 4) / 2) & 3), (short) (i * 7),
                    80, (short) (1 + i % 3), (short) (i % 3)};
        }
    }
}
