package yo.viewmodel

/**
 * One row of a choice dialog: the action it stands for (which picks its icon) and its label.
 */
class DialogListItem(val action: Int, val text: String)
