package kj

import options.SwitchState

/**
 * A landscape property shown as a switch on the landscape card; index is the property's position
 * in the landscape's properties UI.
 */
class PropertyItem : SwitchState(true) {
    var index = 0
}
