package yo.activity

/** A launching intent whose input (location, landscape uri, date) cannot be used. */
class YoActivityInputException(message: String) : Exception(message)
