package io.github.obleno.logrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorModelTest {

    @Test
    public void readsTheRelayErrorReply() {
        ErrorModel e = ErrorModel.parse(429, "{\"error\":{\"code\":\"daily_cap\",\"message\":"
                + "\"cap \\\"10\\\" reached\\nsee docs\",\"retryable\":true,\"retry_after_s\":12,"
                + "\"request_id\":\"r-1\"}}");
        assertEquals("daily_cap", e.code);
        assertEquals("cap \"10\" reached see docs", e.message);
        assertTrue(e.shouldRetry());
        assertEquals(12, e.retryAfterS);
        assertEquals("Send limit reached. Try again later. [r-1]", e.userMessage(false));

        ErrorModel skew = ErrorModel.parse(400,
                "{\"error\":{\"code\":\"clock_skew\",\"retryable\":false},\"server_time\":5}");
        assertEquals("clock_skew", skew.code);
        assertEquals("clock_skew", skew.message);
        assertFalse(skew.shouldRetry());
        assertEquals(-1, skew.retryAfterS);
        assertNull(skew.requestId);
    }

    @Test
    public void repliesThatAreNotTheErrorFormFallBackByStatus() {
        assertEquals("server_error", ErrorModel.parse(502, "<html>Bad Gateway</html>").code);
        assertEquals("bad_request", ErrorModel.parse(400, "{\"error\":{\"code\":\"Bad Thing!\"}}").code);
        assertEquals("refused_no_reason", ErrorModel.parse(403, null).code);
        ErrorModel none = ErrorModel.parse(0, "");
        assertEquals("no_connection", none.code);
        assertTrue(none.shouldRetry());
        ErrorModel limited = ErrorModel.parse(429, "slow down");
        assertEquals("rate_limited", limited.code);
        assertEquals("HTTP 429", limited.message);
    }
}
