// One board square: a district or a special tile
final class Layout {
    /**
     * -1 means unowned.
     */
    int owner = -1;
    final int group;
    final int nameId;
    final boolean hasSlots;
    final Piece[] slots = new Piece[4];
    int balance;
    int level;
    int optionMask;
    int upgradeCost;
    // Demand 0..100 per product type
    final int[] demand = new int[9];
    int orderCount;
    int signMask;
    int roadMask;
    int treeMask;
    int blockMask;
    int poleMask;

    Layout(final int group, final int nameId) {
        this.group = group;
        this.nameId = nameId;
        // Groups 8 and 9 are special tiles that take no businesses.
        hasSlots = group < 8;
        // Every square gets four pieces, so slots are never null even where hasSlots is false.
        for (int i = 0; i < 4; i++) {
            slots[i] = new Piece();
        }
    }
}
