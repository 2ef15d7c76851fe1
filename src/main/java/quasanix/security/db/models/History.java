/*
 * LitePal model pairing an encryptName with a long time value. Only id can be read back through
 * this class.
 */
package quasanix.security.db.models;

import org.litepal.crud.DataSupport;

public class History extends DataSupport {
    private long id;
    private String encryptName;
    private long time;

    public long getId() {
        return id;
    }

    public void setEncryptName(String encryptName) {
        this.encryptName = encryptName;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
