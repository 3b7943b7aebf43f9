package sk.dorvedor.slideshow.http;

import java.util.Map;

/**
 * MIME types by lowercase file extension.
 */
public final class MimeType {

    public static final Map<String, String> MIME_TYPES = Map.ofEntries(
            Map.entry("html", "text/html"), Map.entry("htm", "text/html"), Map.entry("css", "text/css"),
            Map.entry("js", "application/javascript"), Map.entry("json", "application/json"), Map.entry("txt", "text/plain"),
            Map.entry("xml", "text/xml"), Map.entry("csv", "text/csv"), Map.entry("svg", "image/svg+xml"),
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("bmp", "image/bmp"), Map.entry("ico", "image/x-icon"),
            Map.entry("mp3", "audio/mpeg"), Map.entry("wav", "audio/wav"), Map.entry("aac", "audio/aac"),
            Map.entry("m4a", "audio/mp4"), Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"),
            Map.entry("flv", "video/x-flv"), Map.entry("pdf", "application/pdf"), Map.entry("zip", "application/zip"));

    private MimeType() {
    }
}
