package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.settings.UserSettings;

/** Lets a new administrator password be set with a code shown on the player's screen. */
public class ResetPasswordPage extends AbstractFormPage {

    // One code at a time; a wrong guess drops it, so it can't be found by trying.
    private static String code;

    public ResetPasswordPage(NanoHTTPD.Method method, Map<String, String> params) {
        super("Reset password", method, params, null);
    }

    @Override
    protected void writePage(StringBuilder sb) {
        if (!UserSettings.ALLOW_RESET_PASSWORD.getBoolean()) {
            sb.append("<p>Password reset is not allowed on this device.</p>");
            return;
        }
        writeButton(sb, "/reset_password?show_code=true", "Show a code on the screen");
        sb.append("<form method='post' action='/reset_password'><table>");
        writeFormTableLine(sb, "code", "text", "Code from the screen");
        writeFormTableLine(sb, "new_password", "password", "New admin password");
        endForm(sb, "Set password").append("<p><a href='/login'>Login</a></p>");
    }

    @Override
    protected void processPost() {
        String password = getParam("new_password");
        if (!UserSettings.ALLOW_RESET_PASSWORD.getBoolean()) {
            return;
        }
        synchronized (ResetPasswordPage.class) {
            if (params.containsKey("show_code")) {
                code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
                PlatformDependentFactory.showToast("Password reset code: " + code, true);
                resultMessage = "The code is shown on the player's screen.";
            } else if (code == null || !code.equals(getParam("code"))) {
                code = null;
                addError("code", "Wrong code, show a new one");
            } else if (password == null || password.isEmpty()) {
                addError("new_password", "Enter the new password");
            } else {
                try {
                    AccessUserDao.getInstance().updatePassword("admin", password);
                    code = null;
                    resultMessage = "The admin password was changed.";
                } catch (SQLException ex) {
                    LOG.error("Can't change the admin password", ex);
                    addError("", "Can't change the password");
                }
            }
        }
    }
}
