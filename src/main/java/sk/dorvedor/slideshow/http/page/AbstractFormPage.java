package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the web interface's pages: processes the request, then renders the page, its messages and form lines from params. */
public abstract class AbstractFormPage {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractFormPage.class);

    protected final Method method;
    protected final Map<String, String> params;
    protected final Map<String, String> files;
    protected String resultMessage;
    private final List<String> errors = new ArrayList<>();
    private String header;

    protected AbstractFormPage(Method method, Map<String, String> params, Map<String, String> files) {
        this.method = method;
        this.params = params;
        this.files = files;
    }

    protected AbstractFormPage(String header, Method method, Map<String, String> params, Map<String, String> files) {
        this(method, params, files);
        this.header = header;
    }

    protected String getPageHeader() {
        return header;
    }

    protected abstract void writePage(StringBuilder sb);

    protected void process() {
        if (isPost()) {
            processPost();
        }
    }

    protected void processPost() {
    }

    public String getPage() {
        process();
        StringBuilder sb = new StringBuilder("<h2>").append(getPageHeader()).append("</h2>");
        if (resultMessage != null) {
            sb.append("<p class='message'>").append(escapeHTML(resultMessage)).append("</p>");
        }
        errors.forEach(error -> sb.append("<p class='error'>").append(escapeHTML(error)).append("</p>"));
        writePage(sb);
        return sb.toString();
    }

    protected boolean isPost() {
        return method == Method.POST;
    }

    protected String getParam(String name) {
        return params.get(name);
    }

    protected void addError(String fieldName, String message) {
        errors.add(message);
    }

    protected boolean hasErrors() {
        return !errors.isEmpty();
    }

    protected void appendHelp(StringBuilder sb, String helpText) {
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>").append(helpText)
                .append("</span></span>");
    }

    private static StringBuilder label(StringBuilder sb, String name, String label) {
        return sb.append("<tr><td><label for='").append(name).append("'>").append(label).append(":</label></td><td><input ");
    }

    /** The type is written as given, so a caller may add attributes after it; files are not echoed. */
    protected void writeFormTableLine(StringBuilder sb, String name, String type, String label) {
        label(sb, name, label).append("class='textbox' type='").append(type).append("' name='").append(name).append("' id='")
                .append(name).append("' value='").append(type.startsWith("file") ? "" : escapeHTML(getParam(name))).append("'/></td></tr>");
    }

    protected void writeCheckboxTableLine(StringBuilder sb, String name, String label) {
        writeCheckboxTableLine(sb, name, label, null, false);
    }

    protected void writeCheckboxTableLine(StringBuilder sb, String name, String label, String help) {
        writeCheckboxTableLine(sb, name, label, help, false);
    }

    /**
     * A checked box posts true; the hidden field after it posts false when unchecked (the first
     * value of a name wins). A disabled box posts nothing, so its setting keeps its value.
     */
    protected void writeCheckboxTableLine(StringBuilder sb, String name, String label, String help, boolean disabled) {
        label(sb, name, label).append("type='checkbox' name='").append(name).append("' id='").append(name).append("' value='true'")
                .append("true".equalsIgnoreCase(getParam(name)) ? " checked" : "")
                .append(disabled ? " disabled/>" : "/><input type='hidden' name='" + name + "' value='false'/>");
        if (help != null) {
            appendHelp(sb, help);
        }
        sb.append("</td></tr>");
    }

    protected static void writeButton(StringBuilder sb, String action, String label) {
        sb.append("<form method='post' action='").append(action).append("'><input type='submit' class='button' value='").append(label)
                .append("'/></form>");
    }

    protected static StringBuilder endForm(StringBuilder sb, String button) {
        return sb.append("</table><input type='submit' class='button' value='").append(button).append("'/></form>");
    }

    public static String escapeHTML(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
