package app.guide

/**
 * The host that runs the guides, under the name the hint and promo guides give it.
 */
typealias RouteStep = GuideController
