package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the web interface's pages: processes the request, then renders the page with its
 * messages and form lines. Field values come from params.
 */
public abstract class AbstractFormPage {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractFormPage.class);

    protected final NanoHTTPD.Method method;
    protected final Map<String, String> params;
    protected final Map<String, String> files;
    protected String resultMessage;
    private final Map<String, String> errors = new LinkedHashMap<>();

    protected AbstractFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        this.method = method;
        this.params = params;
        this.files = files;
    }

    protected abstract String getPageHeader();

    protected abstract void writePage(StringBuilder sb);

    protected abstract void process();

    /** Processes the request and renders the page body. */
    public String getPage() {
        process();
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>").append(getPageHeader()).append("</h2>");
        if (resultMessage != null) {
            sb.append("<p class='message'>").append(escapeHTML(resultMessage)).append("</p>");
        }
        for (String error : errors.values()) {
            sb.append("<p class='error'>").append(escapeHTML(error)).append("</p>");
        }
        writePage(sb);
        return sb.toString();
    }

    protected boolean isPost() {
        return method == NanoHTTPD.Method.POST;
    }

    protected String getParam(String name) {
        return params.get(name);
    }

    protected void addError(String fieldName, String message) {
        errors.merge(fieldName, message, (a, b) -> a + "; " + b);
    }

    protected boolean hasErrors() {
        return !errors.isEmpty();
    }

    protected void appendHelp(StringBuilder sb, String helpText) {
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                .append(helpText).append("</span></span>");
    }

    /** The type is written as given, so a caller may add attributes after it; passwords and files are not echoed. */
    protected void writeFormTableLine(StringBuilder sb, String name, String type, String label) {
        boolean echo = !type.startsWith("password") && !type.startsWith("file");
        sb.append("<tr><td><label for='").append(name).append("'>").append(label).append(":</label></td>")
                .append("<td><input class='textbox' type='").append(type).append("' name='").append(name)
                .append("' id='").append(name).append("' value='")
                .append(echo ? escapeHTML(getParam(name)) : "").append("'/></td></tr>");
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
        sb.append("<tr><td><label for='").append(name).append("'>").append(label).append(":</label></td>")
                .append("<td><input type='checkbox' name='").append(name).append("' id='").append(name)
                .append("' value='true'").append("true".equalsIgnoreCase(getParam(name)) ? " checked" : "")
                .append(disabled ? " disabled/>" : "/><input type='hidden' name='" + name + "' value='false'/>");
        if (help != null) {
            appendHelp(sb, help);
        }
        sb.append("</td></tr>");
    }

    public static String escapeHTML(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
