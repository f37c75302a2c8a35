/*
 * Tests of the pure layout logic of NativeViewAdapterHelper. They cover where ad rows fall among
 * user rows for a begin index and an interval. They also check how ads already shown and newly
 * arrived ads fill those rows, and how list positions map back to ad or user indexes.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeViewAdapterHelperTest {

    /**
     * Encodes each cell as "A" or "U" plus its index, so "U0A0" is user row 0 and then ad 0.
     */
    private static String rows(List<NativeViewTableCellInfo> cells) {
        StringBuilder rows = new StringBuilder();
        for (NativeViewTableCellInfo cell : cells) {
            rows.append(cell.mExistAdRow ? "A" : "U").append(cell.mPositionIndex);
        }
        return rows.toString();
    }

    @Test
    public void layoutOfAdRows() {
        // 10 user rows, begin 2, interval 4: ads fall at list positions 2, 6 and 10, with three
        // user rows between them.
        assertEquals("U0U1A0U2U3U4A1U5U6U7A2U8U9",
                rows(NativeViewAdapterHelper.createDataSource(null, 10, 2, 4, null)));
        // Interval 0 gives a single ad at the begin index with no repeat.
        assertEquals("A0U0U1U2", rows(NativeViewAdapterHelper.createDataSource(null, 3, 0, 0, null)));
        // A begin index past the 3 user rows gives no ad rows at all.
        assertEquals("U0U1U2", rows(NativeViewAdapterHelper.createDataSource(null, 3, 5, 2, null)));
        // A negative begin index or an empty user list gives null, not an empty list.
        assertNull(NativeViewAdapterHelper.createDataSource(null, 3, -1, 2, null));
        assertNull(NativeViewAdapterHelper.createDataSource(null, 0, 0, 2, null));
    }

    @Test
    public void shownAdsKeepTheirRowsAndRowsWithoutAnAdAreLeftOut() {
        AMoAdNativeInfo shown = new AMoAdNativeInfo(RuntimeEnvironment.getApplication());
        AMoAdNativeInfo latest = new AMoAdNativeInfo(RuntimeEnvironment.getApplication());
        // Begin 1, interval 2 over 6 user rows makes 5 ad slots. The already shown ad must take
        // the first one.
        List<NativeViewTableCellInfo> prospecteds = NativeViewAdapterHelper.createDataSource(null, 6, 1, 2,
                Collections.singletonList(new NativeViewAdapter.NativeViewItem(shown)));
        assertEquals("U0A0U1A1U2A2U3A3U4A4U5", rows(prospecteds));

        // With one new ad, the shown ad keeps A0 and the new one fills A1. The three slots without
        // an ad are dropped.
        List<NativeViewTableCellInfo> actuales = NativeViewAdapterHelper.createDataSource(prospecteds, 6, Arrays.asList(latest));
        assertEquals("U0A0U1A1U2U3U4U5", rows(actuales));
        assertSame(shown, actuales.get(1).mAdInfo);
        assertSame(latest, actuales.get(3).mAdInfo);
        // List position 3 is ad index 1. Position 4 is a user row, so its ad index is -1 and its
        // user index is 2.
        assertEquals(1, NativeViewAdapterHelper.adIndexAtPosition(3, actuales));
        assertEquals(-1, NativeViewAdapterHelper.adIndexAtPosition(4, actuales));
        assertEquals(2, NativeViewAdapterHelper.userIndexAtPosition(4, actuales));
    }

    @Test
    public void latestAdsAreCutToTheProspectedCount() {
        AMoAdNativeInfo[] ads = new AMoAdNativeInfo[6];
        for (int i = 0; i < ads.length; i++) {
            ads[i] = new AMoAdNativeInfo(RuntimeEnvironment.getApplication());
        }
        // Asked for 3, the result has the two shown ads first and then one new ad.
        List<AMoAdNativeInfo> result = NativeViewAdapterHelper.get(3, Arrays.asList(ads).subList(0, 2),
                Arrays.asList(ads).subList(2, 6));
        assertEquals(3, result.size());
        assertSame(ads[0], result.get(0));
        assertSame(ads[1], result.get(1));
    }
}
