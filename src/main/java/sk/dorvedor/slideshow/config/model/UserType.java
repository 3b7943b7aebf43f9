/*
 * Maps the attributes of one XML user element onto fields through Simple XML. Only name may be
 * absent, and role must name a UserRole constant.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

import sk.dorvedor.slideshow.enums.UserRole;

/** A web interface {@code <user>}. */
public class UserType {
    @Attribute(required = false) private String name;
    @Attribute private String username, password;
    @Attribute private UserRole role;

    public String getName() { return name; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public UserRole getRole() { return role; }
}
