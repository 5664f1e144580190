package rs.lib.mp.file

/**
 * A task that reads a file's bytes ("assets://dir/name", "assets://archive.zip:entry" or a file
 * path); they are in data once it finishes.
 */
typealias BinaryFileLoadTask = app.file.FileReadTask
