/*
 * LitePal model holding a contact's name, phone, email and remarks. Only id can be read back here,
 * and LitePal assigns it when the row is saved.
 */
package quasanix.security.db.models;

import org.litepal.crud.DataSupport;

public class DarkContact extends DataSupport {
    private long id;
    private String name;
    private String phone;
    private String email;
    private String remarks;

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
