/*
 * Message object carrying a single int action code.
 */
package quasanix.security.event;

public class AppLockActivityEvent {
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
