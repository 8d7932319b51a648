package by.talvitia.ineedaflat.v2.entity;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A listing as the server sends it and as it is stored in the "json" column: plain fields plus a
 * free-form attribute map (title, city, address, description, source, agencyName, previewImg,
 * area, rooms, price {plnValue}, images, phones, geoCoordinates [longitude, latitude]).
 */
public class Product {
    private BigInteger id;
    private Integer sectionId;
    private Date posted;
    private Date updated;
    private String url;
    private Agent agent;
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public BigInteger getId() {
        return id;
    }

    public Integer getSectionId() {
        return sectionId;
    }

    public Date getPosted() {
        return posted;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getUrl() {
        return url;
    }

    public Agent getAgent() {
        return agent;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Overlays one attribute, as the translated title and description do.
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Integer getArea() {
        return asInteger(attributes.get("area"));
    }

    public Integer getRooms() {
        return asInteger(attributes.get("rooms"));
    }

    /**
     * The price lives under attributes.price.plnValue, the key the price criterion filters on.
     */
    public Double getPrice() {
        Object price = attributes.get("price");
        if (price instanceof Map) {
            Object plnValue = ((Map) price).get("plnValue");
            return plnValue instanceof Number ? ((Number) plnValue).doubleValue() : null;
        }
        return null;
    }

    public String[] getPhonesAsArray() {
        List<String> phones = (List<String>) attributes.get("phones");
        return phones == null ? new String[0] : phones.toArray(new String[phones.size()]);
    }

    /**
     * JSON numbers in the attribute map arrive as Double.
     */
    private static Integer asInteger(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }
}
