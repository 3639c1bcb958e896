// The one list on screen
final class Menu {
    static String title;
    static String[] itemLabels;
    static int itemCount;
    /**
     * Row of the selection within the visible window; scrollOffset is the index of the first
     * visible item, so the two add up to the item index.
     */
    static int selectedIndex;
    static int scrollOffset;
    static int[] itemOrder;

    static void open(final String listTitle, final String[] labels) {
        title = listTitle;
        itemLabels = labels;
        itemCount = labels.length;
        selectedIndex = 0;
        scrollOffset = 0;
    }

    static int selected() {
        return selectedIndex + scrollOffset;
    }

    // Moves the selection one row, scrolling to keep it within visibleRows
    static void move(final int step, final int visibleRows) {
        final int row = selected() + step;
        // Moves that would leave the list are ignored, so the selection stops at the first and
        // last item.
        if (row < 0 || row >= itemCount) {
            return;
        }
        selectedIndex += step;
        // Example with visibleRows 5: selectedIndex 4, offset 0, step 1 gives selectedIndex 5, so
        // it reverts to 4 and offset becomes 1, leaving selected() at 5.
        if (selectedIndex < 0 || selectedIndex >= visibleRows) {
            selectedIndex -= step;
            scrollOffset += step;
        }
    }
}
