/*
 * Pairs a URL with a DirectoryPath.
 */
package rs.core.file

class UrlAndDir(val url: String, val dir: DirectoryPath)
