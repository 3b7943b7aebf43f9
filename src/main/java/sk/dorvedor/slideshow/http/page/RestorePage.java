/*
 * Imports a configuration in two POSTs. The first copies the uploaded XML into TEMP_PATH under a
 * fresh random token, has RestoreService validate it and keeps the returned sections, so writePage
 * switches from the upload form to one row per section with the token in a hidden field. The
 * second POST sends that token back with the ticked import- and delete- boxes, hands all params to
 * RestoreService.importFromXml and deletes the kept file whatever the outcome.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.utils.Couple;

/** The configuration import page: upload an XML (kept in TEMP_PATH under a token), then import the chosen sections. */
public class RestorePage extends AbstractFormPage {

    private String token;
    /**
     * Null until an upload validates, so writePage shows the upload form on a first visit or after
     * a failed upload.
     */
    private List<Couple<String, Object>> sections;

    public RestorePage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super("Import configuration", method, params, files);
    }

    @Override
    protected void writePage(StringBuilder sb) {
        if (sections == null) {
            sb.append("<form method='post' action='/restore' enctype='multipart/form-data'><table>");
            writeFormTableLine(sb, "config", "file' accept='.xml", "Configuration file");
            endForm(sb, "Upload");
            return;
        }
        sb.append("<form method='post' action='/restore'><input type='hidden' name='token' value='").append(token).append("'/><table>");
        for (Couple<String, Object> section : sections) {
            // Section names use underscores and labels use spaces: screen_layouts_playlists_items
            // is labelled screen layouts playlists items, while its field stays
            // import-screen_layouts_playlists_items.
            String name = section.getFirst(), words = name.replace('_', ' ');
            if (name.equals("description")) {
                // The description comes from the uploaded file, so it is HTML-escaped before it
                // goes into the page.
                sb.append("<tr><td>Description:</td><td>").append(escapeHTML(section.getSecond().toString())).append("</td></tr>");
                continue;
            }
            writeCheckboxTableLine(sb, "import-" + name, "Import " + words + " (" + section.getSecond() + ")");
            // RestoreService has no delete option for these two.
            if (!name.matches("settings|triggers")) {
                writeCheckboxTableLine(sb, "delete-" + name, "Delete existing " + words);
            }
        }
        endForm(sb, "Import");
    }

    @Override
    protected void processPost() {
        // A form with neither a token (second step) nor an uploaded file (first step) was sent
        // empty.
        if (getParam("token") == null && files.get("config") == null) {
            addError("config", "Choose a configuration file");
            return;
        }
        File file = null;
        try {
            if (getParam("token") == null) {
                token = UUID.randomUUID().toString();
                file = tokenFile(token);
                FileUtils.copyFile(new File(files.get("config")), file);
                sections = RestoreService.validateContent(file);
                // Clearing file keeps the copy for the import step; if the copy or the validation
                // throws, file is still set and finally deletes it.
                file = null;
            } else {
                // Here finally always deletes the file, so one token serves one import only.
                file = tokenFile(getParam("token"));
                RestoreService.importFromXml(file, params);
                // A missing checkbox parses as false, so the screen reloads only when layouts were
                // among the imported sections.
                if (Boolean.parseBoolean(getParam("import-screen_layouts_playlists_items"))) {
                    PlatformDependentFactory.reloadScreenLayout();
                }
                resultMessage = "The configuration was imported.";
            }
        } catch (ConfigurationException ex) {
            addError("config", ex.getMessage() + (ex.getCause() == null ? "" : ": " + ex.getCause()));
        } catch (IOException | IllegalArgumentException ex) {
            LOG.error("Can't keep the uploaded configuration", ex);
            addError("config", "Can't read the uploaded file");
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    // UUID.fromString rejects anything else, so the token can't point outside TEMP_PATH.
    private static File tokenFile(String token) {
        return new File(FileConstants.TEMP_PATH + "restore-" + UUID.fromString(token) + ".xml");
    }
}
