package unnamed

/** Orders header entries by q weight, highest first. */
class PriorityComparator(val kind: Int) : Comparator<HeaderItem> {
    override fun compare(a: HeaderItem, b: HeaderItem): Int = b.quality.compareTo(a.quality)
}
