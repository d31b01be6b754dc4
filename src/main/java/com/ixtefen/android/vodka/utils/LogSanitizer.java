/*
 * Masks secrets and network addresses in text before it is logged. redactSensitiveLog first
 * replaces the value after each known key, such as a token or authorization header, with a partial
 * mask from redact. It then scans the result for IPv4 and IPv6 literals and keeps only their last
 * two parts. Both scanners walk the text once by index and copy unchanged stretches into a builder
 * created on the first match. When nothing matched they return the very string they were given.
 * The class keeps no mutable state and cannot be instantiated.
 */
package com.ixtefen.android.vodka.utils;

import java.util.Arrays;

public final class LogSanitizer {

    private static final String MASK_SEPARATOR = "***";
    /**
     * Keys are matched case-sensitively, in this order, which is why both spellings are listed.
     * Only the two authorization spellings let an unquoted value run on across spaces.
     */
    private static final String[] SENSITIVE_KEYS = {
            "appSecret", "app_secret", "token", "Authorization", "authorization"};

    private LogSanitizer() {}

    /**
     * Keeps a little of each end so logged values can still be told apart. A value of 5 to 9
     * characters keeps one character at each end, so "secret" gives "s***t". A value of 10 or more
     * keeps three, so "abcdefghijkl" gives "abc***jkl".
     */
    public static String redact(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        int len = value.length();
        if (len <= 4) {
            return MASK_SEPARATOR;
        }
        int visiblePrefix = len >= 10 ? 3 : 1;
        int visibleSuffix = len >= 10 ? 3 : 1;
        return value.substring(0, visiblePrefix)
                + MASK_SEPARATOR
                + value.substring(len - visibleSuffix);
    }

    public static String redactIpAddresses(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder out = null;
        int copyFrom = 0;
        int i = 0;
        while (i < text.length()) {
            int end = ipv4EndAt(text, i);
            if (end <= i) {
                // Runs of hex digits, dots and colons are consumed up to their next colon, so no
                // match can begin partway into a longer run except an IPv4 literal after a colon.
                int tokenEnd = ipTokenEndAt(text, i);
                if (tokenEnd > i) {
                    // Skip the token unless it is a standalone IPv6 literal; one with a colon only
                    // up to that colon, so "ip:192.168.1.20" still has its address masked.
                    if (!hasColon(text, i, tokenEnd) || !isIpv6At(text, i, tokenEnd)) {
                        // A run without a colon is skipped whole, so a hex-looking word such as
                        // "cafe" or a dotted run like "1.2.3.4.5" never yields a partial match.
                        // Resuming just after a colon lets the IPv4 check start on the following
                        // part.
                        i = hasColon(text, i, tokenEnd) ? indexOf(text, ':', i, tokenEnd) + 1 : tokenEnd;
                        continue;
                    }
                    end = tokenEnd;
                }
            }
            if (end <= i) {
                i++;
                continue;
            }
            if (out == null) {
                out = new StringBuilder(text.length());
            }
            out.append(text, copyFrom, i);
            out.append(maskIpAddress(text.substring(i, end)));
            i = end;
            copyFrom = i;
        }
        if (out == null) {
            return text;
        }
        out.append(text, copyFrom, text.length());
        return out.toString();
    }

    public static String redactSensitiveLog(String text) {
        return redactIpAddresses(redactSensitiveFields(text));
    }

