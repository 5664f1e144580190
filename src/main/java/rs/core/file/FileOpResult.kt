package rs.core.file

import rs.core.RsError

/**
 * What a file read gave: the text, or the error when it failed.
 */
class FileOpResult(val data: String?, val error: RsError?)
