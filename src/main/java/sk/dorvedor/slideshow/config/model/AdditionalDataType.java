/*
 * The type attribute is required; the text content is optional and stays null when absent.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.*;

/** Extra data {@code <data type="HARDWARE_DRIVER">text</data>}. */
public class AdditionalDataType {
    @Attribute private String type;
    @Text(required = false) private String value;

    public String getType() { return type; }
    public String getValue() { return value; }
}
