/*
 * Binds a SettingsScreen model to preferences loaded from an XML resource, where each model item
 * id must match a preference key. onCreateSettings loads the resource, builds the model items and
 * binds them; onResume binds them again, onPause saves the model options, and onDestroy disposes
 * the listeners. List items sync both ways: ListValueListener pushes model changes into the
 * preference, and the preference change callback writes the user's choice back into the model
 * while suppressing that listener's echo.
 */
package settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.settings3.SettingsScreen
import app.model.StoreConfig
import yo.ui.settings.core.DisplayContainer
import yo.ui.settings.core.ItemStream
import yo.ui.settings.core.SettingsGroup
import yo.ui.settings.core.SettingsListItem
import yo.ui.settings.core.SwitchItem
import rs.core.event.ObjectEventListener
import yo.host.ui.options.CustomListPreference

abstract class SettingsPreferenceFragment(private val preferencesResId: Int) : BasePreferenceFragment() {
    /**
     * Lazy, so createModel runs once, on the first read of model, not during construction.
     */
    private val modelLazy = lazy { createModel() }

    /**
     * @return model instance, which is used by this fragment.
     */
    val model: SettingsScreen
        get() = modelLazy.value

    /**
     * Keeps every model subscription so it can be removed before rebinding; without this, each
     * refresh would add another listener.
     */
    private val itemBindings = ArrayList<ItemBinding>()

    /**
     * Base class for item to pref bindings.
     */
    abstract inner class ItemBinding(item: DisplayContainer) : ObjectEventListener<Any?> {
        abstract fun dispose()
    }

    /**
     * Called only when the base class found the activity ready. Setting the immersive flag again
     * by OR leaves the flags unchanged if the base already added it.
     */
    override fun onCreateSettings(savedInstanceState: Bundle?) {
        addPreferencesFromResource(preferencesResId)
        model.buildItems()
        refreshItems()
        if (StoreConfig.usesImmersiveMode()) {
            val decorView = requireActivity().window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    abstract fun createModel(): SettingsScreen

    private fun deactivateModel() {
        model.saveOptions()
    }

    private fun releaseItemBindings() {
        for (binding in itemBindings) {
            binding.dispose()
        }
        itemBindings.clear()
    }

    /**
     * Entries and entry values come from the values and keys of the same map, so entry i is the
     * label for value i. selected.value must be non-null, or !! throws NullPointerException.
     */
    private fun bindListPreference(pref: CustomListPreference, item: SettingsListItem) {
        pref.setTitle(item.title)
        pref.setDialogTitle(item.title)
        pref.setEntries(item.valueLabels.values.toTypedArray<CharSequence>())
        pref.setEntryValues(item.valueLabels.keys.toTypedArray<CharSequence>())
        pref.setValue(item.selected.value)
        selectListValue(pref, item.selected.value!!)
    }

    /**
     * Sets the summary to the label that matches value; if value is not among the entry values,
     * the summary is left as it was. Example: values ["a","b"], labels ["A","B"] and value "b"
     * give index 1 and the summary "B".
     */
    private fun selectListValue(pref: CustomListPreference, value: String) {
        val values = pref.entryValues
        val index = values.asList().indexOf(value)
        if (index != -1) {
            pref.setSummary(pref.entries[index])
        }
    }

    /**
     * Throws IllegalStateException naming the id if the preference is missing. Stream items need a
     * SwitchPreferenceCompat and list items need a CustomListPreference; any other preference type
     * makes the cast throw ClassCastException.
     */
    private fun bindItem(item: DisplayContainer) {
        val pref: Preference? = findPreference(item.id)
        checkNotNull(pref) { "pref missing id=" + item.id }
        pref.isEnabled = item.enabled()
        pref.isVisible = item.isVisible()
        if (item is SwitchItem) {
            pref.setTitle(item.title)
            pref.setSummary(item.value)
            pref.onPreferenceClickListener = if (item.clickable) this else null
        }
        if (item is ItemStream) {
            val pref = pref as SwitchPreferenceCompat
            pref.isChecked = item.state.value!!
            pref.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { preference1: Preference, newValue: Any ->
                onSwitchChanged(item, preference1, newValue)
            })
        } else if (item is SettingsListItem) {
            val pref = pref as CustomListPreference
            pref.setValue(item.selected.value!!)
            bindListPreference(pref, item)
            val binding = ListValueListener(item, pref)
            // The binding is recorded in itemBindings so refreshItems and onDestroy can
            // unsubscribe it.
            item.selected.addListenerNow(binding)
            itemBindings.add(binding)
            pref.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { preference: Preference, newValue: Any ->
                binding.setSuppressEvents(true)
                item.selected.value = newValue as String
                binding.setSuppressEvents(false)
                selectListValue(pref, item.selected.value!!)
                true
            })
        }
        onBindItem(pref, item)
    }

    /**
     * Returns whether the model now holds the new value; false makes the switch keep its previous
     * checked state.
     */
    private fun onSwitchChanged(item: DisplayContainer, preference: Preference, newValue: Any): Boolean {
        (item as ItemStream).state.value = newValue as Boolean
        return item.state.value == newValue
    }

    /**
     * This method is optional and may be overridden in derived class to setup preference
     * visual state, which is not covered by item bindings.
     */
    protected open fun onBindItem(pref: Preference, item: DisplayContainer) {}

    /**
     * Accepts every change for preferences that use the fragment itself as their listener,
     * overriding the base class's false.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseItemBindings()
    }

    /**
     * Options are saved on every pause, not only when the fragment is destroyed.
     */
    override fun onPause() {
        super.onPause()
        deactivateModel()
    }

    override fun onResume() {
        super.onResume()
        refreshItems()
    }

    /**
     * The model is released and old bindings are disposed before binding again, so repeated
     * onResume calls do not pile up listeners. Non-group nodes are cast to DisplayContainer, and
     * the cast throws if a node is neither that nor a group.
     */
    protected open fun refreshItems() {
        val model = model
        model.release()
        releaseItemBindings()
        requireActivity().setTitle(model.title)
        for (item in model.nodes) {
            val pref: Preference? = findPreference(item.id)
            if (item is SettingsGroup) {
                if (pref != null) {
                    pref.setTitle(item!!.title)
                    pref.isVisible = item.isVisible()
                    // Group headers are shown, never tapped (a category is not enabled by itself);
                    // disabling one would disable its rows too. Only their children are bound.
                }
                for (child in item.items) {
                    bindItem(child)
                }
            } else {
                bindItem(item as DisplayContainer)
            }
        }
    }

    /**
     * Receives the list item's new selected value and refreshes the preference from the model,
     * except while suppressEvents is set.
     */
    inner class ListValueListener(private val item: DisplayContainer, private val preference: Preference) :
        ItemBinding(item) {
        private var suppressEvents = false

        /**
         * Unsubscribes from the same selected property that bindItem subscribed it to.
         */
        override fun dispose() {
            (item as SettingsListItem).selected.unsubscribe(this)
        }

        override fun onEvent(value: Any?) {
            onValueChanged(value as String?)
        }

        fun onValueChanged(value: String?) {
            if (suppressEvents) return
            bindListPreference(preference as CustomListPreference, item as SettingsListItem)
        }

        fun setSuppressEvents(value: Boolean) {
            suppressEvents = value
        }
    }
}
