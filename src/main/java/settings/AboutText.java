/*
 * Supplies locale-dependent HTML and text fragments for an about screen. These are a header with
 * system info, plus the cid in debug builds, a social page link for non-Russian locales, a forum
 * link for East Slavic locales that have a cid, and a made-in-Russia line in Russian or English.
 */
package settings;

import app.locale.LocaleManager;
import text.StringUtils;
import debug.DebugFlags;
import device.DeviceInfo;
import yo.core.options.AppOptions;

public final class AboutText {
    public final String getHeaderText() {
        String deviceInfo = DeviceInfo.getSystemInfo();
        if (DebugFlags.debug) {
            // The appended block carries a <br/> before the cid because the header is rendered as
            // HTML; normalize is applied only to this block.
            deviceInfo = deviceInfo + StringUtils.normalize("           \n                <br/>cid=" + AppOptions.getCid() + "\n                ");
        }
        return deviceInfo;
    }

    public final String getFacebookLink() {
        if (!LocaleManager.isRussian()) {
            return "Follow the project: <a href=\"http://facebook.com/skyviewer\" target=\"_blank\">facebook.com/skyviewer</a><br/>\n";
        }
        return "";
    }

    public final String getForumLink() {
        // Both conditions must hold; without a cid the forum paragraph is empty even for East
        // Slavic locales.
        if (AppOptions.getCid() != null && LocaleManager.isEastSlavic()) {
            return "Задайте нам вопрос или сообщите о проблеме.\n    <a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода SkyViewer на 4PDA</a><br/>\n    <br/>\n    ";
        }
        return "";
    }

    public final String getMadeInRussiaText() {
        if (LocaleManager.isEastSlavic()) {
            return "Сделано в России, с любовью.";
        }
        return "Made in Russia with Love.";
    }
}
