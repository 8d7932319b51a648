/*
 * Plain data holder for an agent's primary name and two integer counters, productsCount and
 * impudence, each with a getter and setter and no checks.
 */
package by.talvitia.ineedaflat.v2.entity;

public class Agent {
    private String primaryName;
    /**
     * Both int counters are 0 until set.
     */
    private int productsCount;
    private int impudence;

    public String getPrimaryName() {
        return primaryName;
    }

    public void setPrimaryName(String primaryName) {
        this.primaryName = primaryName;
    }

    public int getProductsCount() {
        return productsCount;
    }

    public void setProductsCount(int productsCount) {
        this.productsCount = productsCount;
    }

    public int getImpudence() {
        return impudence;
    }

    public void setImpudence(int impudence) {
        this.impudence = impudence;
    }
}
