/*
 * Both attributes are required, so a content element missing itemId or length fails to
 * deserialize.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** A playlist entry {@code <content itemId length/>}. */
public class ContentType {
    @Attribute private long itemId;
    @Attribute private int length;

    public long getItemId() { return itemId; }
    public int getLength() { return length; }
}
