/*
 * Checks isSameDay on timestamps built in the default time zone: both ends of one calendar day
 * match, while a minute across midnight or the same month and day in another year do not.
 */
package com.example.microsmart

import java.util.Calendar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationRulesTest {
    /**
     * clear() zeroes seconds and milliseconds first, so each timestamp depends only on the given
     * fields; the month argument is zero-based, as Calendar expects.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { clear(); set(year, month, day, hour, minute) }.timeInMillis

    @Test
    fun isSameDayComparesLocalCalendarDays() {
        assertTrue(isSameDay(at(2024, 2, 10, 0, 0), at(2024, 2, 10, 23, 59)))
        assertFalse(isSameDay(at(2024, 2, 10, 23, 59), at(2024, 2, 11, 0, 1)))
        // The same day of another year
        assertFalse(isSameDay(at(2023, 2, 10, 12, 0), at(2024, 2, 9, 12, 0)))
        assertFalse(isSameDay(at(2023, 0, 1, 12, 0), at(2024, 0, 1, 12, 0)))
    }
}
