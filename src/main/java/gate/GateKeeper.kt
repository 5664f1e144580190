package gate

/**
 * A street that keeps its gate: pedestrians routed over the avenues never turn into it (a yard or
 * drive reached only from its own door).
 */
interface GateKeeper
