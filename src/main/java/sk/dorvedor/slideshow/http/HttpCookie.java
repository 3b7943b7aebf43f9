package sk.dorvedor.slideshow.http;

/** A cookie to set in the browser. */
public record HttpCookie(String name, String value) {

    public String getHTTPHeader() {
        return name + "=" + value + "; path=/; HttpOnly";
    }
}
