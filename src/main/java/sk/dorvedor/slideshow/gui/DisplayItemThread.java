/*
 * Plays one panel's content: ItemThread's loop calls getScheduledPlaylistId, then getItems, then
 * show and end for each item, and this class renders them. Images are loaded and video players
 * created on the item thread, and the nodes are then handed to PlaylistPanel.setContent through
 * Platform.runLater. Audio goes through ItemThread's music player, and web pages through the
 * panel's lazily made web view. The current MediaPlayer is kept in a volatile field so that pause
 * and end, called from other threads, can reach it.
 */
package sk.dorvedor.slideshow.gui;

import java.io.*;
import java.nio.file.*;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.*;
import javafx.scene.media.*;

import org.slf4j.*;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.*;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.*;

/** Plays a panel's scheduled playlist (images, videos, web pages, audio); the main panel with none plays the content folder. */
public class DisplayItemThread extends ItemThread {

    private static final Logger LOG = LoggerFactory.getLogger(DisplayItemThread.class);
    /**
     * Seconds each content-folder image stays on screen; videos and audio get 0, which
     * ItemThread.play treats as playing until interrupted.
     */
    static final int IMAGE_SECONDS = 10;

    final PlaylistPanel panel;
    private volatile MediaPlayer mediaPlayer;

    DisplayItemThread(PlaylistPanel panel) {
        super("Panel " + panel.getPanelItem().getName());
        this.panel = panel;
    }

    @Override
    protected Long getScheduledPlaylistId() throws SQLException {
        Integer id = panel.getPanelItem().getId();
        // A panel without an id never has a schedule, so the main panel then falls back to the
        // content folder.
        return id == null ? null : AbstractGuiCreator.getScheduledPlaylistId(id.longValue(), LocalDateTime.now());
    }

    @Override
    protected List<Couple<Item, Integer>> getItems(Long playlistId) throws SQLException {
        // Only the main panel falls back to the folder. Other panels without a playlist get an
        // empty list, which ItemThread retries after a pause. Hidden files are dropped from
        // playlists too.
        return playlistId == null && panel.getPanelItem().isMainPanel() ? getContentFolderItems()
                : super.getItems(playlistId).stream().filter(c -> !FileDataChecker.isHidden(c.getFirst().getFileName())).toList();
    }

