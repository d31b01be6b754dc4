/*
 * Checks AdminParseUtils.parseInteger: keys match ignoring case, the first matching entry decides,
 * and a missing key or an unparsable first match gives the default.
 */
package com.ixtefen.android.vodka.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import protocommon.Common;

public class AdminParseUtilsTest {
    private static Common.SDK.Value value(String name, String value) {
        return Common.SDK.Value.newBuilder().setName(name).setValue(value).build();
    }

    @Test
    public void parsesTheFirstEntryWithTheKeyIgnoringCase() {
        List<Common.SDK.Value> list = Arrays.asList(
                value("tcp_timeout", "7000"), value("TCP_TIMEOUT", "9000"));

        // The lowercase entry comes first, so 7000 wins over 9000.
        assertEquals(Integer.valueOf(7000), AdminParseUtils.parseInteger(list, "TCP_TIMEOUT", 5000));
    }

    @Test
    public void missingOrUnparsableValueGivesTheDefault() {
        List<Common.SDK.Value> list = Arrays.asList(value("TCP_RETRIES", "three"), value("TCP_RETRIES", "3"));

        // "three" is the first TCP_RETRIES entry, so the default 5 is returned even though a later
        // entry holds 3.
        assertEquals(Integer.valueOf(5), AdminParseUtils.parseInteger(list, "TCP_RETRIES", 5));
        assertEquals(Integer.valueOf(5), AdminParseUtils.parseInteger(list, "TCP_TIMEOUT", 5));
    }
}
