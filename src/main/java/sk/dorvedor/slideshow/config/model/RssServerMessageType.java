/*
 * title is required and description optional, null when absent; both are attributes, not child
 * elements.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** An RSS message {@code <rssMessage title description/>}. */
public class RssServerMessageType {
    @Attribute private String title;
    @Attribute(required = false) private String description;

    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
