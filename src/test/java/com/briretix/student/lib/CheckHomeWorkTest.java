/*
 * Runs the homework-checking screen for the logged-in user tea1, using a homework folder prepared
 * on disk with a 4x4 JPEG and a 64-byte MP3. The test checks that the picture and audio rows show,
 * that tapping the audio row toggles playback, and that recording adds a third row. Submitting
 * must broadcast PIZHU_SUCC with the homework id and a URL to a zip of the folder. A second
 * instance checks that back finishes the screen and broadcasts CLOSE_CHECK_HOMEWORK.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briretix.student.lib.activity.CheckHomeWorkActivity;
import com.briretix.student.lib.fragment.ZyFragmentNew;
import com.briretix.student.lib.view.AudioImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

public class CheckHomeWorkTest extends AppTest {
    @Test
    public void showsPlaysAnnotatesAndCloses() throws Exception {
        loginToMain("tea1");
        File dir = new File(AppLike.getAppLike().getFilesDir(), "zy/zy9");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p1.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        File mp3 = new File(dir, "a1.mp3");
        Files.write(mp3.toPath(), new byte[64]);
        // The media player shadow needs MediaInfo registered for this path before it can play: a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the extras ZyFragmentNew.goToCheckHomeWork() passes that it reads
        Intent intent = new Intent().putExtra(ZyFragmentNew.PLIST_PATH, dir.getPath())
                .putExtra(ZyFragmentNew.HOMEWORK_ID, "zy9");
        var a = Robolectric.buildActivity(CheckHomeWorkActivity.class, intent).setup().get();
        ViewGroup content = a.findViewById(R.id.ll_content);
        assertNotNull(((ImageView) content.getChildAt(1)).getDrawable());
        AudioImageView row = (AudioImageView) content.getChildAt(0);
        row.performClick();
        assertTrue(row.isPlaying);
        row.performClick();
        assertFalse(row.isPlaying);

        a.findViewById(R.id.btn_record).performClick();
        // The record button toggles. The first tap starts recording, the wait lets sound reach the
        // folder, and the second tap stops it, after which three rows are expected.
        waitUntil(() -> RecorderTest.sounded(dir));
        a.findViewById(R.id.btn_record).performClick();
        assertEquals(3, content.getChildCount());
        a.findViewById(R.id.btn_submit).performClick();
        waitUntil(a::isFinishing);
        JSONObject data = new JSONObject(RecorderTest.last(ZyFragmentNew.PIZHU_SUCC).getStringExtra("data"));
        assertEquals("zy9", data.getString("zyId"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new URL(data.getString("url")).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                names.add(e.getName());
        }
        // Three entries: the picture, the audio and the new recording. Only the first two are
        // checked by name.
        assertEquals(3, names.size());
        assertTrue(names.contains("p1.jpg") && names.contains("a1.mp3"));

        var b = Robolectric.buildActivity(CheckHomeWorkActivity.class, intent).setup().get();
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertNotNull(RecorderTest.last(ZyFragmentNew.CLOSE_CHECK_HOMEWORK));
    }
}
