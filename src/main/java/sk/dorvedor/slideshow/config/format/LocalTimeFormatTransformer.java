/*
 * Converts by LocalTime.parse and toString; toString leaves out zero seconds, which parse accepts,
 * and malformed text throws DateTimeParseException.
 */
package sk.dorvedor.slideshow.config.format;

import java.time.LocalTime;

import org.simpleframework.xml.transform.Transform;

/** Simple XML transform for {@link LocalTime} values in ISO format. */
public class LocalTimeFormatTransformer implements Transform<LocalTime> {

    @Override
    public LocalTime read(String value) { return LocalTime.parse(value); }

    @Override
    public String write(LocalTime value) { return value.toString(); }
}
