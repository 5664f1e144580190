package ui

/**
 * One entry of an actions popup: the action's id and the title shown for it.
 */
class ActionItem(val id: Int, val title: String)
