/*
 * Converts by LocalDate.parse and toString, both using yyyy-MM-dd text; malformed text throws
 * DateTimeParseException.
 */
package sk.dorvedor.slideshow.config.format;

import java.time.LocalDate;

import org.simpleframework.xml.transform.Transform;

/** Simple XML transform for {@link LocalDate} values in ISO format. */
public class LocalDateFormatTransformer implements Transform<LocalDate> {

    @Override
    public LocalDate read(String value) { return LocalDate.parse(value); }

    @Override
    public String write(LocalDate value) { return value.toString(); }
}