    /** The content folder's unhidden images (IMAGE_SECONDS each), videos and audio (to their end), subfolders too, in path order. */
    static List<Couple<Item, Integer>> getContentFolderItems() {
        List<Couple<Item, Integer>> result = new ArrayList<>();
        Path root = Path.of(FileConstants.CONTENT_PATH);
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are relative to the content root and sorted as strings, so "a.jpg" comes
            // before "b/x.jpg".
            for (String path : files.filter(Files::isRegularFile).map(file -> root.relativize(file).toString()).sorted().toList()) {
                String ext = FileUtils2.getExtension(path);
                // Extensions are checked against the image, video and audio sets in that order,
                // and files of any other type are ignored.
                ItemType type = FileConstants.IMAGE_EXTENSIONS.contains(ext) ? ItemType.IMAGE
                        : FileConstants.VIDEO_EXTENSIONS.contains(ext) ? ItemType.VIDEO
                        : FileConstants.AUDIO_EXTENSIONS.contains(ext) ? ItemType.AUDIO : null;
                if (type != null && !FileDataChecker.isHidden(path)) {
                    // Images get IMAGE_SECONDS; videos and audio get 0, so they play to their end.
                    result.add(new Couple<>(new Item(path, type, path), type == ItemType.IMAGE ? IMAGE_SECONDS : 0));
                }
            }
        } catch (IOException | UncheckedIOException ex) {
            // A folder that can't be walked logs a warning and returns whatever was collected so
            // far, which may be empty.
            LOG.warn("Can't list the content folder: {}", ex.toString());
        }
        return result;
    }

    @Override
    protected boolean show(Item item, int playId) {
        // Files resolve against CONTENT_PATH, the same root as the folder listing, while web pages
        // use the file name as the URL instead.
        File file = new File(FileConstants.CONTENT_PATH, item.getFileName());
        switch (item.getType()) {
            case IMAGE -> {
                Image image = MediaUtils.loadImage(file);
                // An image that can't be loaded returns false, so the loop skips it without
                // waiting.
                if (image == null) {
                    return false;
                }
                // The image is decoded here, off the JavaFX thread, and only the node swap runs on
                // it.
                Platform.runLater(() -> panel.setContent(createImageView(image)));
            }
            case VIDEO -> {
                MediaPlayer player = new MediaPlayer(new Media(file.toURI().toString()));
                // The callbacks carry this item's playId, so an end or error that arrives after
                // the next item has started is ignored.
                player.setOnEndOfMedia(() -> interruptIfPlayId(playId));
                player.setOnError(() -> {
                    LOG.warn("Can't play '{}': {}", file, player.getError().getMessage());
                    interruptIfPlayId(playId);
                });
                // DEFAULT_VOLUME is a percentage, so 80 becomes 0.8.
                player.setVolume(UserSettings.DEFAULT_VOLUME.getInteger() / 100.0);
                player.setAutoPlay(true);
                // Stored before the view exists, so pause and end can reach the player straight
                // away.
                mediaPlayer = player;
                Platform.runLater(() -> {
                    MediaView view = new MediaView(player);
                    view.setPreserveRatio(true);
                    // The bound fit sizes make the video follow panel resizes while keeping its
                    // ratio inside the panel.
                    view.fitWidthProperty().bind(panel.widthProperty());
                    view.fitHeightProperty().bind(panel.heightProperty());
                    panel.setContent(view);
                });
            }
            case AUDIO -> playAudio(item, playId);
            case WEB_PAGE -> {
                AbstractWebView webView = panel.getWebView();
                if (webView == null) {
                    return false;
                }
                Map<String, String> p = item.getProperties();
                String domains = p.get("allowedDomains"), zoom = p.get("zoom");
                // Properties arrive as strings: allowedDomains is comma-separated, so
                // "a.org,b.org" becomes two entries, which isDomainAllowed trims. A zoom value
                // that isn't an integer makes Integer.valueOf throw, which play catches and treats
                // as unplayable. The progress bar is always off here.
                webView.loadUrl(item.getFileName(), playId, Boolean.parseBoolean(p.get("processKeys")), p.get("javascript"),
                        domains == null ? null : List.of(domains.split(",")), zoom == null ? null : Integer.valueOf(zoom), false);
                // The web view node is swapped in on the JavaFX thread after the URL has started
                // loading.
                Platform.runLater(() -> {
                    panel.setContent(webView.getWebView());
                    webView.show();
                });
            }
        }
        return true;
    }

    @Override
    protected void end(Item item) {
        switch (item.getType()) {
            // mediaPlayer::dispose captures the current player when end runs, so a later video
            // that replaces the field isn't the one disposed.
            case VIDEO -> Platform.runLater(mediaPlayer::dispose);
            case AUDIO -> stopAudio();
            // Blocks until the blank page loads, so it stays off the JavaFX thread.
            case WEB_PAGE -> panel.getWebView().hide();
            default -> { }
        }
    }

    @Override
    protected void pause(boolean pause) {
        // The super call pauses the music player; the video player is paused here too, while
        // ItemThread.play stops counting the item's time.
        super.pause(pause);
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            if (pause) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    @Override
    protected void exit() {
        // Runs from the loop's exit once the thread stops, releasing the panel's browser engine.
        if (panel.webView != null) {
            panel.webView.dispose();
        }
    }

    /** The image scaled by the panel's "scale" property, else by IMAGE_SCALE_TYPE. */
    private ImageView createImageView(Image image) {
        ImageView view = new ImageView(image);
        String scale = panel.getPanelItem().getProperties().get("scale");
        // The panel's "scale" property takes precedence over the global setting and must name an
        // ImageScaleType constant.
        ImageScaleType type = scale != null ? ImageScaleType.valueOf(scale) : UserSettings.IMAGE_SCALE_TYPE.getEnum(ImageScaleType.class);
        // Only FIT keeps the ratio; FILL and STRETCH fill both fit sizes, and FILL first crops
        // through the viewport.
        view.setPreserveRatio(type == ImageScaleType.FIT);
        if (type == ImageScaleType.FILL) {
            // k is the smaller image-to-panel ratio, so the viewport has the panel's shape and
            // fits inside the image. A 2000×1000 image on an 800×800 panel gives k = 1.25 and a
            // 1000×1000 viewport starting at x = 500, y = 0. The sizes used are the panel's
            // preferred sizes.
            double w = panel.getPrefWidth(), h = panel.getPrefHeight(), k = Math.min(image.getWidth() / w, image.getHeight() / h);
            view.setViewport(new Rectangle2D((image.getWidth() - w * k) / 2, (image.getHeight() - h * k) / 2, w * k, h * k));
        }
        view.fitWidthProperty().bind(panel.widthProperty());
        view.fitHeightProperty().bind(panel.heightProperty());
        return view;
    }
}
