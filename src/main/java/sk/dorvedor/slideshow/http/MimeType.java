package sk.dorvedor.slideshow.http;

import java.util.HashMap;
import java.util.Map;

/** MIME types by lowercase file extension. */
public final class MimeType {

    public static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        for (String entry : ("html,htm=text/html css=text/css js=application/javascript json=application/json txt=text/plain "
                + "xml=text/xml csv=text/csv svg=image/svg+xml png=image/png jpg,jpeg=image/jpeg gif=image/gif bmp=image/bmp "
                + "ico=image/x-icon mp3=audio/mpeg wav=audio/wav aac=audio/aac m4a=audio/mp4 mp4,m4v=video/mp4 flv=video/x-flv "
                + "pdf=application/pdf zip=application/zip").split(" ")) {
            String[] pair = entry.split("=");
            for (String ext : pair[0].split(",")) {
                MIME_TYPES.put(ext, pair[1]);
            }
        }
    }
}
