package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <users>} with {@code <user>} entries. */
public class UsersType {
    @ElementList(inline = true, required = false, entry = "user") private List<UserType> user;

    public List<UserType> getUser() { return user; }
}
