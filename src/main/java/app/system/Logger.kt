package app.system

/**
 * The app's logger under the name some callers reach it by.
 */
typealias Logger = app.analytics.Logger
