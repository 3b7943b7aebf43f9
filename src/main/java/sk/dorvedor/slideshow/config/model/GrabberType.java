/*
 * url and fileName are required; clearFolder is optional and reads false when the attribute is
 * absent.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** A download {@code <download url fileName clearFolder/>}. */
public class GrabberType {
    @Attribute private String url, fileName;
    @Attribute(required = false) private boolean clearFolder;

    public String getUrl() { return url; }
    public String getFileName() { return fileName; }
    public boolean isClearFolder() { return clearFolder; }
}
