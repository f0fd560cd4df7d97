/*
 * Checks the privacy gate the main activity shows on first launch, with preferences reset before
 * each test by Ui.freshPrefs. Accepting must save the consent and request both media-read
 * permissions without finishing; declining must finish the activity and leave consent unsaved.
 */
package com.lorrabex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void fresh() { Ui.freshPrefs(); }

    @Test
    public void acceptingThePrivacyGateSavesItAndAsksForMedia() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("隐私政策与权限说明", Ui.dialogTitle());
        android.app.Dialog gate = Ui.dialog();
        Ui.tap("查看全文");
        assertEquals("隐私政策", Ui.dialogTitle());
        // The full policy opens as a second dialog while the gate stays showing, so the accept
        // click goes to the saved gate reference, not to the latest dialog that Ui.tap(String)
        // would pick.
        assertTrue(gate.isShowing());
        Ui.tap(gate, "同意并继续");
        assertTrue(Prefs.get(a).privacyAccepted());
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES},
                Shadows.shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(a.isFinishing());
    }

    @Test
    public void decliningThePrivacyGateLeaves() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap("不同意并退出");
        assertTrue(a.isFinishing());
        assertFalse(Prefs.get(RuntimeEnvironment.getApplication()).privacyAccepted());
    }
}
