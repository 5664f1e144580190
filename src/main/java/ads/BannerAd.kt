package ads

/**
 * The banner view of an ad network, owned by a banner controller.
 */
interface BannerAd
