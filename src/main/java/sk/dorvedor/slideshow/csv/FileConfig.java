package sk.dorvedor.slideshow.csv;

import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * One file's row of setup.csv.
 */
public class FileConfig {

    public boolean isExpired() {
        return false;
    }

    public FileData toFileData(String path) {
        return null;
    }
}
