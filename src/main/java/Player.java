/**
 * Holds one player's cash and weekly totals beside last week's values, plus auction bid and offer.
 */
final class Player {
    int avatar;
    int active;
    int cash;
    int sales;
    int profit;
    int customers;
    int rating;
    int previousCash;
    int previousSales;
    int previousProfit;
    int previousCustomers;
    int previousRating;
    int bid;
    int offer;
    int tileIndex;
}
