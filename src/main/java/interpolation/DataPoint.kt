package interpolation

/**
 * Create a new data point for interpolation
 * @param xValue Float
 * @param yValue Any
 */
class DataPoint(@JvmField var xValue: Float, @JvmField var yValue: Any)
