/*
 * Connects the slideshow to a Dropbox account and mirrors a chosen Dropbox folder tree into a
 * local content folder. Login opens the authorization page in a browser and blocks in a shared
 * receiver until the HTTP server passes the redirect parameters to notifyCode; the tokens are then
 * written to a token file. getClient reads that file on first use and caches the client for later
 * listing and download calls. downloadFiles parses an optional setup.csv first, then walks folders
 * recursively, fetches new or changed files through one temp file and can delete local files that
 * were not kept.
 */
package sk.dorvedor.slideshow.downloader;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Grabber that downloads files from selected Dropbox folder.
 */
public class DropboxGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(DropboxGrabber.class);
    private static final String REDIRECT_URL = "http://127.0.0.1:8080/public/callback/dropbox";
    /**
     * One shared request configuration, backed by an OkHttp client, serves the login flow, the
     * token exchange and every client built in getClient.
     */
    private static final DbxRequestConfig REQUEST_CONFIG = DbxRequestConfig.newBuilder("Slideshow")
            .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
            .build();
    /**
     * The file exists only after a finished login and is removed by logoutUser, so its presence is
     * what isAssociatedWithUser reports.
     */
    private static final File TOKEN_FILE = new File(FileConstants.INTERNAL_PATH + "/dropbox-token");
    /**
     * A single static receiver, so the static notifyCode called by the HTTP server reaches the
     * same object that loginUser is blocked on.
     */
    private static final LocalVerificationCodeReceiver VERIFICATION_CODE_RECEIVER = new LocalVerificationCodeReceiver();
    /**
     * Every file is downloaded into this same path before processFile handles it, so downloads
     * must not overlap.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "dropbox.tmp");
    private static final int MAX_FOLDERS = 500;
    private static final int MAX_FILES = 2000;
    /**
     * Holds the value that the authorization step stores for the current login. notify checks the
     * redirect state against it, and finishFromRedirect reads it again. A new login overwrites the
     * value held for an earlier one.
     */
    private static final DbxSessionStore DBX_SESSION_STORE = new DbxSessionStore() {
        private volatile String value;

        @Override
        public String get() {
            return value;
        }

        @Override
        public void set(String value) {
            this.value = value;
        }

        @Override
        public void clear() {
            this.value = null;
        }
    };
    /**
     * Read once from a classpath resource; if reading or parsing fails, the static block throws
     * and the class cannot be initialized.
     */
    private static final DbxAppInfo DBX_APP_INFO;

    // Load app info
    static {
        try (InputStream inputStream = DropboxGrabber.class.getClassLoader().getResourceAsStream("dropbox-credentials.json")) {
            DBX_APP_INFO = DbxAppInfo.Reader.readFully(inputStream);
        } catch (IOException | JsonReadException ex) {
            throw new RuntimeException("Can't load Dropbox client secrets", ex);
        }
    }

    /**
     * Created lazily by getClient and reused afterwards.
     */
    private DbxClientV2 client;

    @Override
    public List<Couple<String, String>> listFolders() throws Exception {
        Set<Couple<String, String>> folders = new HashSet<>();

        // The non-recursive listing puts top-level folders in the list even when the recursive
        // listing below stops at the limit before reaching all of them.
        List<Metadata> metadataList = getMetadataList("", MAX_FOLDERS, false);
        metadataList.addAll(getMetadataList("", MAX_FOLDERS, true));

        for (Metadata file : metadataList) {
            if (file instanceof FolderMetadata) {
                FolderMetadata folder = (FolderMetadata) file;
                // The visible label is the HTML-escaped display path. Folders that carry a shared
                // folder id get a localized "shared" suffix, for example "/Photos (shared)".
                String fileName = AbstractFormPage.escapeHTML(file.getPathDisplay())
                        + (folder.getSharedFolderId() == null ? "" : " (" + Localization.getString("shared") + ")");
                folders.add(new Couple<>(folder.getPathLower(), fileName));
            }
        }

        // Order
        List<Couple<String, String>> result = new ArrayList<>(folders);
        // Sorting uses the lower-case path rather than the label, so the order does not depend on
        // the shared suffix.
        Collections.sort(result, (o1, o2) -> o1.getFirst().compareToIgnoreCase(o2.getFirst()));
        return result;
    }

    @Override
    public boolean isAssociatedWithUser() {
        // Only checks that the token file exists; its content is not read until getClient runs.
        return TOKEN_FILE.exists();
    }

    @Override
    public DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception {
        // Lists only the direct children of the source folder; subfolders are listed one at a time
        // inside downloadFilesNested.
        List<Metadata> fileList = getMetadataList(sourceFolderId, MAX_FILES, false);
        LOG.debug("Downloading {} files from Dropbox folder '{}' into folder '{}'",
                fileList.size(), sourceFolderId, targetFolderName);

        File targetFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        // Snapshot of every local file under the target folder, including nested ones. Whatever is
        // not reported as kept later becomes a candidate for deletion.
        Set<File> currentFileSet = new HashSet<>(FileUtils.listFiles(targetFolder, null, true));

        FileDataParser fileDataParser = new FileDataParser(targetFolder);

        // Parse config file, if present
        for (Metadata file : fileList) {
            // The name match ignores case here. The CSV is parsed before any download so that
            // per-file settings are known when downloadFile looks them up.
            if (file instanceof FileMetadata && file.getName().equalsIgnoreCase("setup.csv")) {
                try (InputStream inputStream = client.files().download(file.getPathLower()).getInputStream()) {
                    try {
                        fileDataParser.parseCsv(inputStream);
                    } catch (DontProcessException ex) {
                        LOG.warn("Won't unpack Dropbox folder '{}': {}", sourceFolderId, ex.getMessage());
                        // The folder is skipped as a whole, and no file is downloaded or deleted.
                        return DownloadStatistics.skipped(1);
                    }
                }
                // Only the first matching setup file is used.
                break;
            }
        }

        Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, "", fileList, fileDataParser);
        // Downloaded, unchanged and failed-but-present files all appear in the returned list, so
        // after this step the set holds only local files that no longer match a kept Dropbox
        // entry.
        currentFileSet.removeAll(couple.getFirst());

        // Delete old files
        if (clearFolder) {
            deleteFiles(currentFileSet);
        }

        // Runs after downloads and deletions so that the parser sees the final set of files.
        fileDataParser.finalizeProcessing();

        return couple.getSecond();
    }

    @Override
    public void loginUser() throws Exception {
        LOG.debug("Login for Dropbox");

        // OFFLINE access asks Dropbox for a refresh token, which getClient later uses to build a
        // credential that can renew itself. The session store receives the value that the redirect
        // state is checked against.
        DbxWebAuth.Request authRequest = DbxWebAuth.newRequestBuilder()
                .withRedirectUri(REDIRECT_URL, DBX_SESSION_STORE)
                .withTokenAccessType(TokenAccessType.OFFLINE)
                .build();

        String url = new DbxWebAuth(REQUEST_CONFIG, DBX_APP_INFO).authorize(authRequest);
        PlatformDependentFactory.openInBrowser(url);

        // Blocks for up to eight minutes. The token file is written inside waitForCode, so
        // loginUser returns normally only after the tokens have been stored.
        VERIFICATION_CODE_RECEIVER.waitForCode();
    }

    /**
     * Notification from HTTP server that user got authorization code from Dropbox.
     *
     * @param params Request parameters from the Dropbox redirect.
     * @return True if code could be used.
     */
    public static boolean notifyCode(Map<String, String> params) {
        // Convert map
        Map<String, String[]> redirectParams = new HashMap<>();
        // The Dropbox redirect handler expects multi-valued parameters, so each single value is
        // wrapped in a one-element array.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            redirectParams.put(entry.getKey(), new String[]{entry.getValue()});
        }
        return VERIFICATION_CODE_RECEIVER.notify(redirectParams);
    }

    @Override
    public void logoutUser() {
        LOG.debug("Logout for Dropbox");
        // Removes only the stored token. A client that getClient has already cached in an instance
        // stays in that instance's field.
        TOKEN_FILE.delete();
    }

    @Override
    public String getPrefix() {
        return "dropbox";
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    /**
     * List files from selected folder, optionally including folders inside.
     *
     * @param folderPath Folder path. Can't be {@code null}.
     * @param limit Maximum number of results.
     * @param recursive Whether to include entries from nested folders.
     * @return List of metadata files.
     * @throws IOException On error.
     * @throws DbxException On error.
     */
    private List<Metadata> getMetadataList(String folderPath, int limit, boolean recursive) throws IOException, DbxException {
        DbxUserFilesRequests filesRequests = getClient().files();

        // Non-downloadable entries are excluded. The limit doubles as the page size requested from
        // the server.
        ListFolderResult result = filesRequests.listFolderBuilder(folderPath)
                .withIncludeNonDownloadableFiles(false)
                .withRecursive(recursive)
                .withLimit((long) limit)
                .start();
        List<Metadata> entries = result.getEntries();
        // The size is checked before each continuation page, and a fetched page is appended whole,
        // so the result can exceed the limit. For example, with a limit of 500, a first page of
        // 300 entries followed by a page of 400 ends with 700.
        while (result.getHasMore() && entries.size() < limit) {
            result = filesRequests.listFolderContinue(result.getCursor());
            entries.addAll(result.getEntries());
        }

        // A leftover cursor means entries were dropped; this is only logged and the partial list
        // is returned.
        if (result.getHasMore()) {
            LOG.warn("Only first {} entries are displayed from Drobpox", limit);
        }

        return entries;
    }

    /**
     * Download files from Dropbox folder structure (calls itself recursively).
     *
     * @param targetFolderName Name of the target folder.
     * @param folderName Current folder name.
     * @param fileList File list that is inside in this folder.
     * @param fileDataParser File data parser.
     *
     * @return List of downloaded files and statistic.
     *
     * @throws Exception On error.
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String targetFolderName, String folderName,
            List<Metadata> fileList, FileDataParser fileDataParser) throws Exception {
        // Results from this folder and from all folders below it are merged into one list and one
        // statistics object for the caller.
        List<File> downloadedFiles = new ArrayList<>();
        DownloadStatistics statistics = DownloadStatistics.empty();
        for (Metadata file : fileList) {
            String extension = FileUtils2.getExtension(file.getName());

            if (file instanceof FolderMetadata) {
                // Create a directory
                File folder = new File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getName());
                // mkdir fails when the folder already exists, so only a failure that leaves no
                // directory is logged. Processing continues either way.
                if (!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }

                // Download files from the directory
                List<Metadata> nestedFileList = getMetadataList(file.getPathLower(), MAX_FILES, false);
                // The subfolder name plus a slash becomes the prefix for everything inside it.
                Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, folderName + file.getName() + "/", nestedFileList, fileDataParser);
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            } else if (!"setup.csv".equals(file.getName())
                    && file instanceof FileMetadata
                    && (UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    || FileConstants.ALL_EXTENSIONS.contains(extension)
                    || FileConstants.APK_EXTENSIONS.contains(extension))) {
                // Download file
                Couple<List<File>, DownloadStatistics> couple = downloadFile((FileMetadata) file, targetFolderName, folderName + file.getName(), fileDataParser);
                // Files skipped because of the setup.csv name, their type or their extension add
                // nothing to the list or the statistics.
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            }
        }
        return new Couple<>(downloadedFiles, statistics);
    }

    /**
     * Download one file from Dropbox.
     *
     * @param fileMetadata File metadata.
     * @param targetFolder Target folder where to save the file.
     * @param fileName Name of target file.
     * @param fileDataParser Data parser. Can't be {@code null}.
     *
     * @return List of local files to keep (downloaded, unchanged, or kept after a failed download) and statistics.
     *
     * @throws SQLException On database error.
     */
    private Couple<List<File>, DownloadStatistics> downloadFile(FileMetadata fileMetadata, String targetFolder,
            String fileName, FileDataParser fileDataParser) throws SQLException {
        // Check if already exists
        FileConfig fileConfig = fileDataParser.getFileDates(fileName);
        // Stays null when setup.csv has no entry for this file, and is otherwise built from that
        // entry.
        FileData fileData = null;
        if (fileConfig != null) {
            // An expired file returns an empty list, so when clearFolder is set, any local copy is
            // deleted by downloadFiles.
            if (fileConfig.isExpired()) {
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            }
            fileData = fileConfig.toFileData(targetFolder + "/" + fileName);
        }
        File targetFile = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + fileName);
        // The download is skipped only when all of these hold: the size matches, the local copy is
        // at least as new as the server time, there is no CSV entry, and the file is not a config
        // file. For example, a 1024-byte local file with a newer timestamp and no CSV row counts
        // as not changed.
        if (targetFile.exists()
                && targetFile.length() == fileMetadata.getSize()
                && targetFile.lastModified() >= fileMetadata.getServerModified().getTime()
                && fileData == null
                && !fileDataParser.isConfigFile(fileName)) {
            return new Couple<>(Collections.singletonList(targetFile), DownloadStatistics.notChanged(1));
        }

        // Download
        try (FileOutputStream output = new FileOutputStream(TEMP_FILE)) {
            // Overwrites the shared temp file; the content is handed on to processFile only after
            // the stream has closed.
            getClient().files().download(fileMetadata.getPathLower()).download(output);
        } catch (IOException | DbxException ex) {
            LOG.warn("Can't download file [{}] from Dropbox to [{}]", fileMetadata.getPathLower(), TEMP_FILE, ex);
            // One failed file is counted and the rest of the folder continues; an existing local copy is kept.
            return new Couple<>(targetFile.exists() ? Collections.singletonList(targetFile) : Collections.emptyList(), DownloadStatistics.failed(1));
        }

        // processFile builds the returned list and statistics for a successful download.
        return processFile(targetFolder, fileName, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Get Dropbox client. If there is already an opened session, use it.
     *
     * @return Opened client. It expects opened token file.
     * @throws IOException If the user token can't be loaded.
     */
    private DbxClientV2 getClient() throws IOException {
        // The client is built once per instance. A later change to the token file has no effect on
        // an instance that already has a client.
        if (client == null) {
            try {
                // Load token
                String content = FileUtils.readFileToString(TOKEN_FILE, StandardCharsets.UTF_8);

                // The presence of the quoted key is enough to choose the JSON format. The JSON
                // form builds a refreshable credential from the stored tokens and the app key and
                // secret. Anything else is used as a plain access token.
                if (content.contains("\"accessToken\"")) {
                    // New format
                    Tokens tokens = JsonUtils.INSTANCE.fromJson(content, Tokens.class);
                    client = new DbxClientV2(REQUEST_CONFIG, new DbxCredential(
                            tokens.getAccessToken(),
                            tokens.getExpiresAt(),
                            tokens.getRefreshToken(),
                            DBX_APP_INFO.getKey(),
                            DBX_APP_INFO.getSecret()));
                } else {
                    // Old token format
                    client = new DbxClientV2(REQUEST_CONFIG, content);
                }
            } catch (IOException | JsonParseException ex) {
                // Read and JSON errors are both reported as IOException, keeping only the original
                // message text.
                throw new IOException("Can't load user token: " + ex);
            }
        }
        return client;
    }

    /**
     * Receiver of the verification code from Dropbox login.
     */
    private static class LocalVerificationCodeReceiver {

        /**
         * Set only while a login is waiting; notify uses it both as the flag that someone is
         * waiting and as the way to wake them.
         */
        private volatile Semaphore waitUnlessSignaled;

        /**
         * Filled by notify just before it releases the semaphore, and checked after the wait to
         * tell a real callback apart from a release by a newer login.
         */
        private volatile Map<String, String[]> params;

        public void waitForCode() throws Exception {
            // Clears parameters left over from an earlier attempt so that they cannot finish this
            // one.
            params = null;
            // A previous waiter that is woken this way finds its params null and fails with "no
            // response" instead of blocking until its own timeout.
            if (waitUnlessSignaled != null) {
                // Release a previous waiter, if any
                waitUnlessSignaled.release();
            }
            // Wait for the callback with a long timeout
            Semaphore semaphore = new Semaphore(0);
            // Each call waits on its own semaphore, so a release from a newer login wakes only the
            // older call.
            waitUnlessSignaled = semaphore;
            boolean signaled;
            try {
                signaled = semaphore.tryAcquire(8, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for code");
            }
            // The field is cleared only when it still belongs to this call, so a newer login's
            // semaphore is never removed.
            if (waitUnlessSignaled == semaphore) {
                waitUnlessSignaled = null;
            }
            // Covers both a timeout and a wake-up caused by a newer login.
            if (!signaled || params == null) {
                throw new IOException("User authorization failed, no response");
            }

            // Finish
            DbxAuthFinish authFinish = new DbxWebAuth(REQUEST_CONFIG, DBX_APP_INFO).finishFromRedirect(REDIRECT_URL, DBX_SESSION_STORE, params);
            // The expiry time can be null, which is why Tokens stores it as a Long.
            Tokens tokens = new Tokens(authFinish.getAccessToken(), authFinish.getRefreshToken(), authFinish.getExpiresAt());
            // The tokens are saved in the JSON format that getClient detects by its "accessToken"
            // key.
            FileUtils.write(TOKEN_FILE, JsonUtils.INSTANCE.toJson(tokens), StandardCharsets.UTF_8);
        }

        private boolean notify(Map<String, String[]> params) {
            // A callback that arrives with no login waiting is rejected, so stray redirects change
            // nothing.
            if (waitUnlessSignaled == null) {
                LOG.warn("Got notify code from Dropbox, but there is no one waiting for it");
                return false;
            }

            // The state must begin with the value stored for the current login; if the value is
            // missing or empty, or the state is shorter than it, the callback is refused.
            String token = DBX_SESSION_STORE.get();
            String[] states = params.get("state");
            String state = states != null && states.length > 0 ? states[0] : null;
            // Only the prefix of the state, as long as the stored value, is compared, and
            // MessageDigest.isEqual compares those bytes.
            if (token == null || token.isEmpty() || state == null || state.length() < token.length()
                    || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), state.substring(0, token.length()).getBytes(StandardCharsets.UTF_8))) {
                LOG.warn("Got notify code from Dropbox with missing or wrong state, ignoring it");
                return false;
            }

            // The parameters must be stored before the release, because the woken waiter reads
            // them right after it acquires the semaphore.
            this.params = params;
            waitUnlessSignaled.release();
            return true;
        }

    }

    /**
     * Tokens object stored in file.
     */
    public static class Tokens {

        /**
         * All three fields are written to and read from the token file as JSON.
         */
        private String accessToken;
        private String refreshToken;
        private Long expiresAt;

        /**
         * Lets the JSON reader create an empty instance before it fills in the fields.
         */
        public Tokens() {
        }

        /**
         * Used after a login completes; expiresAt keeps whatever the token exchange returned,
         * including null.
         */
        public Tokens(String accessToken, String refreshToken, Long expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public Long getExpiresAt() {
            return expiresAt;
        }

        public void setExpiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
        }

    }

}
