package by.talvitia.ineedaflat.v2.entity;

import java.io.Serializable;

/**
 * Tells the server that a phone number of an ad was dialled.
 */
public class CallReport implements Serializable {
    private String phone;
    private String url;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
