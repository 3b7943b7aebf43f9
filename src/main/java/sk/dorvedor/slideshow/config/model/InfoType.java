package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;

/** Section {@code <info>}: the description of the configuration (left out of the import hash). */
public class InfoType {
    @Element(required = false) private String description;

    public String getDescription() { return description; }
}
