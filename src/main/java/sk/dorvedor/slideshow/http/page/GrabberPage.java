package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.*;

import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.downloader.AbstractCloudGrabber;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;

/** The downloads page: grabber rows, and Dropbox sign-in, folders and sign-out. */
public class GrabberPage extends AbstractFormPage {

    private final AbstractCloudGrabber dropbox = AbstractCloudGrabber.getGrabber("dropbox");

    public GrabberPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super("Downloads", method, params, files);
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<table><tr><th>URL</th><th>Target</th><th>Clear folder</th><th></th></tr>");
        try {
            for (GrabberData row : GrabberDao.getInstance().getAll()) {
                sb.append("<tr><td>").append(escapeHTML(row.getUrl())).append("</td><td>").append(escapeHTML(row.getFileName()))
                        .append("</td><td>").append(row.isClearFolder() ? "yes" : "no").append("</td><td>");
                writeButton(sb, "/grabber?action=delete&id=" + row.getId(), "Delete");
                sb.append("</td></tr>");
            }
        } catch (Exception ex) {
            LOG.error("Can't list the grabber rows", ex);
        }
        sb.append("</table><h3>URL</h3><form method='post' action='/grabber?action=add'><table>");
        writeFormTableLine(sb, "url", "url", "URL");
        writeFormTableLine(sb, "file_name", "text", "Target file name");
        endForm(sb, "Add").append("<h3>Dropbox</h3>");
        if (!dropbox.isAssociatedWithUser()) {
            writeButton(sb, "/grabber?action=login", "Sign in to Dropbox");
            return;
        }
        try {
            List<Couple<String, String>> folders = dropbox.listFolders();
            sb.append("<form method='post' action='/grabber?action=add'><table><tr><td>Folder:</td><td><select name='folder'>");
            for (Couple<String, String> folder : folders) {
                sb.append("<option value='").append(escapeHTML(folder.getFirst())).append("'>").append(folder.getSecond()).append("</option>");
            }
            sb.append("</select></td></tr>");
            writeFormTableLine(sb, "file_name", "text", "Target folder");
            writeCheckboxTableLine(sb, "clear_folder", "Clear folder");
            endForm(sb, "Add");
        } catch (Exception ex) {
            LOG.warn("Can't list the Dropbox folders", ex);
            sb.append("<p class='error'>Can't list the Dropbox folders: ").append(escapeHTML(ex.getMessage())).append("</p>");
        }
        writeButton(sb, "/grabber?action=logout", "Sign out of Dropbox");
    }

    @Override
    protected void processPost() {
        try {
            switch (String.valueOf(getParam("action"))) {
                case "add" -> add();
                case "delete" -> GrabberDao.getInstance().delete(Long.parseLong(getParam("id")));
                case "login" -> {
                    new Thread(() -> {
                        try {
                            dropbox.loginUser();
                        } catch (Exception ex) {
                            LOG.warn("Dropbox sign-in failed", ex);
                        }
                    }, "dropbox-login").start();
                    resultMessage = "Sign in on the page opened on the player, then reload this page.";
                }
                case "logout" -> dropbox.logoutUser();
                default -> addError("action", "Unknown action");
            }
        } catch (Exception ex) {
            LOG.error("Can't change the downloads", ex);
            addError("action", "Can't change the downloads: " + ex.getMessage());
        }
    }

    private void add() throws Exception {
        String url = getParam("folder") != null ? "dropbox:" + getParam("folder") : getParam("url");
        String fileName = getParam("file_name");
        if (url == null || !url.matches("(?i)https?://.+|dropbox:.+")) {
            addError("url", "Enter an http(s) URL");
        }
        if (fileName == null || fileName.isBlank() || FileUtils2.containsParentReference(fileName)) {
            addError("file_name", "Enter a file or folder name inside the content folder");
        }
        if (!hasErrors()) {
            GrabberDao.getInstance().create(List.of(new GrabberData(url, fileName.strip(), Boolean.parseBoolean(getParam("clear_folder")))));
            resultMessage = "The download was added.";
        }
    }
}
