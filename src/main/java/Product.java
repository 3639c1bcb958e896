final class Product {
    // Base price in whole dollars; GameScreen's convertPrice adds the price change in cents
    final int basePrice;

    /**
     * The base price is fixed once the product is constructed.
     */
    Product(final int basePrice) {
        this.basePrice = basePrice;
    }
}
