final class Product {
    // Base price in whole dollars; GameScreen's convertPrice adds the price change in cents
    final int priceFactor;

    Product(final int priceFactor) {
        this.priceFactor = priceFactor;
    }
}
