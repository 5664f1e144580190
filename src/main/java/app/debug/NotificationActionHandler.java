/*
 * Acts on an intent opened from a notification, after logging its id to analytics. Checks run in a
 * fixed order and the first match wins: a required version newer than the installed app shows an
 * update dialog, a "landscape" extra shows an open-link dialog, and otherwise the id starts a
 * guide, a sale guide or opens a URL. Dialogs and guides go through the window's surface source,
 * cast to StartupPromoChooser. handleIntent reads the fragment, so it must not run after detach.
 */
package app.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.analytics.Analytics2;
import app.guide.EasterEggTutorial;
import app.guide.SaleGuide;
import app.guide.FenneRenGuide;
import app.device.info.DeviceUtils;
import app.locale.LocaleManager;
import app.startup.StartupPromoChooser;
import app.analytics.Logger;

import java.util.HashMap;
import java.util.Map;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

public class NotificationActionHandler {
	static private String fenneRenAction = "fenneRen"; 
	static private String easterEggAction = "easterPelsaLix";
	static private String saleAction = "sale";
	static private String urlAction = "url";

	private MainFragment fragment;

	public NotificationActionHandler(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void detach() {
		this.fragment = null;
	}
	
	public void handleIntent(Intent intent) {
		String title = intent.getStringExtra(NotificationIntents.TITLE_KEY);
		String text = intent.getStringExtra(NotificationIntents.MESSAGE_KEY);

		String actionName = intent.getStringExtra(NotificationIntents.ID_KEY);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", actionName);
        Analytics2.logEvent("notifications", parameters);

		// A missing or non-numeric versionCode extra leaves -1, meaning no restriction;
		// Integer.parseInt also throws NumberFormatException for null, so a missing extra is
		// logged too. Example: "120" on an app at 110 shows the update dialog.
		int minVersionCode = -1;
        try {
            minVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            Logger.logException(e);
        }
		boolean upgradeAppAction = (minVersionCode != -1) /* notification has version restriction */ &&
				(DeviceUtils.getVersionCode(this.fragment.getActivity()) < minVersionCode) /* current version is older */;

		StartupPromoChooser dialogSurfaceChooser = (StartupPromoChooser)this.fragment.getWin().getSurfaceSource();

		if (upgradeAppAction) {
			dialogSurfaceChooser.showUpdateDialog(title);
			return;
		}

		String url = intent.getStringExtra("landscape");
		if (url != null) {
			dialogSurfaceChooser.showOpenLinkDialog(title, text, url);
			return;
		}

		if (actionName != null) {
			if (DeviceUtils.isEqual(actionName, fenneRenAction)) {
				FenneRenGuide fenneRenGuide = new FenneRenGuide(dialogSurfaceChooser);
				fenneRenGuide.setLaunchRequested(true);
				dialogSurfaceChooser.startGuide(fenneRenGuide);
				return;
			}
			final LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
			// The sale id returns here even when the user doesn't qualify, so it never falls
			// through to the other ids.
			if (DeviceUtils.isEqual(actionName, saleAction)) {
				// only free users who haven't tried the introductory subscription
				if (licenseManager.isFree() && !YoModel.billingModel.getHasUserTriedIntroductorySubscription()) {
					if (!licenseManager.isTemporaryUnlimitedUnableToPayRu()) {
						SaleGuide saleGuide = new SaleGuide(dialogSurfaceChooser);
						saleGuide.setLaunchRequested(true);
						dialogSurfaceChooser.startGuide(saleGuide);
					}
				}
				return;
			}
			if (DeviceUtils.isEqual(actionName, easterEggAction)) {
				EasterEggTutorial hunt = new EasterEggTutorial(dialogSurfaceChooser);
				hunt.setLaunchRequested(true);
				dialogSurfaceChooser.startGuide(hunt);
				return;
			}
			if (DeviceUtils.isEqual(actionName, urlAction)) {
				String actionUrl = intent.getStringExtra("url");
				if (actionUrl == null) return;
				Activity activity = this.fragment.getActivity();
				Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrl));
				try {
					activity.startActivity(viewIntent);
				} catch (ActivityNotFoundException ee) {
					Toast.makeText(activity, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
				} catch (Exception ee) {
					Logger.logException(ee);
				}
				return;
			}
		}
	}
}
