/*
 * Base model for single-choice list dialogs, holding observable visibility and the selected id.
 * findSelectedItem returns the first item when no id matches and throws IndexOutOfBoundsException
 * if items is empty.
 */
package yo.lib.mp.model.ui

import rs.core.event.ObservableValue
import rs.lib.mp.ui.ChoiceItem
import rs.lib.mp.ui.ScopedViewModel
abstract class ListChoiceDialogViewModel: ScopedViewModel() {

    var show = ObservableValue(false)

    var selectedId = ObservableValue<Any?>(null)

    abstract val title: String

    abstract val items: List<ChoiceItem>

    fun findSelectedItem(): ChoiceItem {
        return items.find { it.id == selectedId.value } ?: items[0]
    }

    override fun onDispose() {
    }

}
