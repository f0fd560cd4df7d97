package com.lorrabex.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity start() throws Exception {
        for (String n : new String[]{"trip_360.mp4", "street.mp4", "pano_360.png", "photo.png"})
            Files.copy(new File("src/test/resources/media", n).toPath(), new File(tmp.getRoot(), n).toPath());
        media.FolderMediaStore.install(tmp.getRoot());
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES);
        Prefs.get(RuntimeEnvironment.getApplication()).setPrivacyAccepted(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        return a;
    }

    @Test
    public void listsSearchesFiltersAndSortsTheLibrary() throws Exception {
        MainActivity a = start();
        TextView count = a.findViewById(R.id.countText);
        assertEquals("4 个项目", count.getText().toString());
        ((EditText) a.findViewById(R.id.searchInput)).setText(" 360 ");
        assertEquals("2 个项目", count.getText().toString());
        ((EditText) a.findViewById(R.id.searchInput)).setText("");
        LinearLayout chips = a.findViewById(R.id.chipRow);
        chips.getChildAt(1).performClick();   // 照片
        assertEquals("2 个项目", count.getText().toString());
        ((LinearLayout) a.findViewById(R.id.chipRow)).getChildAt(2).performClick();   // 视频
        a.findViewById(R.id.sortBtn).performClick();
        android.widget.GridView grid = a.findViewById(R.id.grid);
        assertEquals("street.mp4", ((VideoItem) grid.getAdapter().getItem(0)).title);
        assertEquals("trip_360.mp4", ((VideoItem) grid.getAdapter().getItem(1)).title);
    }
}
