package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <rssMessages>} with {@code <rssMessage>} entries. */
public class RssMessagesType {
    @ElementList(inline = true, required = false, entry = "rssMessage") private List<RssServerMessageType> rssMessage;

    public List<RssServerMessageType> getRssMessage() { return rssMessage; }
}
