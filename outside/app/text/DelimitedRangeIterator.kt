/*
 * Splits input.text into the ranges that lie between delimiter matches, asking input.matcher for
 * the next match from searchIndex. hasNext and next share a lazy cache: nextState says whether
 * nextRange is pending, ready or exhausted, so calculateNext runs at most once per element and
 * next clears it after handing a range out. When no match remains, one last range runs from
 * currentPosition to StringSearchUtils.lastIndex(text) and searchIndex becomes -1, which ends
 * iteration on the following call.
 */
package app.text

import app.device.DeviceMapper

class DelimitedRangeIterator(input: DelimitedRangesSequence) : Iterator<IntRange> {
    private val input: DelimitedRangesSequence
    private var nextRange: IntRange? = null
    // -1: not computed yet, 0: no more ranges, 1: nextRange is ready
    private var nextState = -1
    private var currentPosition: Int
    private var searchIndex: Int

    init {
        this.input = input
        currentPosition = DeviceMapper.clampIndex(0, 0, input.text.length)
        searchIndex = currentPosition
    }

    fun calculateNext() {
        val text = input.text
        val x = searchIndex
        if (x < 0) {
            nextState = 0
            nextRange = null
        } else if (x > text.length) {
            nextRange = IntRange(currentPosition, StringSearchUtils.lastIndex(text))
            searchIndex = -1
            nextState = 1
        } else {
            // The matcher returns the match index and delimiter length, or null; for "a,b" split
            // on "," from 0 it gives (1,1), which yields 0..0 and moves currentPosition to 2.
            val m = input.matcher.invoke(text, x) as Pair<Int, Int>?
            if (m == null) {
                nextRange = IntRange(currentPosition, StringSearchUtils.lastIndex(text))
                searchIndex = -1
            } else {
                val index = m.first
                val len = m.second
                nextRange = if (index <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(currentPosition, index - 1)
                currentPosition = index + len
                // An empty delimiter match must still move the search forward
                searchIndex = currentPosition + (if (len == 0) 1 else 0)
            }
            nextState = 1
        }
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) {
            calculateNext()
        }
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) {
            calculateNext()
        }
        if (nextState == 0) {
            throw NoSuchElementException()
        }
        val result = nextRange as IntRange
        nextRange = null
        nextState = -1
        return result
    }
}
