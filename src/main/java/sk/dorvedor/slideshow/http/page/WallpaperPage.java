/*
 * Shows one file field and, on POST, accepts the upload only if ImageIO can decode it, copies it
 * over INTERNAL_PATH/wallpaper and reloads the screen layout so the new background appears.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.imageio.ImageIO;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;

/** The dialog that uploads the image shown behind the content. */
public class WallpaperPage extends AbstractFormPage {

    public WallpaperPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super("Wallpaper", method, params, files);
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<form method='post' action='/ajax/wallpaper' enctype='multipart/form-data'><table>");
        writeFormTableLine(sb, "wallpaper", "file' accept='image/*", "Image");
        endForm(sb, "Upload");
    }

    @Override
    protected void processPost() {
        String upload = files.get("wallpaper");
        try {
            // ImageIO.read returns null when no installed reader recognises the data, so a
            // non-image gets the same error as no file at all.
            if (upload == null || ImageIO.read(new File(upload)) == null) {
                addError("wallpaper", "Choose an image file");
                return;
            }
            // The fixed name without an extension means each upload replaces the previous
            // wallpaper.
            Files.copy(Paths.get(upload), Paths.get(FileConstants.INTERNAL_PATH, "wallpaper"), StandardCopyOption.REPLACE_EXISTING);
            PlatformDependentFactory.reloadScreenLayout();
            resultMessage = "The wallpaper was set.";
        } catch (IOException ex) {
            LOG.error("Can't set the wallpaper", ex);
            addError("wallpaper", "Can't save the image");
        }
    }
}
