/*
 * Comparator over Parameter values that reports every pair as equal, so a stable sort keeps their
 * order.
 */
package unnamed

class PriorityComparator(kind: Int) : Comparator<Parameter> {
    override fun compare(a: Parameter, b: Parameter): Int = 0
}
