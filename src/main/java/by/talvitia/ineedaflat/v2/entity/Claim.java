package by.talvitia.ineedaflat.v2.entity;

import java.io.Serializable;

/**
 * A complaint about an ad; its fields are posted to the server as parameters.
 */
public class Claim implements Serializable {
    private String url;
    private String[] phones;
    private String type;
    private String text;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }
}
