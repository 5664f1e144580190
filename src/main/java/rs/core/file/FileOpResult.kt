package rs.core.file

import rs.core.RsError

/**
 * What a file read gave: the text read (carried in path), or the error when it failed.
 */
class FileOpResult(val path: String?, val error: RsError?)
