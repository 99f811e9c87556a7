package io.github.obleno.cod2recomp.touch;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class MiniJsonTest {

    @Test public void readsTypesInOrderAndEscapes() {
        Map<String, Object> m = MiniJson.parseObject(
                " {\"z\": [1, -2.5e2, true, false, null, {}], \"a\" :\"q\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\\ud83d\\ude00\"}\n");
        assertEquals(Arrays.asList("z", "a"), Arrays.asList(m.keySet().toArray()));
        assertEquals(Arrays.asList(1.0, -250.0, true, false, null, new LinkedHashMap<>()), m.get("z"));
        assertEquals("q\"\\/\b\f\n\r\té\uD83D\uDE00", m.get("a"));
    }

    @Test public void refusesBadInputAndTrailingText() {
        for (String bad : new String[]{null, "", "[1]", "{", "{\"a\":1,}", "{\"a\" 1}", "{\"a\":01}",
                "{\"a\":1.}", "{\"a\":-}", "{\"a\":.5}", "{\"a\":1e}", "{\"a\":tru}", "{\"a\":\"\\q\"}",
                "{\"a\":\"\\u12G4\"}", "{\"a\":\"\\u\uff10000\"}", "{\"a\":\"\\u12\"}", "{\"a\":\"open}",
                "{\"a\":\"tab\there\"}", "{'a':1}", "{\"a\":[1 2]}", "{} {}", "{}x"}) {
            try {
                MiniJson.parseObject(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test public void gettersFallBackWhenAbsentOrOfAnotherType() {
        Map<String, Object> m = MiniJson.parseObject("{\"s\":\"x\",\"n\":2,\"b\":true,\"z\":null}");
        assertEquals("x", MiniJson.str(m, "s", "d"));
        assertEquals(2.0, MiniJson.num(m, "n", 9), 0);
        assertEquals(true, MiniJson.bool(m, "b", false));
        assertEquals("d", MiniJson.str(m, "n", "d"));
        assertEquals(9.0, MiniJson.num(m, "s", 9), 0);
        assertFalse(MiniJson.bool(m, "z", false));
        assertEquals(null, MiniJson.str(m, "missing", null));
    }

    @Test public void writesCompactJsonThatReadsBackTheSame() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", Arrays.asList(1.0, true, null));
        m.put("b", "x\"y");
        assertEquals("{\"a\":[1.0,true,null],\"b\":\"x\\\"y\"}", MiniJson.write(m));

        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("dx", (double) 0.6f);
        inner.put("tiny", -1.5e-7);
        inner.put("text", "line\nback\\slash\ttab \u0001 é \uD83D\uDE00 /");
        inner.put("hidden", false);
        m.put("buttons", inner);
        m.put("", Arrays.asList());
        assertEquals(m, MiniJson.parseObject(MiniJson.write(m)));
    }

    @Test public void refusesWhatJsonCannotHold() {
        for (Object bad : new Object[]{Double.NaN, Float.POSITIVE_INFINITY, new Object()}) {
            try {
                MiniJson.write(Arrays.asList(bad));
                fail("wrote " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
