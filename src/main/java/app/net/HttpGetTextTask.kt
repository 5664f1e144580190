package app.net

abstract class HttpGetTextTask(url: String) : HttpTask(url) {

	/**
	 * Null until a caller assigns it; nothing in this class sets it.
	 */
	var fileName: String? = null
}
