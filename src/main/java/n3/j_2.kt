package n3

/**
 * A value made on its first read and kept (the Java files' lazy holder; see [k_2.b]).
 */
interface j_2 : Lazy<Any?>
