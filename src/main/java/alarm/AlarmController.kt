package alarm

import rs.core.event.FunctionSignal

/**
 * The Host's alarm clock controller, made once the host has loaded. The main screen watches it
 * while started (isActive): onAlarmStarted carries each alarm that starts ringing.
 */
class AlarmController {
    val onAlarmStarted = FunctionSignal()

    var isActive = false
}
