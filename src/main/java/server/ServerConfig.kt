/*
 * Holds process-wide, mutable server settings and composes server URLs from them. serverName and
 * clientId are lateinit, so init must run before buildServerUrl, buildServerPath, buildRequest or
 * cidParam read them, or Kotlin throws UninitializedPropertyAccessException; locationServerName
 * must likewise be assigned before locationServerUrl is read. Each URL is a scheme, a host prefix
 * and a suffix joined by a dot, and buildRequest builds on buildServerPath, which builds on
 * buildServerUrl. chooseDomainId picks a domain id that resolveDomain turns into a host name.
 */
package server

import app.model.StoreConfig
import app.locale.LocaleManager
import util.ParamMap
import yo.core.options.AppOptions

object ServerConfig {
    @JvmStatic
    lateinit var serverName: String
    lateinit var clientId: String
    lateinit var locationServerName: String
    var version = 0
    var protocol = "http://"
    var baseProtocol = "http://"
    val params = ParamMap()
    var appKey: String? = null
    var defaultDomain: String? = null
    var russianDomain: String? = null
    var domainIds = arrayOf(
        DOMAIN_ID_DEFAULT,
        DOMAIN_ID_RUSSIAN
    )
    var useSystemOptions = true

    var secureAllowed = true
    var russianDomainEnabled = true
    var available = false

    /**
     * Recomputed on every read, so later changes to secureAllowed or locationServerName take
     * effect immediately.
     */
    @JvmStatic
    val locationServerUrl: String
        get() = "${urlScheme()}$locationServerName.${StoreConfig.getServerSetting()}"

    /**
     * The scheme depends only on secureAllowed; the protocol and baseProtocol fields are not
     * consulted.
     */
    private fun urlScheme(): String = if (secureAllowed) "https://" else "http://"

    @JvmStatic
    fun init(yoServerName: String, clientId: String) {
        serverName = yoServerName
        this.clientId = clientId
    }

    /**
     * Reads clientId, so it fails in the same way as the URL builders if init has not run.
     */
    val cidParam: String
        get() = "&cid=$clientId"

    @JvmStatic
    fun buildServerUrl(s: String? = null): String = "${urlScheme()}$serverName.${s ?: StoreConfig.getServerSetting()}"

    fun buildServerPath(s: String?): String = buildServerUrl(s) + "/cgi-bin/wimo/server/index.pl"

    /**
     * Returns the builder rather than a string so callers can append more parameters. A version of
     * 0 omits the version parameter, and a version of 2 or more adds lang, which makes
     * checkNotNull throw IllegalStateException if LocaleManager.localeName is null.
     */
    fun buildRequest(s: String?): StringBuilder {
        val builder = StringBuilder()
        builder.append(buildServerPath(s))
        builder.append("?")
        builder.append("request=world")
        val version = version

        if (version != 0) {
            builder.append("&version=" + version)
        }
        // Parameters follow the order of params.keys(); a key with a null value is written bare,
        // with no "=".
        for (key in params.keys()) {
            val value = params[key]
            if (value != null) {
                builder.append("&")
                    .append(key).append("=").append(value)
            } else {
                builder.append("&").append(key)
            }
        }
        if (version >= 2) {
            builder.append("&lang=${LocaleManager.toLanguageCode(checkNotNull(LocaleManager.localeName))}")
        }
        return builder
    }

    /**
     * Matches by prefix under either scheme; a null url gives false.
     */
    fun isAppServerUrl(url: String?): Boolean {
        return url?.startsWith("http://app.weatherapp.example") == true ||
                url?.startsWith("https://app.weatherapp.example") == true
    }

    /**
     * Only the two "#" ids are mapped, each to its configured domain or a built-in fallback; any
     * other string is taken as a literal domain and returned unchanged.
     */
    fun resolveDomain(domainId: String): String {
        return when (domainId) {
            "#default" -> defaultDomain ?: "weatherapp.example"
            "#russian" -> russianDomain ?: DOMAIN_RUSSIAN
            else -> domainId
        }
    }

    /**
     * Precedence is an explicit override, then the system domain (only if useSystemOptions is
     * set), then the locale and store rules. Because && binds tighter than ||, hasRussianLocale
     * counts only when russianDomainEnabled is set, while a restricted store or isRussian selects
     * the Russian id regardless.
     */
    fun chooseDomainId(): String {
        val domain = AppOptions.domainOverride()
        if (domain != null) {
            return domain
        }
        if (useSystemOptions) {
            val systemDomain = AppOptions.systemDomain()
            if (systemDomain != null) {
                return systemDomain
            }
        }
        return if (StoreConfig.isRestrictedStore()
            || LocaleManager.isRussian() || russianDomainEnabled && LocaleManager.hasRussianLocale()
        ) {
            DOMAIN_ID_RUSSIAN
        } else DOMAIN_ID_DEFAULT
    }

    private const val DOMAIN_ID_DEFAULT = "#default"
    private const val DOMAIN_ID_RUSSIAN = "#russian"

    const val DOMAIN_RUSSIAN = "weatherapp-ru.example"
}
