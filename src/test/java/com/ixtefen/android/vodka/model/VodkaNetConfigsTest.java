/*
 * Checks how VodkaNetConfigs reads name and value pairs from a login response. Known keys are
 * parsed, an out-of-range value falls back, and keys missing from a later response go back to
 * their defaults. A channel environment override picks its own AEC algorithm and parameter set.
 */
package com.ixtefen.android.vodka.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocommon.Common;
import protohttp.Http;

@RunWith(RobolectricTestRunner.class)
public class VodkaNetConfigsTest {
    /**
     * Each pair of strings becomes one named value after a fixed token; an odd count throws on the
     * missing value.
     */
    private static Http.CSMajorLoginResp response(String... namesAndValues) {
        Http.CSMajorLoginResp.Builder builder = Http.CSMajorLoginResp.newBuilder().setToken("t");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            builder.addValues(Common.SDK.Value.newBuilder().setName(namesAndValues[i]).setValue(namesAndValues[i + 1]));
        }
        return builder.build();
    }

    @Test
    public void updateDataReadsConfigKeysAndRestoresDefaults() {
        VodkaNetConfigs configs = new VodkaNetConfigs();
        // The sample rate 12345 is expected to be rejected, leaving 16000 in place.
        configs.updateData(response(
                "TCP_TIMEOUT", "8000",
                "REPORT_ENABLE", "0",
                "REPORT_ADDRESS", "http://127.0.0.1:1/a, http://127.0.0.1:1/b",
                "AUDIO_AEC_ALG", "4",
                "AUDIO_OPUS_SAMPLE_RATE", "12345"));
        assertEquals(8000, configs.getTcpTimeout());
        assertFalse(configs.isReportEnable());
        // The comma-separated address string gives two entries.
        assertEquals(2, configs.getReportAddresses().size());
        assertEquals(16000, configs.getAudioOpusSampleRate());
        assertEquals(VodkaNetConfigs.AudioAecAlg.AEC3_NEW, configs.getAudioAecAlg());
        // toConfigValueMap hands back the value as it was read, as a string.
        assertEquals("8000", configs.toConfigValueMap().get("TCP_TIMEOUT"));

        // A later response without those keys restores the defaults.
        configs.updateData(response("LOG_NAME", "voice"));
        // 5000, true and AEC3 are the defaults, since this response has none of the keys read
        // before.
        assertEquals(5000, configs.getTcpTimeout());
        assertTrue(configs.isReportEnable());
        assertEquals(VodkaNetConfigs.AudioAecAlg.AEC3, configs.getAudioAecAlg());
    }

    @Test
    public void complexOverrideBackToAec3KeepsTheServersAec3Params() {
        VodkaNetConfigs configs = new VodkaNetConfigs();
        configs.updateData(response(
                "AUDIO_AEC_ALG", "4",
                "AUDIO_GOOG_AEC3_PARAM", "filter.refined.length_blocks=9",
                "1_AUDIO_AEC_ALG", "0"));
        // AEC3_NEW reads its own set, whose default has 12.
        assertEquals("12", configs.getAudioGoogAEC3Params().get("filter.refined.length_blocks"));

        // After the COMPLEX override the algorithm is AEC3 again, and AEC3 reads the server's
        // AUDIO_GOOG_AEC3_PARAM string, so 9 replaces the 12 seen under AEC3_NEW.
        configs.applyChannelEnvType(ChannelEnvType.COMPLEX);
        assertEquals(VodkaNetConfigs.AudioAecAlg.AEC3, configs.getAudioAecAlg());
        assertEquals("9", configs.getAudioGoogAEC3Params().get("filter.refined.length_blocks"));
    }
}
