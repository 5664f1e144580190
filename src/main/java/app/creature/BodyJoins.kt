package app.creature

import app.creature3.CreatureBody
import app.skeleton.Armature

/**
 * The body's shown armature by its name ("Front", "Back", "Profile", "SitFront"): setting it
 * selects that armature, as the street scripts turn a man to face the viewer.
 */
var CreatureBody.skin: String?
    get() = getArmatureOrNull()?.name
    set(value) {
        if (value != null) selectArmature(value)
    }

/** The armature the body shows now. */
val CreatureBody.armature: Armature
    get() = getArmature()

/** The body sits (shows its "SitFront" armature); unset, it stands facing the viewer. */
var CreatureBody.isSitting: Boolean
    get() = getArmatureOrNull()?.poseName == "SitFront"
    set(value) {
        selectArmature(if (value) "SitFront" else "Front")
    }
