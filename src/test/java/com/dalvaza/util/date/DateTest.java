/*
 * Parses dates in ISO, RFC and custom formats and checks the instant in milliseconds, the timezone
 * offset and the flags for the fields present.
 */
package com.dalvaza.util.date;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTest {
    @Test
    public void datesInSeveralFormats() {
        Date iso = new Date("2024-01-02T03:04:05.678+01:00");
        assertEquals(1704161045678L, iso.date);
        // The +01:00 offset is kept as 60 minutes.
        assertEquals(60, iso.timezone);
        assertEquals(0xff, iso.flags);
        Date rfc = new Date("Tue, 02 Jan 2024 02:04:05 GMT");
        assertEquals(1704161045000L, rfc.date);
        // The RFC string gives the same second with no milliseconds, so its flags lack only the
        // millisecond flag.
        assertEquals(Date.DATETIMEFLAGS_MILLISECOND, iso.flags - rfc.flags);
        Date day = new Date("02/01/2024", "%d/%m/%Y");
        assertEquals(1704153600000L, day.date);
        assertEquals(Date.DATETIMEFLAGS_YEAR | Date.DATETIMEFLAGS_MONTH | Date.DATETIMEFLAGS_DAY, day.flags);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDayOutOfItsMonthIsRefused() {
        new Date("2023-02-29");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDateThatDoesNotMatchItsFormatIsRefused() {
        new Date("2024-01-02", "%d/%m/%Y");
    }
}
