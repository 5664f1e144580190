package yo.lib.mp.window.edit

import app.locale.LocaleManager

/**
 * The editor's last look at the landscape as it will be saved: the window shows it under the
 * "Preview" title until the user goes on with the next button.
 */
class PreviewPage : GlPage(LocaleManager.getString("Preview"))
