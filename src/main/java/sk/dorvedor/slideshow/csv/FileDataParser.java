package sk.dorvedor.slideshow.csv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads setup.csv of a downloaded folder.
 */
public class FileDataParser {

    private final File targetFolder;

    public FileDataParser(File targetFolder) {
        this.targetFolder = targetFolder;
    }

    public void parseCsv(InputStream inputStream) throws IOException, DontProcessException {
    }

    public void finalizeProcessing() throws SQLException {
    }

    public FileConfig getFileDates(String relativeFileName) {
        return null;
    }

    public boolean isConfigFile(String relativeFileName) {
        return false;
    }
}
