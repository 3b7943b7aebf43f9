/*
 * Runs DropboxGrabber against a client whose list and download calls answer from two maps, and
 * checks counts, deletions, setup.csv rules, configuration import and long listings. notifyCode is
 * tested with two overlapping sign-ins, and FileGrabber runs twice against a local HTTP server
 * that answers a conditional request with 304.
 */
package sk.dorvedor.slideshow.downloader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.dropbox.core.*;
import com.dropbox.core.http.HttpRequestor.Header;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.stone.StoneSerializer;
import com.dropbox.core.v2.*;
import com.dropbox.core.v2.common.PathRoot;
import com.dropbox.core.v2.files.*;
import com.sun.net.httpserver.HttpServer;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.settings.UserSettings;

/** FileGrabber against a local HTTP server; DropboxGrabber against a fake Dropbox client, and its sign-in callback. */
class GrabberTest {

    /**
     * Shared by the raw client and the DbxClientV2 built around it.
     */
    private static final DbxRequestConfig CONFIG = new DbxRequestConfig("test");
    /**
     * Maps a remote folder path to its listed entries; contents maps a file path to the text a
     * download returns.
     */
    private final Map<String, List<Metadata>> folders = new HashMap<>();
    private final Map<String, String> contents = new HashMap<>();

    static {
        DatabaseManager.loadDatabase();
        PlatformDependentFactoryImpl.init();
        new File(FileConstants.TEMP_PATH).mkdirs();
    }

    /** The path in a (non-public) list_folder or download argument. */
    private static String path(Object arg) { return arg.toString().replaceAll(".*\"path\":\"([^\"]*)\".*", "$1"); }

