/*
 * Pins two Utils conversions: genLock swaps the two halves of the 40-hex SHA-1, and timeToDouble
 * and doubleToTime map milliseconds to a day number and back.
 */
package com.belvaro.calixta;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void genLockRotaElSha1PorLaMitad() {
        // SHA-1("abc") = a9993e364706816aba3e25717850c26c9cd0d89d
        assertEquals("25717850c26c9cd0d89da9993e364706816aba3e", Utils.genLock("abc"));
    }

    @Test
    public void fechaANumeroDeDiaYDeRegresoAlSegundo() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Mexico_City"));
        cal.clear();
        cal.set(2026, Calendar.MARCH, 5, 10, 20, 30);
        long ms = cal.getTimeInMillis();
        // 46086 whole days plus the time of day as a fraction of 86400 s. The extra 999 ms must be
        // dropped, and every second of that day must round-trip exactly.
        double dia = 46086 + (10 * 3600 + 20 * 60 + 30) / 86400.0;
        assertEquals(dia, Utils.timeToDouble(ms + 999), 1e-9);
        for (long segundo = ms; segundo < ms + 86400000L; segundo += 1000)
            assertEquals(segundo, Utils.doubleToTime(Utils.timeToDouble(segundo)));
    }
}
