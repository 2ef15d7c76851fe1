/*
 * LitePal model for one stored entry: its path, label, suffix, size, encryptName, thumbnail, icon,
 * last-modified time and an isFile flag. Size is kept as a String. Global.SFileList holds lists of
 * these objects.
 */
package quasanix.security.db.models;

import org.litepal.crud.DataSupport;

public class SFile extends DataSupport {
    private long id;
    private String path;
    private String label;
    private String suffix;
    private String size;
    private String encryptName;
    private String thumbnail;
    private String icon;
    private long lastModifyTime;
    private boolean isFile;

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getEncryptName() {
        return encryptName;
    }

    public void setEncryptName(String encryptName) {
        this.encryptName = encryptName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    /**
     * The boolean field isFile is exposed as isFile() and setFile(boolean), not as getIsFile or
     * setIsFile.
     */
    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }
}
