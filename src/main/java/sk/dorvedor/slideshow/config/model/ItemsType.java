/*
 * Holds item children directly; getItem returns an immutable empty list instead of null when there
 * are none.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <items>}. */
public class ItemsType {
    @ElementList(inline = true, required = false, entry = "item") private List<ItemType> item;

    public List<ItemType> getItem() { return item == null ? List.of() : item; }
}
