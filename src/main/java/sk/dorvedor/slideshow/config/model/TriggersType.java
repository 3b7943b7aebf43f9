/*
 * Both are child elements holding text, not attributes, and either one is null when it is absent
 * from triggers.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;

/** Section {@code <triggers>}: the trigger editor workspace (JSON) and the generated code. */
public class TriggersType {
    @Element(required = false) private String workspace, code;

    public String getWorkspace() { return workspace; }
    public String getCode() { return code; }
}
