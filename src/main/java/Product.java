final class Product {
    // Base price in cents
    final int priceFactor;

    Product(final int priceFactor) {
        this.priceFactor = priceFactor;
    }
}
