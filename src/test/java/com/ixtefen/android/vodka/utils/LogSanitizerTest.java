package com.ixtefen.android.vodka.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogSanitizerTest {
    @Test
    public void ipv4RightAfterAColonIsMasked() {
        assertEquals("ip:1.20", LogSanitizer.redactIpAddresses("ip:192.168.1.20"));
        // A label ending in a hex letter, and a port after the address.
        assertEquals("id:1.20:8080", LogSanitizer.redactIpAddresses("id:192.168.1.20:8080"));
    }
}
