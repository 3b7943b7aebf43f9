package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <additionalData>} with {@code <data>} entries. */
public class AdditionalDatasType {
    @ElementList(inline = true, required = false, entry = "data") private List<AdditionalDataType> data;

    public List<AdditionalDataType> getData() { return data; }
}
