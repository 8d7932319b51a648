package by.talvitia.ineedaflat.v2;

import by.talvitia.ineedaflat.v2.entity.Product;

/**
 * General interface for all widgets, displaying single product.
 */
public interface ProductDetailWidget {
    /**
     * Generic method to render some data
     * @param product the product to render
     */
    void fillWith(Product product);
}
