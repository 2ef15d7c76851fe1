/*
 * Message carrying a toast's text and whether it reports success or a warning; type stays null
 * until set.
 */
package quasanix.security.event;

public class ZipToastEvent {
    public enum TYPE {SUCCESS, WARNING}

    private TYPE type;
    private String content;

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