    /**
     * Uses the same copy-on-first-match loop as redactIpAddresses, but it is driven by key
     * matches. Only the value is rewritten; the key, the separator and any opening quote are
     * copied as they are. For example, "token=abcdefghij&x=1" becomes "token=abc***hij&x=1".
     */
    private static String redactSensitiveFields(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder out = null;
        int copyFrom = 0;
        int i = 0;
        while (i < text.length()) {
            SensitiveKeyMatch key = sensitiveKeyAt(text, i);
            if (key == null) {
                i++;
                continue;
            }
            int valueStart = sensitiveValueStart(text, key.keyEnd);
            if (valueStart < 0 || valueStart >= text.length()) {
                i++;
                continue;
            }

            // A quote at the start of the value switches the end rule to the matching closing
            // quote, so a quoted value may hold commas or spaces. A quote of 0 marks an unquoted
            // value.
            char quote = text.charAt(valueStart);
            int valueFrom;
            if (quote == '"' || quote == '\'') {
                valueFrom = valueStart + 1;
            } else {
                quote = 0;
                valueFrom = valueStart;
            }

            int end = sensitiveValueEnd(text, valueFrom, quote, key.allowSpaces);
            if (end <= valueFrom) {
                // An empty value such as token="" is left as it is. Jumping past the separator
                // guarantees the loop makes progress.
                i = Math.max(key.keyEnd, valueStart + 1);
                continue;
            }
            if (out == null) {
                out = new StringBuilder(text.length());
            }
            out.append(text, copyFrom, valueFrom);
            out.append(redact(text.substring(valueFrom, end)));
            i = end;
            copyFrom = i;
        }
        if (out == null) {
            return text;
        }
        out.append(text, copyFrom, text.length());
        return out.toString();
    }

