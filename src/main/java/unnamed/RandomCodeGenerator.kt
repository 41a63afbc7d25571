/*
 * nextInt(bound) gives 0 to bound minus 1, so codes run from 0x10000 up to Int.MAX_VALUE
 * inclusive, without overflow.
 */
package unnamed

import kotlin.random.Random

/**
 * Draws request codes for result keys: random, and at or above 0x10000, so they stay clear of the
 * small codes an activity picks for itself.
 */
class RandomCodeGenerator(val kind: Int) : () -> Int {
    override fun invoke(): Int = Random.nextInt(Int.MAX_VALUE - 0x10000 + 1) + 0x10000
}
