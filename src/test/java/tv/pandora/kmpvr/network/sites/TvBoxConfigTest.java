/*
 * Runs TvBoxConfig.parseConfig under Robolectric with a context whose locale is set to a chosen
 * language, and compares the returned map, written out as text, against expected values.
 */
package tv.pandora.kmpvr.network.sites;

import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/** TvBoxConfig.parseConfig: the device language picks the block, anything missing or broken gives the defaults. */
@RunWith(RobolectricTestRunner.class)
public class TvBoxConfigTest {
    /**
     * Two blocks that differ in every field; gb gives version as the string "31", and the expected
     * 31 shows that a numeric string is read as a number.
     */
    private static final String CONFIG = "{\"tvbox_info\":{"
            + "\"kr\":{\"set_data\":{\"run\":1,\"version\":30,\"version_cycle_day\":2,\"banner_ad\":1,\"native_ad\":0}},\n"
            + "\"gb\":{\"set_data\":{\"run\":0,\"version\":\"31\",\"version_cycle_day\":5,\"banner_ad\":0,\"native_ad\":1}}}}";
    /**
     * The fallback values, written in TreeMap key order so they match what parse returns.
     */
    private static final String DEFAULTS = "{banner_ad=0, native_ad=0, run=0, version=0, version_cycle_day=7}";

    private static String parse(String language, String json) {
        Configuration conf = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        conf.setLocale(new Locale(language));
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(conf);
        // Copying into a TreeMap sorts the keys, so the string does not depend on the iteration
        // order of the returned map.
        return new TreeMap<>(new TvBoxConfig(context).parseConfig(json)).toString();
    }

    @Test
    public void koreanReadsTheKrBlockAndEveryOtherLanguageTheGbBlock() {
        assertEquals("{banner_ad=1, native_ad=0, run=1, version=30, version_cycle_day=2}", parse("ko", CONFIG));
        assertEquals("{banner_ad=0, native_ad=1, run=0, version=31, version_cycle_day=5}", parse("en", CONFIG));
    }

    @Test
    public void missingOrBrokenConfigGivesTheDefaults() {
        assertEquals(DEFAULTS, parse("en", "{not json"));
        assertEquals(DEFAULTS, parse("en", null));
        // Korean with only a gb block gives the defaults, so a missing kr block does not fall back
        // to gb.
        assertEquals(DEFAULTS, parse("ko", "{\"tvbox_info\":{\"gb\":{\"set_data\":{\"banner_ad\":1}}}}"));
        // A non-numeric native_ad falls back to its own default while banner_ad keeps its value,
        // so one bad field does not discard the whole block.
        assertEquals("{banner_ad=1, native_ad=0, run=0, version=0, version_cycle_day=7}",
                parse("en", "{\"tvbox_info\":{\"gb\":{\"set_data\":{\"banner_ad\":1,\"native_ad\":\"x\"}}}}"));
    }
}