    static String maskIpAddress(String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return ipAddress;
        }
        String[] ipv4 = ipAddress.split("\\.", -1);
        if (ipv4.length == 4) {
            return ipv4[2] + "." + ipv4[3];
        }
        String[] ipv6 = ipAddress.split(":", -1);
        if (ipv6.length >= 3) {
            String maskedIpv6 = ipv6[ipv6.length - 2] + ":" + ipv6[ipv6.length - 1];
            if (!maskedIpv6.equals(":")) {
                return maskedIpv6;
            }
        }
        return repeatStar(ipAddress.length());
    }

    private static String repeatStar(int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, '*');
        return new String(chars);
    }

    private static int ipv4EndAt(String text, int start) {
        if (start > 0) {
            char previous = text.charAt(start - 1);
            if (Character.isLetterOrDigit(previous) || previous == '.') {
                return -1;
            }
        }

        int pos = start;
        for (int octet = 0; octet < 4; octet++) {
            int digits = 0;
            int value = 0;
            while (pos < text.length()
                    && Character.isDigit(text.charAt(pos))
                    && digits < 3) {
                value = value * 10 + (text.charAt(pos) - '0');
                pos++;
                digits++;
            }
            if (digits == 0 || value > 255) {
                return -1;
            }
            if (octet < 3) {
                if (pos >= text.length() || text.charAt(pos) != '.') {
                    return -1;
                }
                pos++;
            }
        }

        if (pos < text.length()) {
            char next = text.charAt(pos);
            if (Character.isLetterOrDigit(next) || next == '.') {
                return -1;
            }
        }
        return pos;
    }

    private static boolean isIpv6At(String text, int start, int end) {
        if (start > 0) {
            char previous = text.charAt(start - 1);
            if (Character.isLetterOrDigit(previous) || previous == ':' || previous == '.') {
                return false;
            }
        }
        if (!isValidIpv6Literal(text, start, end)) {
            return false;
        }
        if (end < text.length()) {
            char next = text.charAt(end);
            return !Character.isLetterOrDigit(next) && next != ':' && next != '.';
        }
        return true;
    }

    /**
     * Checks the range [start, end) as an IPv6 address: no ":::", at most one "::", hex groups of
     * one to four digits, and an optional IPv4 tail after the last colon that counts as two
     * groups. Without "::" exactly eight groups are needed, and with it fewer than eight. So
     * "2001:db8::1" passes with three groups, while "1:2:3" fails.
     */
    private static boolean isValidIpv6Literal(String text, int start, int end) {
        if (indexOf(text, ":::", start, end) >= 0) {
            return false;
        }
        int firstDoubleColon = indexOf(text, "::", start, end);
        if (firstDoubleColon >= 0
                && indexOf(text, "::", firstDoubleColon + 2, end) >= 0) {
            return false;
        }

        int groups = 0;
        int pos = start;
        // An embedded IPv4 tail counts as two groups
        if (indexOf(text, '.', start, end) >= 0) {
            int lastColon = lastIndexOf(text, ':', start, end);
            if (lastColon < start || !isIpv4Literal(text, lastColon + 1, end)) {
                return false;
            }
            groups += 2;
            end = lastColon;
        }

        while (pos < end) {
            if (text.charAt(pos) == ':') {
                pos++;
                continue;
            }
            int digits = 0;
            while (pos < end && text.charAt(pos) != ':') {
                if (!isHexDigit(text.charAt(pos))) {
                    return false;
                }
                pos++;
                digits++;
            }
            if (digits == 0 || digits > 4) {
                return false;
            }
            groups++;
        }
        return firstDoubleColon >= 0 ? groups < 8 : groups == 8;
    }

    private static boolean isIpv4Literal(String text, int start, int end) {
        return ipv4EndAt(text, start) == end;
    }

    private static int ipTokenEndAt(String text, int start) {
        if (!isIpTokenChar(text.charAt(start))) {
            return -1;
        }
        int end = start;
        while (end < text.length() && isIpTokenChar(text.charAt(end))) {
            end++;
        }
        return end;
    }

    private static boolean hasColon(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == ':') {
                return true;
            }
        }
        return false;
    }

    private static boolean isIpTokenChar(char c) {
        return c == ':' || c == '.' || Character.isDigit(c) || isHexDigit(c);
    }

    private static boolean isHexDigit(char c) {
        return Character.isDigit(c)
                || (c >= 'a' && c <= 'f')
                || (c >= 'A' && c <= 'F');
    }

    private static int indexOf(String text, char target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == target) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(String text, String target, int start, int end) {
        for (int i = start; i <= end - target.length(); i++) {
            if (text.startsWith(target, i)) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOf(String text, char target, int start, int end) {
        for (int i = end - 1; i >= start; i--) {
            if (text.charAt(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The key may not follow a letter, digit or underscore, so "my_token" and "xtoken" are not
     * matched, but a quote or space before the key is fine. What follows the key is checked later
     * by sensitiveValueStart.
     */
    private static SensitiveKeyMatch sensitiveKeyAt(String text, int start) {
        if (start > 0 && isSensitiveKeyChar(text.charAt(start - 1))) {
            return null;
        }
        for (String key : SENSITIVE_KEYS) {
            if (text.regionMatches(start, key, 0, key.length())) {
                return new SensitiveKeyMatch(start + key.length(),
                        "Authorization".equals(key) || "authorization".equals(key));
            }
        }
        return null;
    }

    /**
     * Accepts key=v, key: v and "key": v. One quote closing a quoted key is skipped, then optional
     * whitespace, then ':' or '=' and more whitespace. The result may equal the text length when
     * the separator ends the text.
     */
    private static int sensitiveValueStart(String text, int pos) {
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            pos++;
        }
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length() || (text.charAt(pos) != ':' && text.charAt(pos) != '=')) {
            return -1;
        }
        pos++;
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * The value ends at the matching quote if it is quoted. Otherwise it ends at a line break,
     * ',', ';', '&', '}' or ']', or at whitespace unless spaces are allowed. With no terminator it
     * runs to the end of the text, so "Authorization: Bearer abcdef123" masks "Bearer abcdef123"
     * to "Bea***123".
     */
    private static int sensitiveValueEnd(String text, int pos, char quote, boolean allowSpaces) {
        int end = pos;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (quote != 0
                    ? c == quote
                    : (c == '\r' || c == '\n' || c == ',' || c == ';' || c == '&'
                            || c == '}' || c == ']'
                            || (!allowSpaces && Character.isWhitespace(c)))) {
                break;
            }
            end++;
        }
        return end;
    }

    private static boolean isSensitiveKeyChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * keyEnd is the index just past the matched key. allowSpaces lets an unquoted value continue
     * across whitespace.
     */
    private static final class SensitiveKeyMatch {
        private final int keyEnd;
        private final boolean allowSpaces;

        private SensitiveKeyMatch(int keyEnd, boolean allowSpaces) {
            this.keyEnd = keyEnd;
            this.allowSpaces = allowSpaces;
        }
    }
}
