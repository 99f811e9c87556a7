package io.github.obleno.logrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RedactorTest {

    @Test
    public void removesEveryKindAndKeepsTheRestReadable() {
        String log = String.join("\n",
                "open /home/alice/.config/cod2/config.cfg failed; home /home/bob",
                "win C:\\Users\\carol\\AppData\\cod2.log home C:\\Users\\dave",
                "pid u0_a123 url https://example.com/u/erin?x=1 done",
                "ctl\u0007bell\u202Eflip",
                "mail frank@example.org, password=hunter2 but password validation failed",
                "Bearer abcdefghQRSTUVWX jwt eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjM0NTY3In0.c2lnbmF0dXJl",
                "ssid \"Home WiFi\" hostname=gina-pc, android_id=1234abcd5678ef90",
                "mac aa:bb:cc:dd:ee:ff uuid 123e4567-e89b-12d3-a456-426614174000",
                "ip 192.168.1.20:8080 v6 fe80::1%wlan0 2001:db8:0:0:0:0:0:1 at 12:34:56.789 std::vector",
                "id deadbeef0123456789abcdef0123 pc 000000000004a2b8 key sk_live_4eC39HqLyjWDarjtT1zdp7dcXYZ",
                "phone +55 11 91234-5678 or (11) 91234-5678, frames 1712345678901",
                "GL_OES_EGL_image_external_essl3 0x7f12345678 1.2.3 and/or 3/4",
                "x".repeat(Redactor.MAX_LINE + 10));
        Redactor.Result r = Redactor.run(log);
        String t = r.text;
        for (String gone : new String[]{"alice", "bob", "carol", "dave", "u0_a123", "erin", "\u0007",
                "\u202E", "frank", "hunter2", "QRSTUVWX", "eyJ", "Home WiFi", "gina", "1234abcd",
                "aa:bb", "123e4567", "192.168", "fe80", "2001:db8", "deadbeef", "4eC39H", "91234",
                "x".repeat(Redactor.MAX_LINE + 1)}) {
            assertFalse(gone + " left in:\n" + t, t.contains(gone));
        }
        for (String kept : new String[]{"<path>/config.cfg", "/home/<user>", "<path>\\cod2.log",
                "C:\\Users\\<user>", "<uid>", "<url> done", "ctlbellflip", "<email>", "password=<secret>",
                "password validation failed", "Bearer <secret>", "<jwt>", "ssid <name>", "hostname=<name>",
                "android_id=<id>", "<mac>", "<uuid>", "<ip>:8080", "v6 <ip> <ip> at 12:34:56.789 std::vector",
                "id <id> pc 000000000004a2b8 key sk_live_<token>", "<phone> or <phone>, frames 1712345678901",
                "GL_OES_EGL_image_external_essl3 0x7f12345678 1.2.3 and/or 3/4", "<cut>"}) {
            assertTrue(kept + " missing in:\n" + t, t.contains(kept));
        }
        assertEquals(Integer.valueOf(3), r.counts.get("user"));
        assertEquals(Integer.valueOf(3), r.counts.get("ip"));
        assertEquals(Integer.valueOf(1), r.counts.get("longline"));
    }
}
