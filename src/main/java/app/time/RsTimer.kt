package app.time

typealias RsTimer = DelayTimer
