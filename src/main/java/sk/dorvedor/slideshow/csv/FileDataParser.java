/*
 * Parses a folder's setup.csv into per-file timing rows, then prunes stale file_data rows for that
 * folder. parseCsv fills the configs map, keyed by the file name relative to the folder, and
 * getFileDates serves those rows to callers. finalizeProcessing must run after parseCsv, because
 * it deletes every database row of the folder whose file has no entry in the map; on an empty map
 * it drops them all.
 */
package sk.dorvedor.slideshow.csv;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.*;
import java.util.*;
import java.util.function.Function;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.downloader.FileGrabber;

/**
 * Reads a downloaded folder's setup.csv: lines {@code file;start;delete;timeFrom;timeTo} (ISO, empty for none), an
 * optional {@code file;} header, {@code #} comments; {@code #dontprocess} leaves the whole folder alone.
 */
public class FileDataParser {

    private final File targetFolder;
    private final Map<String, FileConfig> configs = new HashMap<>();

    public FileDataParser(File targetFolder) { this.targetFolder = targetFolder; }

    public void parseCsv(InputStream inputStream) throws IOException, DontProcessException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.strip();
            // This test comes before the blank and comment tests and ignores case, so a
            // #DontProcess line anywhere aborts the whole parse, even after earlier rows were
            // stored.
            if (line.toLowerCase(Locale.US).startsWith("#dontprocess")) {
                throw new DontProcessException("setup.csv contains " + line);
            }
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("file;")) {
                // The padding guarantees five fields, and the -1 limit keeps trailing empty
                // strings: a bare line a.jpg becomes a.jpg;;;; and gives four null values. A later
                // row for the same file replaces the earlier one.
                String[] f = (line + ";;;;").split(";", -1);
                // A malformed value makes the java.time parser throw DateTimeParseException, which
                // ends parseCsv.
                configs.put(f[0], new FileConfig(parse(f[1], LocalDateTime::parse), parse(f[2], LocalDateTime::parse),
                        parse(f[3], LocalTime::parse), parse(f[4], LocalTime::parse)));
            }
        }
    }

    private static <T> T parse(String value, Function<String, T> parser) {
        return value.isBlank() ? null : parser.apply(value.strip());
    }

    /** Drops the file data of this folder's files that no longer exist or no longer have a row in setup.csv. */
    public void finalizeProcessing() throws SQLException {
        // This is the folder's path relative to CONTENT_PATH plus a slash. For example,
        // CONTENT_PATH content and folder content/news give news/. The folder must lie inside
        // CONTENT_PATH.
        String prefix = targetFolder.getPath().substring(new File(FileConstants.CONTENT_PATH).getPath().length() + 1) + "/";
        for (FileData fileData : FileDataDao.getInstance().getAll()) {
            String name = fileData.getFileName();
            // Files in subfolders match the prefix too and are looked up under their deeper
            // relative name, such as sub/x.jpg.
            if (name.startsWith(prefix) && (!configs.containsKey(name.substring(prefix.length()))
                    || !new File(FileConstants.CONTENT_PATH, name).exists())) {
                FileDataDao.getInstance().delete(fileData.getId());
            }
        }
    }

    public FileConfig getFileDates(String relativeFileName) { return configs.get(relativeFileName); }

    public boolean isConfigFile(String relativeFileName) { return FileGrabber.isConfigXml(relativeFileName); }
}
