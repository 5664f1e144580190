package script

/**
 * The queue of scripts run one after another stands in this package as SequenceScript.
 */
typealias ScriptQueue = SequenceScript
