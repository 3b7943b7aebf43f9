package sk.dorvedor.slideshow.http;

/**
 * A cookie to set in the browser.
 */
public class HttpCookie {

    private final String name;
    private final String value;

    public HttpCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getHTTPHeader() {
        return name + "=" + value + "; path=/; HttpOnly";
    }
}
