/*
 * Downloads every grabber row in turn. run calls grab for each row; grab sends http(s) URLs to
 * download, which fetches one file conditionally, and passes other URLs to the cloud grabber named
 * by their prefix. Configuration XML files are imported instead of stored, and the screen layout
 * is reloaded once at the end if anything changed.
 */
package sk.dorvedor.slideshow.downloader;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.apache.commons.io.FileUtils;
import org.slf4j.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;

/** Downloads the grabber rows: http(s) URLs into CONTENT_PATH, {@code <prefix>:<folder>} through a cloud grabber. */
public class FileGrabber implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(FileGrabber.class);

    @Override
    public void run() {
        // A failing row is logged and doesn't stop the rows after it.
        boolean changed = false;
        try {
            for (GrabberData row : GrabberDao.getInstance().getAll()) {
                try {
                    changed |= grab(row);
                } catch (Exception ex) {
                    LOG.warn("Can't download '{}'", row.getUrl(), ex);
                }
            }
        } catch (Exception ex) {
            LOG.error("Can't read the grabber rows", ex);
        }
        // refresh comes first, so it runs every time, even when a row has already changed.
        if (FileDataChecker.refresh() || changed) {
            PlatformDependentFactory.reloadScreenLayout();
        }
    }

    private boolean grab(GrabberData row) throws Exception {
        String url = row.getUrl(), name = row.getFileName();
        // Names with a parent reference are rejected before they are joined to CONTENT_PATH.
        if (FileUtils2.containsParentReference(name)) {
            throw new IOException("Invalid file name " + name);
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return download(url, name);
        }
        // Without a colon, indexOf gives -1, which is clamped to 0, so the prefix is empty and
        // getGrabber returns null. For "dropbox:abc", colon is 7, the prefix is "dropbox" and the
        // folder id is "abc".
        int colon = Math.max(url.indexOf(':'), 0);
        AbstractCloudGrabber grabber = AbstractCloudGrabber.getGrabber(url.substring(0, colon));
        if (grabber == null || !grabber.isAssociatedWithUser()) {
            LOG.warn("No signed-in grabber for '{}'", url);
            return false;
        }
        File folder = new File(FileConstants.CONTENT_PATH, name);
        folder.mkdirs();
        // Comparing the listings before and after catches deleted files, which the downloaded
        // count misses.
        Set<File> before = new HashSet<>(FileUtils.listFiles(folder, null, true));
        DownloadStatistics statistics = grabber.downloadFiles(url.substring(colon + 1), name, row.isClearFolder());
        LOG.info("Downloaded '{}': {}", url, statistics);
        return statistics.getDownloaded() > 0 || !before.equals(new HashSet<>(FileUtils.listFiles(folder, null, true)));
    }

    /** Downloads unless unchanged since the local copy (If-Modified-Since); true when the file changed. */
    private boolean download(String url, String fileName) throws IOException {
        File target = new File(FileConstants.CONTENT_PATH, fileName);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        connection.setIfModifiedSince(target.lastModified()); // 0 (no file) sends none
        int code = connection.getResponseCode();
        // A 304 means the server copy is no newer than the local one, so nothing is fetched.
        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return false;
        } else if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP status " + code);
        }
        // Every row uses one fixed temporary name; run downloads the rows one after another.
        File temp = new File(FileConstants.TEMP_PATH + "grabber.tmp");
        FileUtils.copyInputStreamToFile(connection.getInputStream(), temp); // closes the stream
        // The config file is imported and not kept; the method returns false because importConfig
        // reloads the layout itself when needed.
        if (isConfigXml(fileName)) {
            importConfig(temp);
            return false;
        }
        // contentEquals is false when the target doesn't exist yet, so a first download counts as
        // changed; an unchanged download stays in the temporary file.
        boolean changed = !FileUtils.contentEquals(temp, target);
        if (changed) {
            target.getParentFile().mkdirs();
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.info("Downloaded '{}' into '{}'", url, target);
        }
        // Copies the server time to the target so the next If-Modified-Since sends it; this also
        // happens when the content was unchanged.
        if (connection.getLastModified() != 0) {
            target.setLastModified(connection.getLastModified());
        }
        return changed;
    }

    public static boolean isConfigXml(String fileName) {
        return UserSettings.EXTERNAL_CONFIG_IMPORT.getBoolean() && fileName.toLowerCase(Locale.US).endsWith(".xml");
    }

    /** Imports a downloaded configuration XML (the hash skips an unchanged one) and deletes it. */
    static void importConfig(File file) {
        // Reloads only when the import reports a change; the file is deleted either way.
        if (RestoreService.importFromXml(file, ConfigImportType.DELETE)) {
            PlatformDependentFactory.reloadScreenLayout();
        }
        file.delete();
    }
}
