/*
 * Serializable bean holding the parameters of a product query: a creation-time window, a text
 * query, region and section ids, a page size, and purchase and notification details. Every field
 * is set through a plain setter with no validation.
 */
package by.talvitia.ineedaflat.v2.entity;

import java.io.Serializable;

public class ProductRequest implements Serializable {
    /**
     * Both bounds start as null, and nothing checks that they form an ordered window.
     */
    private Long createdBefore;
    private Long createdAfterOrExactlyAt;

    private String query;
    private Integer regionId;
    private Integer sectionId;

    /**
     * The only field with a non-null default: a new request holds 50 until setLimit is called, and
     * setLimit also accepts null.
     */
    private Integer limit = 50;

    private String iabOrderId;
    private String gcmRegId;
    /**
     * A primitive, so it starts as false and can never be null, unlike the boxed fields above.
     */
    private boolean notificationsEnabled;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Integer getSectionId() {
        return sectionId;
    }

    public void setSectionId(Integer sectionId) {
        this.sectionId = sectionId;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public Long getCreatedBefore() {
        return createdBefore;
    }

    public void setCreatedBefore(Long createdBefore) {
        this.createdBefore = createdBefore;
    }

    public Long getCreatedAfterOrExactlyAt() {
        return createdAfterOrExactlyAt;
    }

    public void setCreatedAfterOrExactlyAt(Long createdAfterOrExactlyAt) {
        this.createdAfterOrExactlyAt = createdAfterOrExactlyAt;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getIabOrderId() {
        return iabOrderId;
    }

    public void setIabOrderId(String iabOrderId) {
        this.iabOrderId = iabOrderId;
    }

    public String getGcmRegId() {
        return gcmRegId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
