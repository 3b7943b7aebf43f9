/*
 * Checked exception that FileDataParser.parseCsv throws when setup.csv asks for its folder to be
 * skipped.
 */
package sk.dorvedor.slideshow.csv;

/** Thrown by setup.csv to tell that its folder must not be processed. */
public class DontProcessException extends Exception {

    public DontProcessException(String message) { super(message); }
}
