package resource

/**
 * Where a resource the app loads is found (an Android resource id, a path, ...).
 */
interface ResourceLocator
