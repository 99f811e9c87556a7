package io.github.obleno.logrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class ReportPayloadTest {

    @Test
    public void escapesEveryCharacterJsonCannotCarryRaw() {
        StringBuilder sb = new StringBuilder();
        ReportPayload.str(sb, "a\"b\\c\nd\re\tf\u0001g\u007fh\u2028i");
        assertEquals("\"a\\\"b\\\\c\\nd\\re\\tf\\u0001g\\u007fh\\u2028i\"", sb.toString());
        String json = ReportPayload.toJson("cod2", "1", 7, "ok", Collections.emptyMap(), "one\ntwo");
        assertTrue(json, json.endsWith(",\"log\":\"one\\ntwo\"}") && json.indexOf('\n') < 0);
    }
}
