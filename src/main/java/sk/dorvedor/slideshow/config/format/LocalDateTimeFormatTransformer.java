/*
 * Converts by LocalDateTime.parse and toString; toString leaves out zero seconds, which parse
 * still accepts, and malformed text throws DateTimeParseException.
 */
package sk.dorvedor.slideshow.config.format;

import java.time.LocalDateTime;

import org.simpleframework.xml.transform.Transform;

/** Simple XML transform for {@link LocalDateTime} values in ISO format. */
public class LocalDateTimeFormatTransformer implements Transform<LocalDateTime> {

    @Override
    public LocalDateTime read(String value) { return LocalDateTime.parse(value); }

    @Override
    public String write(LocalDateTime value) { return value.toString(); }
}
