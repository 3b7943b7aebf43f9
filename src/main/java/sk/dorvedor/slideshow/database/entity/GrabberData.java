/*
 * Holds one grabber row: the source URL, the target name under the content folder, and whether the
 * cloud download clears the folder first.
 */
package sk.dorvedor.slideshow.database.entity;

/** A remote folder the grabber downloads into a content file or folder. */
public class GrabberData {

    /**
     * Null until setId is called.
     */
    private Long id;
    private final String url, fileName;
    /**
     * Passed to AbstractCloudGrabber.downloadFiles; the http(s) download path doesn't read it.
     */
    private final boolean clearFolder;

    public GrabberData(String url, String fileName, boolean clearFolder) {
        this.url = url;
        this.fileName = fileName;
        this.clearFolder = clearFolder;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUrl() { return url; }
    public String getFileName() { return fileName; }
    public boolean isClearFolder() { return clearFolder; }
}
