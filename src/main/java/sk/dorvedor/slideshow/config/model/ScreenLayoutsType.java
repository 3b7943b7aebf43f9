/*
 * Holds screenLayout children directly; unlike the item and playlist lists, getScreenLayout
 * returns null when there are none.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <screenLayouts>}. */
public class ScreenLayoutsType {
    @ElementList(inline = true, required = false, entry = "screenLayout") private List<ScreenLayoutType> screenLayout;

    public List<ScreenLayoutType> getScreenLayout() { return screenLayout; }
}
