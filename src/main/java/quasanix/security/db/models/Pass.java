/*
 * Database row, stored through LitePal's DataSupport base class, that holds a single MD5 string.
 */
package quasanix.security.db.models;

import org.litepal.crud.DataSupport;

public class Pass extends DataSupport {
    private String MD5;

    public String getMD5() {
        return MD5;
    }

    public void setMD5(String MD5) {
        this.MD5 = MD5;
    }
}
