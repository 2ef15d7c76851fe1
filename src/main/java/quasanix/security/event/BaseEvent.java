/*
 * Generic message with an int action code and two free-form strings. All fields keep their
 * defaults, 0 and null, until set.
 */
package quasanix.security.event;

/**
 * 通用事件: action 见 Actions, content 和 extra 为附带信息
 */
public class BaseEvent {
    private int action;
    private String content;
    private String extra;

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

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
