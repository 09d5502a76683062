/*
 * Tests BeanUtils conversions between maps and a bean with setters. mapToObject converts each map
 * value to its setter's parameter type, and objectToMap and objectToStringMap go the other way.
 * Each test fills a Bean from key-value pairs and checks the resulting fields.
 */
package app.http;

import static org.junit.Assert.*;

import org.junit.Test;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** BeanUtils map and bean conversion. */
public class BeanUtilsTest {

    public static class Bean {
        String name;
        /**
         * Starts at -1 so that a skipped value can be told apart from a written zero.
         */
        int count = -1;
        Long size;
        boolean on;
        BigDecimal price;
        Date day;
        byte[] raw;

        public void setName(String v) { name = v; }
        public void setCount(int v) { count = v; }
        public void setSize(Long v) { size = v; }
        public void setOn(boolean v) { on = v; }
        public void setPrice(BigDecimal v) { price = v; }
        public void setDay(Date v) { day = v; }
        public void setRaw(byte[] v) { raw = v; }
    }

    /**
     * Arguments alternate key then value; an odd count would throw on kv[i + 1].
     */
    private static Bean fill(Object... kv) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return (Bean) BeanUtils.mapToObject(map, Bean.class);
    }

    private static Date parse(String format, String s) throws Exception {
        return new SimpleDateFormat(format).parse(s);
    }

    @Test
    public void mapToBeanAndBack() throws Exception {
        // Each value needs a different conversion: string to int, Integer to Long, string to
        // boolean, BigDecimal and Date, and string to byte array. The key x has no setter and must
        // be ignored.
        Bean b = fill("name", "ad", "count", "7", "size", 9, "on", "true", "price", "1.50", "day", "2024-03-04", "raw", "hi", "x", "y");
        assertEquals("ad", b.name);
        assertEquals(7, b.count);
        assertEquals(Long.valueOf(9), b.size);
        assertTrue(b.on);
        // BigDecimal equals also compares scale, so this proves that 1.50 kept two decimal places.
        assertEquals(new BigDecimal("1.50"), b.price);
        assertEquals(parse("yyyy-MM-dd", "2024-03-04"), b.day);
        assertArrayEquals("hi".getBytes(), b.raw);

        // objectToMap keeps the boxed int, while objectToStringMap turns the Long 9 into the text
        // 9.
        assertEquals(7, BeanUtils.objectToMap(b).get("count"));
        assertEquals("9", BeanUtils.objectToStringMap(b).get("size"));
        assertFalse("an unset field is left out", BeanUtils.objectToStringMap(new Bean()).containsKey("name"));
        assertNull(BeanUtils.objectToMap(null));
        assertNull(BeanUtils.objectToStringMap(null));
    }

    @Test
    public void skippedValuesAndDateForms() throws Exception {
        // empty and null values are skipped; a bad number skips only its own field
        Bean b = fill("name", "", "count", "seven", "size", null, "on", "yes", "price", 2);
        // yes is not true and gives false, and the Integer 2 becomes BigDecimal 2.
        assertEquals(List.of(-1, false, new BigDecimal("2")), List.of(b.count, b.on, b.price));
        assertTrue(b.name == null && b.size == null);

        Date when = new Date(1_700_000_000_000L);
        // A Date value is passed through unchanged.
        assertEquals(when, fill("day", when).day);
        // String dates are parsed by their length: 8 characters as yyyyMMdd, 6 as HHmmss, 19 as
        // date and time with separators, and 14 as date and time without them.
        assertEquals(parse("yyyyMMdd", "20240304"), fill("day", "20240304").day);
        assertEquals(parse("HHmmss", "121314"), fill("day", "121314").day);
        assertEquals(parse("yyyy-MM-dd HH:mm:ss", "2024-03-04 12:13:14"), fill("day", "2024-03-04 12:13:14").day);
        assertEquals(parse("yyyyMMddHHmmss", "20240304121314"), fill("day", "20240304121314").day);
        assertNull("unparsable", fill("day", "2024-03-04 12:13").day);
        assertNull("no format for 7 characters", fill("day", "2024-03").day);
    }
}
