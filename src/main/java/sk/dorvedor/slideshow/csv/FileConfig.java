/*
 * Holds one parsed setup.csv row and turns it into a FileData entity for the database, converting
 * its local date-times to instants.
 */
package sk.dorvedor.slideshow.csv;

import java.time.*;

import sk.dorvedor.slideshow.database.entity.FileData;

/** One file's row of setup.csv: start and delete time, daily time window; each may be null. */
public record FileConfig(LocalDateTime start, LocalDateTime delete, LocalTime timeFrom, LocalTime timeTo) {

    /**
     * The file counts as expired once the delete time is now or past; a null delete time never
     * expires.
     */
    public boolean isExpired() { return delete != null && !delete.isAfter(LocalDateTime.now()); }

    /**
     * Date-times are read in the system default zone, so the same row gives different instants on
     * machines in different zones.
     */
    public FileData toFileData(String path) {
        FileData fileData = new FileData(path, start == null ? null : start.atZone(ZoneId.systemDefault()).toInstant(),
                delete == null ? null : delete.atZone(ZoneId.systemDefault()).toInstant());
        fileData.setTimeFrom(timeFrom);
        fileData.setTimeTo(timeTo);
        return fileData;
    }
}
