/*
 * Process-wide credential holder; setCredentials replaces all three values together, and only it
 * can write login and password.
 */
package app.credentials

object Credentials {
    private var baseUrl: String? = null

    var login: String? = null
    private set
    var password: String? = null
    private set

    fun setCredentials(baseUrl: String, login: String, password: String) {
        this.baseUrl = baseUrl
        this.login = login
        this.password = password
    }
}
