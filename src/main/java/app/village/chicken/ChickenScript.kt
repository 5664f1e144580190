package app.village.chicken

/**
 * The chicken's script stands in the tree as [ScriptChicken].
 */
typealias ChickenScript = ScriptChicken
