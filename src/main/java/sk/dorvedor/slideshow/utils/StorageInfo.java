/*
 * Immutable pair of a storage path and its description, both fixed in the constructor and only
 * read afterwards.
 */
package sk.dorvedor.slideshow.utils;

/**
 * A storage the player can use: its path and a description for the user.
 */
public class StorageInfo {

    private final String path;
    private final String desc;

    public StorageInfo(String path, String desc) {
        this.path = path;
        this.desc = desc;
    }

    public String getPath() {
        return path;
    }

    public String getDesc() {
        return desc;
    }
}
