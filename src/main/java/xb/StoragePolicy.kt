package xb

/**
 * Where the app keeps the files it saves; StorageAccessHolder holds the one in use.
 */
abstract class StoragePolicy
