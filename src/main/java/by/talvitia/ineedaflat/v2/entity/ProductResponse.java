/*
 * Serializable bean for a product query result. It pairs the request that produced it with the
 * returned products, a list of page requests, counts of hidden products, and notification and
 * premium-purchase settings. Serializing it also serializes the nested ProductRequest, Product and
 * PageRequest objects, so each of those types must be Serializable.
 */
package by.talvitia.ineedaflat.v2.entity;

import java.io.Serializable;
import java.util.List;

public class ProductResponse implements Serializable {
    private ProductRequest request;
    /**
     * The lists start as null, not empty, so callers must check for null before iterating.
     */
    private List<Product> items;
    private List<PageRequest> urlsToPushOnServer;
    /**
     * Both int fields are 0 when never set.
     */
    private int hiddenProductsCount;
    private int hiddenProductsTimeout;

    /**
     * Both flags start as false.
     */
    private boolean notificationsEnabled;
    private boolean allowFreePremium;
    private String currentPremiumVersionSku;
    /**
     * Stored as given, like currentPremiumVersionSku; nothing here compares the two.
     */
    private List<String> legacyPremiumVersionSkus;

    public ProductRequest getRequest() {
        return request;
    }

    public void setRequest(ProductRequest request) {
        this.request = request;
    }

    public List<Product> getItems() {
        return items;
    }

    public void setItems(List<Product> items) {
        this.items = items;
    }

    public List<PageRequest> getUrlsToPushOnServer() {
        return urlsToPushOnServer;
    }

    public void setUrlsToPushOnServer(List<PageRequest> urlsToPushOnServer) {
        this.urlsToPushOnServer = urlsToPushOnServer;
    }

    public int getHiddenProductsCount() {
        return hiddenProductsCount;
    }

    public void setHiddenProductsCount(int hiddenProductsCount) {
        this.hiddenProductsCount = hiddenProductsCount;
    }

    public int getHiddenProductsTimeout() {
        return hiddenProductsTimeout;
    }

    public void setHiddenProductsTimeout(int hiddenProductsTimeout) {
        this.hiddenProductsTimeout = hiddenProductsTimeout;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isAllowFreePremium() {
        return allowFreePremium;
    }

    public void setAllowFreePremium(boolean allowFreePremium) {
        this.allowFreePremium = allowFreePremium;
    }

    public String getCurrentPremiumVersionSku() {
        return currentPremiumVersionSku;
    }

    public void setCurrentPremiumVersionSku(String currentPremiumVersionSku) {
        this.currentPremiumVersionSku = currentPremiumVersionSku;
    }

    public List<String> getLegacyPremiumVersionSkus() {
        return legacyPremiumVersionSkus;
    }

    public void setLegacyPremiumVersionSkus(List<String> legacyPremiumVersionSkus) {
        this.legacyPremiumVersionSkus = legacyPremiumVersionSkus;
    }
}
