/*
 * Message object carrying an int action code and an optional string content.
 */
package quasanix.security.event;

public class LockActivityEvent {
    private int action;
    private String content;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
