package utils

import kotlin.random.Random

/**
 * One element of the array chosen at random; the array must not be empty.
 */
fun <T> randomElement(arr: Array<T>): T = arr[Random.nextInt(arr.size)]

/**
 * One element of the list chosen at random; the list must not be empty.
 */
fun <T> randomListElement(list: List<T>): T = list[Random.nextInt(list.size)]
