package xb

/**
 * Files are kept in the app's own file storage.
 */
class FileStoragePolicy : StoragePolicy()
