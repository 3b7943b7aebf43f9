package sk.dorvedor.slideshow;

/**
 * The platform's remote API service; the desktop platform offers no API calls of its own.
 */
public class ApiService {
}
