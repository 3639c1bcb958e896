// A business on one of a district's four plots
final class Piece {
    /**
     * -1 means an empty plot.
     */
    int type = -1;
    int count;
    int owner;
    int displayMode;
    int frontCount;
    int pendingCount;
    boolean flashing;
    int stockLevel;
    int priceChange;
    int sales;
    int previousSales;
    int profit;
    int previousProfit;
    // A row a week: price change, profit, income, costs
    int[][] history = new int[4][4];

    int getType() {
        return type;
    }

    boolean isOpen() {
        // A piece counts as open only at display mode 7, once it is built and its construction has
        // finished.
        return type != -1 && displayMode == 7;
    }
}
