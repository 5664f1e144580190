package buildinfo

/** The app's edition: FREE carries ads and in-app purchases, UNLIMITED is paid for up front. */
enum class Edition {
    FREE,
    UNLIMITED
}
