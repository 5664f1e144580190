/*
 * Answers membership questions about string country ids and maps ids to short string codes. The
 * two id sets are built lazily on first use through the lazy delegates, while countryCodes is
 * filled eagerly when the object initializes. isSupportedCountry combines isSpecialCountry,
 * isJapan and one more literal id, so a change to the special set also changes what counts as
 * supported.
 */
package app.location2

object CountryIds {
    /**
     * The set is built by buildSpecialCountryIds on the first read of specialCountries; lazy's
     * default mode synchronizes that first build, so concurrent first callers share one set.
     */
    private val specialCountryIds = lazy(::buildSpecialCountryIds)
    private val specialCountries get() = specialCountryIds.value
    @JvmStatic
    fun isSpecialCountry(id: String?) = specialCountries.contains(id)
    /**
     * Built from buildPriorityIds, three ids, on the first read of the value.
     */
    private val priorityCountryIds = lazy(::buildPriorityIds)

    @JvmStatic
    fun isSupportedCountry(countryId: String) = isSpecialCountry(countryId) || isJapan(countryId) || countryId == "2077456"
    /**
     * Exact comparison against a single id: "1861060" gives true, every other string false.
     */
    fun isJapan(countryId: String) = countryId == "1861060"

    /**
     * Keys are unique but values are not: five keys map to "gb", so a reverse lookup from code to
     * id is ambiguous. Some special ids, such as "783754" and "2562770", have no key here, so get
     * returns null for them. The map is public and mutable.
     */
    val countryCodes =
        HashMap<String, String>().apply {
            put("1149361","af")
            put("2077456","au")
            put("290557","ae")
            put("3865483","ar")
            put("2782113","at")
            put("587116","az")
            put("630336","be")
            put("732800","bg")
            put("3469034","br")
            put("6251999","ca")
            put("2658434","ch")
            put("3895114","cl")
            put("1814991","cn")
            put("3077311","cs")
            put("3562981","cu")
            put("2921044","de")
            put("2623032","dk")
            put("357994","eg")
            put("390903","el")
            put("2510769","es")
            put("453733","et")
            put("660013","fi")
            put("3017382","fr")
            put("2635167","gb")
            put("6269131","gb")
            put("2638360","gb")
            put("2634895","gb")
            put("2641364","gb")
            put("3202326","hr")
            put("719819","hu")
            put("2963597","ie")
            put("294640","il")
            put("1269750","in")
            put("99237","iq")
            put("130758","ir")
            put("2629691","is")
            put("3175395","it")
            put("1861060","ja")
            put("614540","ka")
            put("1527747","kg")
            put("1522867","kk")
            put("1835841","ko")
            put("272103","lb")
            put("3042058","li")
            put("1227603","lk")
            put("597427","lt")
            put("2960313","lu")
            put("458258","lv")
            put("2542007","ma")
            put("2993457","mc")
            put("3194884","me")
            put("718075","mk")
            put("2029969","mn")
            put("617790","mo")
            put("3996063","mx")
            put("1733045","my")
            put("2750405","nl")
            put("3144096","no")
            put("2186224","nz")
            put("3932488","pe")
            put("1694008","ph")
            put("798544","pl")
            put("2264397","pt")
            put("289688","qa")
            put("798549","ro")
            put("2017370","ru")
            put("3057568","sk")
            put("3190538","sl")
            put("6290252","sp")
            put("2661886","sv")
            put("1220409","tg")
            put("1605651","th")
            put("1218197","tk")
            put("2464470","tn")
            put("298795","tr")
            put("1512440","uz")
            put("690791","uk")
            put("3573591","tt")
        }

    private fun buildPriorityIds() = HashSet(listOf(
            "1861060",
            "1835841",
            "1668284",
    ))

    /**
     * Most ids here also appear as keys in countryCodes, but the two collections are kept
     * separately, so adding an id to one does not add it to the other.
     */
    private fun buildSpecialCountryIds() = HashSet(listOf(
            "783754",
            "2782113",
            "2802361",
            "3277605",
            "3202326",
            "3077311",
            "2623032",
            "453733",
            "660013",
            "3017382",
            "2921044",
            "390903",
            "719819",
            "2629691",
            "2963597",
            "3175395",
            "831053",
            "458258",
            "3042058",
            "2960313",
            "2562770",
            "2993457",
            "3194884",
            "2750405",
            "3144096",
            "798544",
            "2264397",
            "798549",
            "6290252",
            "3057568",
            "3190538",
            "2510769",
            "2661886",
            "2658434",
            "2635167",
            "2634895",
            "2638360",
            "2641364",
            "6269131",
    ))
}
