package by.talvitia.ineedaflat.v2.entity;

/**
 * A page the server asks the app to fetch and post back, with the encoding to read it in.
 */
public class PageRequest {
    private String url;
    private String encoding;

    public String getUrl() {
        return url;
    }

    public String getEnconding() {
        return encoding;
    }
}