    /**
     * Records the content and builds metadata named after the last path segment and sized by the
     * content length; id, dates and rev are the same for every file.
     */
    private Metadata file(String path, String content) {
        contents.put(path, content);
        return FileMetadata.newBuilder(path.substring(path.lastIndexOf('/') + 1), "id:1", new Date(0), new Date(0), "0123456789",
                content.length()).withPathLower(path).build();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs a grabber whose client answers from the maps; a "fail" path fails to download. */
    private String grab() throws Exception {
        var files = new DbxUserFilesRequests(new DbxRawClientV2(CONFIG, DbxHost.DEFAULT, null, null) {
            @Override
            @SuppressWarnings("unchecked")
            public <A, R, E> R rpcStyle(String h, String p, A arg, boolean n, StoneSerializer<A> a, StoneSerializer<R> r, StoneSerializer<E> e) {
                List<Metadata> all = folders.get(path(arg)); // one page of at most the asked limit
                // Answers with the first min(limit, size) entries under a fixed cursor; hasMore is
                // true only when entries remain past the limit.
                int limit = Integer.parseInt(arg.toString().replaceAll(".*\"limit\":(\\d+).*", "$1"));
                return (R) new ListFolderResult(new ArrayList<>(all.subList(0, Math.min(limit, all.size()))), "cursor", all.size() > limit);
            }

            @Override
            public <A, R, E> DbxDownloader<R> downloadStyle(String h, String p, A arg, boolean n, List<Header> hs,
                    StoneSerializer<A> a, StoneSerializer<R> r, StoneSerializer<E> e) throws DbxException {
                // A download of any path containing fail throws, so fail.png counts as failed and
                // its local copy stays.
                if (path(arg).contains("fail")) {
                    throw new DbxException("unreachable");
                }
                return new DbxDownloader<>(null, new ByteArrayInputStream(contents.get(path(arg)).getBytes()));
            }

            // No auth headers and no token refresh, so only the overridden calls answer.
            @Override protected void addAuthHeaders(List<Header> headers) { }
            @Override public DbxRefreshResult refreshAccessToken() { return null; }
            @Override protected boolean canRefreshAccessToken() { return false; }
            @Override protected boolean needsRefreshAccessToken() { return false; }
            @Override protected DbxRawClientV2 withPathRoot(PathRoot pathRoot) { return this; }
        });
        var grabber = new DropboxGrabber();
        // Sets the grabber's private client directly, so no sign-in runs; files() hands out the
        // prepared requests.
        field(DropboxGrabber.class, "client").set(grabber, new DbxClientV2(CONFIG, "token") {
            @Override
            public DbxUserFilesRequests files() { return files; }
        });
        return grabber.downloadFiles("/src", "dbx", true).toString();
    }

    @Test
    void downloadFiles() throws Exception {
        File dir = new File(FileConstants.CONTENT_PATH, "dbx");
        FileUtils.deleteDirectory(dir);
        new File(dir, "sub").mkdirs();
        // Three local files holding "same": one matches the remote, one fails to download, and one
        // is missing from the remote.
        for (String name : List.of("same.png", "fail.png", "stale.png")) {
            FileUtils.write(new File(dir, name), "same", "UTF-8");
        }
        // Lets c.xml be imported as configuration, which sets the device name to Dbx.
        UserSettings.EXTERNAL_CONFIG_IMPORT.setValue(true);
        // setup.csv gives a.png a start time far ahead and old.png a delete time in the past. With
        // the subfolder the run yields 3 downloaded, same.png unchanged, 1 skipped and fail.png
        // failed.
        folders.put("/src", List.of(file("/src/setup.csv", "file;start;delete;timeFrom;timeTo\na.png;2099-01-01T00:00;;;\nold.png;;2000-01-01T00:00\n"),
                file("/src/c.xml", "<configuration><settings><setting key='DEVICE_NAME' value='Dbx'/></settings></configuration>"),
                file("/src/a.png", "a"), file("/src/old.png", "o"), file("/src/same.png", "same"), file("/src/fail.png", "f"),
                FolderMetadata.newBuilder("sub", "id:2").withPathLower("/src/sub").build()));
        folders.put("/src/sub", List.of(file("/src/sub/b.png", "b")));
        assertEquals("downloaded=3, notChanged=1, skipped=1, failed=1", grab());
        UserSettings.EXTERNAL_CONFIG_IMPORT.setValue(false);
        assertEquals("Dbx", UserSettings.DEVICE_NAME.getString(), "imported");
        assertEquals("b", Files.readString(new File(dir, "sub/b.png").toPath()));
        // After the run the failed file keeps its local copy, while stale.png (absent remotely)
        // and old.png (past its delete time) are gone.
        assertTrue(new File(dir, "fail.png").exists() && !new File(dir, "stale.png").exists() && !new File(dir, "old.png").exists());
        assertTrue(FileDataDao.getInstance().getAll().stream().anyMatch(f -> f.getFileName().equals("dbx/a.png") && f.getStartWhen() != null));

        // A setup.csv holding only #dontprocess: nothing is downloaded, one skip is counted, and
        // earlier files stay.
        folders.put("/src", List.of(file("/src/setup.csv", "#dontprocess\n"), file("/src/c.png", "c")));
        assertEquals("downloaded=0, notChanged=0, skipped=1, failed=0", grab());
        assertTrue(!new File(dir, "c.png").exists() && new File(dir, "a.png").exists());
        List<Metadata> many = new ArrayList<>();
        // 600 entries in one folder, to check that a long listing is downloaded in full.
        for (int i = 0; i < 600; i++) {
            many.add(file("/src/" + i + ".png", "x"));
        }
        folders.put("/src", many);
        assertEquals("downloaded=600, notChanged=0, skipped=0, failed=0", grab());
    }

    @Test
    void notifyCode() throws Exception {
        // A state that no sign-in is waiting for is refused.
        assertFalse(DropboxGrabber.notifyCode(Map.of("state", "x")));
        var receiver = field(DropboxGrabber.class, "VERIFICATION_CODE_RECEIVER").get(null);
        Field waiter = field(receiver.getClass(), "waitUnlessSignaled");
        var logins = new Thread[2]; // the second releases the first, whose end must not drop the second's wait
        for (int i = 0; i < 2; i++) {
            Object before = waiter.get(receiver);
            // Each sign-in should end in an exception; a failed assertThrows there ends only that
            // thread, not the test.
            logins[i] = new Thread(() -> assertThrows(Exception.class, new DropboxGrabber()::loginUser));
            logins[i].setDaemon(true);
            logins[i].start();
            // The field changes once this sign-in is waiting, so the second starts only after the
            // first waits.
            while (waiter.get(receiver) == before) {
                Thread.sleep(10);
            }
        }
        logins[0].join(5000);
        String state = ((DbxSessionStore) field(DropboxGrabber.class, "DBX_SESSION_STORE").get(null)).get();
        assertFalse(DropboxGrabber.notifyCode(Map.of("state", "wrong" + state)));
        // The state followed by |x, together with a code, is accepted and ends the waits.
        assertTrue(DropboxGrabber.notifyCode(Map.of("state", state + "|x", "code", "c")));
        logins[1].join(5000);
        assertNull(waiter.get(receiver));
    }

    @Test
    void downloadsUrlOnlyWhenChanged() throws Exception {
        int[] bodies = {0};
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", x -> {
            // Any If-Modified-Since header counts as unchanged and gets 304 with length -1, which
            // sends no body; otherwise the answer is 200 with the five bytes of "image".
            boolean modified = !x.getRequestHeaders().containsKey("If-Modified-Since");
            x.sendResponseHeaders(modified ? 200 : 304, modified ? 5 : -1);
            if (modified) {
                bodies[0]++;
                x.getResponseBody().write("image".getBytes());
            }
            x.close();
        });
        server.start();
        var target = new File(FileConstants.CONTENT_PATH, "grab/a.png");
        target.delete();
        // Empties the target and the grabber table, so the first run must download.
        GrabberDao.getInstance().deleteAll();
        GrabberDao.getInstance().create(List.of(new GrabberData("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png", "grab/a.png", false)));
        new FileGrabber().run();
        // The second run asks conditionally and gets 304, leaving the file as it was and the body
        // count at 1.
        new FileGrabber().run(); // unchanged
        server.stop(0);
        assertEquals("image", Files.readString(target.toPath()));
        assertEquals(1, bodies[0]);
    }
}
