package ads

/**
 * Collects the user's consent to personalised ads before ads are requested.
 */
interface ConsentController
