package sk.dorvedor.slideshow.downloader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * A grabber that downloads folders from a cloud storage.
 */
public abstract class AbstractCloudGrabber {

    public abstract List<Couple<String, String>> listFolders() throws Exception;

    public abstract boolean isAssociatedWithUser();

    public abstract DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception;

    public abstract void loginUser() throws Exception;

    public abstract void logoutUser();

    public abstract String getPrefix();

    public abstract String getName();

    protected Couple<List<File>, DownloadStatistics> processFile(String targetFolder, String fileName, File tempFile,
            FileDataParser parser, FileData fileData) throws SQLException {
        return null;
    }

    protected void deleteFiles(Set<File> files) {
    }
}
