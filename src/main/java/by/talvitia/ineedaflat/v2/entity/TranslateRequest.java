package by.talvitia.ineedaflat.v2.entity;

/**
 * Body of a translation request: the text and the target language code.
 */
public class TranslateRequest {
    private String text;
    private String to;

    public void setText(String text) {
        this.text = text;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
