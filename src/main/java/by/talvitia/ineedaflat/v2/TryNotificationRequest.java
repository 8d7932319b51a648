/*
 * Serializable holder for a single GCM registration id, with a getter and setter.
 */
package by.talvitia.ineedaflat.v2;

import java.io.Serializable;

public class TryNotificationRequest implements Serializable {
    private String gcmRegId;

    public String getGcmRegId() {
        return gcmRegId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }
}
