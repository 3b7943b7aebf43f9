/*
 * Holds one immutable RSS message: its title, description and validity window.
 */
package sk.dorvedor.slideshow.database.entity;

import java.time.Instant;

/** A message of the player's RSS feed, valid between two optional instants. */
public class RssServerMessage {

    private final String title, description;
    /**
     * Either bound may be null; nothing checks that validFrom comes before validTo.
     */
    private final Instant validFrom, validTo;

    public RssServerMessage(String title, String description, Instant validFrom, Instant validTo) {
        this.title = title;
        this.description = description;
        this.validFrom = validFrom;
        this.validTo = validTo;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public Instant getValidFrom() { return validFrom; }
    public Instant getValidTo() { return validTo; }
}
