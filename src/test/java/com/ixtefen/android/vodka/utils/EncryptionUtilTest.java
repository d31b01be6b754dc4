package com.ixtefen.android.vodka.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {
    @Test
    public void roundTripsWithTheSharedKeyAndIv() throws Exception {
        byte[] plain = "token-0123456789".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = EncryptionUtil.encrypt(plain);
        assertEquals(32, cipher.length); // CBC with PKCS5: one full padding block after 16 bytes
        assertFalse(Arrays.equals(plain, Arrays.copyOf(cipher, plain.length)));
        assertArrayEquals(plain, EncryptionUtil.decrypt(cipher));
        assertArrayEquals(new byte[0], EncryptionUtil.decrypt(EncryptionUtil.encrypt(new byte[0])));

        String json = "{\"event_type\":\"Join\",\"n\":\"é\"}";
        String base64 = Base64.encodeToString(EncryptionUtil.encryptJson(json), Base64.NO_WRAP);
        assertEquals(json, EncryptionUtil.decryptJson(base64));

        assertThrows(Exception.class, () -> EncryptionUtil.decrypt(Arrays.copyOf(cipher, 20)));
    }
}
