package app.net

abstract class HttpGetTextTask(url: String) : HttpTask(url) {

	/**
	 * Null until a caller assigns it; nothing in this class sets it.
	 */
	var fileName: String? = null

	private var text: String? = null

	/**
	 * The body text of the response, once the load has finished.
	 */
	val responseText: String?
		get() = text

	fun setResponseText(value: String?) {
		text = value
	}
}
