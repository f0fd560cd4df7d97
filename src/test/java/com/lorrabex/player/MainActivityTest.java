package com.lorrabex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsPrivacyGate() {
        // Prefs keeps one instance for the whole run, so the state this test needs is set here.
        Prefs.get(org.robolectric.RuntimeEnvironment.getApplication()).setPrivacyAccepted(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals("隐私政策与权限说明", ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf(gate)).getTitle().toString());
    }
}
