package rs.core.event

// links a signal to the wrapped listener it added
class Connection(private val signal: Any,// the signal that was connected to
                 private val listener: Any// the adapter for that signal
)
