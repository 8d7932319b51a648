package by.talvitia.ineedaflat.v2.entity;

/**
 * Stored as translatedJson; its keys overlay the product attributes of the same names.
 */
public class TranslatedAttributes {
    private String title;
    private String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
