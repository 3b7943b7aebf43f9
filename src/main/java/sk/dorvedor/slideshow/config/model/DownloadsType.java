package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <downloads>} with {@code <download>} entries. */
public class DownloadsType {
    @ElementList(inline = true, required = false, entry = "download") private List<GrabberType> download;

    public List<GrabberType> getDownload() { return download; }
}
