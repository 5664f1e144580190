package rs.core

// The short names callers use for the log calls in MpLoggerKt.

fun print(msg: String) {
    p(msg)
}

fun print(tag: String, msg: String) {
    p(tag, msg)
}

fun log(msg: String) {
    p(msg)
}

fun debug(tag: String, msg: String) {
    d(tag, msg)
}

fun error(tag: String, msg: String) {
    e(tag, msg)
}
