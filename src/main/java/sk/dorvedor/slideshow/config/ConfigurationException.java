/*
 * Checked exception that carries a message together with the exception that caused it.
 */
package sk.dorvedor.slideshow.config;

/** Thrown when a configuration XML is invalid or can't be imported. */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Exception cause) {
        super(message, cause);
    }
}
