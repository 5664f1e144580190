/*
 * View model for a list-choice dialog that picks a billing service, offering a localized title and
 * two fixed choices.
 */
package yo.lib.mp.model.ui;

import java.util.List;

import app.locale.LocaleManager;

import collections.ListUtils;

import rs.lib.mp.ui.ChoiceItem;

import billing.BillingServiceIds;

import yo.lib.mp.model.YoModel;

public final class BillingServiceDialogViewModel extends ListChoiceDialogViewModel {
    private final String title;
    private final List<ChoiceItem> items;

    public BillingServiceDialogViewModel() {
        this.title = LocaleManager.getString("Billing service");
        // Ids come from BillingServiceIds, while the labels are literal text that is not
        // localized, unlike the title.
        this.items = ListUtils.asList(new ChoiceItem[]{new ChoiceItem(BillingServiceIds.googlePlayId(), "Google Play", null),
                new ChoiceItem(BillingServiceIds.ruStoreId(), "RuStore", null)});
        getSelectedId();
        YoModel.INSTANCE.getBillingController().getService();
        throw null;
    }

    @Override
    public List<ChoiceItem> getItems() {
        return this.items;
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
