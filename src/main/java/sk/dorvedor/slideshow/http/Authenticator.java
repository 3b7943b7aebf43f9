package sk.dorvedor.slideshow.http;

import sk.dorvedor.slideshow.database.entity.AccessUser;

/**
 * Signs users in by Basic authorization or session cookie.
 */
public class Authenticator {

    public AccessUser authenticate(String authorizationHeader, String sessionCookieValue) {
        return null;
    }

    public void logout(String sessionCookieValue) {
    }
}
