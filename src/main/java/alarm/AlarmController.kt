package alarm

/** The Host's alarm clock controller, made once the host has loaded. */
class AlarmController
