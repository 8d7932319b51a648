package by.talvitia.ineedaflat.v2.entity;

/**
 * Answer of the translation service: the translated text, or an error.
 */
public class TranslateResponse {
    private String result;
    private String error;

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
