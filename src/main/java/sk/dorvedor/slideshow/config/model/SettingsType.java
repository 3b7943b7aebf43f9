/*
 * Holds setting children directly; getSetting returns null rather than an empty list when there
 * are none.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <settings>}. */
public class SettingsType {
    @ElementList(inline = true, required = false, entry = "setting") private List<SettingType> setting;

    public List<SettingType> getSetting() { return setting; }
}
