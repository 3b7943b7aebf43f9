/*
 * Base of the cloud storage grabbers: getGrabber maps a URL prefix to a grabber, and subclasses
 * list folders, sign users in and out, and download folders. processFile and deleteFiles are
 * shared download steps: place or import one downloaded file, and remove local files gone from the
 * source together with their file data rows.
 */
package sk.dorvedor.slideshow.downloader;

import java.io.*;
import java.nio.file.*;
import java.sql.SQLException;
import java.util.*;

import org.slf4j.*;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.utils.Couple;

/** A grabber that downloads folders from a cloud storage; grabber rows name it by the URL prefix {@code <prefix>:}. */
public abstract class AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCloudGrabber.class);

    /** A new grabber for the prefix, null for an unknown one. */
    public static AbstractCloudGrabber getGrabber(String prefix) {
        // Only "dropbox" is known; each call builds a new grabber.
        return "dropbox".equals(prefix) ? new DropboxGrabber() : null;
    }

    public abstract List<Couple<String, String>> listFolders() throws Exception;
    public abstract boolean isAssociatedWithUser();
    public abstract DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception;
    public abstract void loginUser() throws Exception;
    public abstract void logoutUser();
    public abstract String getPrefix();
    public abstract String getName();

    /** Moves a download to CONTENT_PATH/targetFolder/fileName and stores its file data (may be null), or imports it. */
    protected Couple<List<File>, DownloadStatistics> processFile(String targetFolder, String fileName, File tempFile,
            FileDataParser parser, FileData fileData) throws SQLException {
        // A configuration file is imported and deleted, never placed in the content folder, yet
        // still counts as one download.
        if (parser.isConfigFile(fileName)) {
            FileGrabber.importConfig(tempFile);
            return new Couple<>(List.of(), DownloadStatistics.downloaded(1));
        }
        // targetFolder and fileName are joined with "/" under CONTENT_PATH, so fileName may
        // contain subfolders, which mkdirs creates.
        File target = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + fileName);
        try {
            target.getParentFile().mkdirs();
            Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOG.warn("Can't move the download to '{}'", target, ex);
            // If an older copy already exists at the target, it stays in the returned list.
            return new Couple<>(target.exists() ? List.of(target) : List.of(), DownloadStatistics.failed(1));
        }
        if (fileData != null) {
            // Deleting first keeps a single file data row per file name.
            FileDataDao.getInstance().deleteByFileName(fileData.getFileName());
            FileDataDao.getInstance().create(List.of(fileData));
        }
        return new Couple<>(List.of(target), DownloadStatistics.downloaded(1));
    }

    protected void deleteFiles(Set<File> files) throws SQLException {
        // The length of the content path plus one for the separator, so substring yields the name
        // relative to the content folder: with CONTENT_PATH "content", "content/news/a.jpg" gives
        // "news/a.jpg". Each file must therefore lie under CONTENT_PATH.
        int content = new File(FileConstants.CONTENT_PATH).getPath().length() + 1;
        for (File file : files) {
            LOG.info("Deleting '{}', it is no longer in the source", file);
            file.delete();
            FileDataDao.getInstance().deleteByFileName(file.getPath().substring(content));
        }
    }
}
