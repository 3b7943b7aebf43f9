package sk.dorvedor.slideshow.http.page;

import static sk.dorvedor.slideshow.localization.Localization.getString;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.utils.SendInfoUtils;

/** The problem report page: an e-mail and a message, sent to the vendor server with the recent log. */
public class ReporterFormPage extends AbstractFormPage {

    private static final Deque<String> LOG_TAIL = new ArrayDeque<>();

    public ReporterFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(getString("reporter"), method, params, files);
    }

    /** Keeps the last lines written to stderr, where the log goes, for the reports; call it once at start. */
    public static void captureLog() {
        PrintStream err = System.err;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (LOG_TAIL) {
                    if (b != '\n') {
                        line.write(b);
                        return;
                    }
                    LOG_TAIL.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                    if (LOG_TAIL.size() > 300) {
                        LOG_TAIL.poll();
                    }
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    public static boolean sendReport(String email, String message) {
        String log;
        synchronized (LOG_TAIL) {
            log = String.join("\n", LOG_TAIL);
        }
        try {
            int status = SendInfoUtils.post("/api/report", Map.of("deviceId", PlatformDependentFactory.getDeviceId(),
                    "build", BuildInfo.BUILD, "email", email, "message", message, "log", log));
            LOG.info("Report sent, server answered {}", status);
            return status / 100 == 2;
        } catch (Exception ex) {
            LOG.warn("Can't send the report", ex);
            return false;
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<p>").append(getString("reporter_help_screen")).append("</p><form method='post' action='/reporter'><table>");
        writeFormTableLine(sb, "email", "email", getString("reporter_email"));
        sb.append("<tr><td><label for='message'>").append(getString("reporter_message"))
                .append(":</label></td><td><textarea name='message' id='message' rows='8' cols='50'>")
                .append(resultMessage == null ? escapeHTML(getParam("message")) : "").append("</textarea></td></tr>");
        endForm(sb, getString("send"));
    }

    @Override
    protected void processPost() {
        String email = params.getOrDefault("email", "");
        String message = params.getOrDefault("message", "");
        if (!email.contains("@") || email.length() < 6 || message.length() < 10) {
            addError("report", getString("report_fill_data"));
        } else if (sendReport(email, message)) {
            resultMessage = getString("report_sent");
        } else {
            addError("report", getString("cant_send_report"));
        }
    }
}
