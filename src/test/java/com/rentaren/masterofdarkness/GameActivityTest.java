/*
 * Tests that GameActivity serves the numbered messages native code sends through
 * SDLActivity.sendMessage. Each file command opens a document picker, which the test answers with
 * a file URI; the test then checks what landed in the app's files directory and which toast
 * appeared. The activity is rebuilt before every test, so stored files never carry over between
 * them. Files offered to the pickers are written one level above the files directory, apart from
 * the names the activity itself writes.
 */
package com.rentaren.masterofdarkness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private GameActivity activity;
    private File filesDir;

    @Before
    public void start() {
        // setup() runs onCreate, which sets SDLActivity's static current activity; before that,
        // sendMessage has no receiver and returns false.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        filesDir = activity.getFilesDir();
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(filesDir.getParentFile(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(filesDir, name).toPath());
    }

    /** Posts a message as the native engine does and answers the picker it opens with the file. */
    private Intent pick(int command, int param, File chosen) {
        // The message reaches the activity at once, so the picker has already been started when
        // this returns; true means GameActivity claimed the command.
        assertTrue(SDLActivity.sendMessage(command, param));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the chosen file as the result's data URI, the shape a document
        // picker returns.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        return picker;
    }

    @Test
    public void loadsSdlBeforeMain() {
        assertArrayEquals(new String[] { "SDL2", "main" }, activity.getLibraries());
    }

    @Test
    public void patchMustStartWithPatchHeader() throws Exception {
        byte[] patch = "PATCH\0\0\0EOF".getBytes();
        Intent picker = pick(0x8001, 0, file("p.ips", patch));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(patch, read("patch.ips"));
        // A 7-byte file and one whose fifth byte differs are both refused, and the stored patch is
        // not overwritten by either.
        pick(0x8001, 0, file("short.ips", "PATCHEO".getBytes()));
        pick(0x8001, 0, file("other.ips", "PATCX\0\0\0EOF".getBytes()));
        assertArrayEquals(patch, read("patch.ips"));
    }

    @Test
    public void musicGoesToItsSlotAndMustBeAZip() throws Exception {
        // The parameter picks the slot: 1 gives musica.zip, 2 gives musica2.zip and 3 gives
        // musica3.zip, whatever order they arrive in.
        pick(0x8002, 2, file("m2.zip", "PK2".getBytes()));
        pick(0x8002, 3, file("m3.zip", "PK3".getBytes()));
        pick(0x8002, 1, file("m1.zip", "PK1".getBytes()));
        assertArrayEquals("PK2".getBytes(), read("musica2.zip"));
        assertArrayEquals("PK3".getBytes(), read("musica3.zip"));
        assertArrayEquals("PK1".getBytes(), read("musica.zip"));
        // Content not starting with "PK" is refused, the slot keeps its old pack, and the
        // temporary pack.tmp is gone afterwards.
        pick(0x8002, 1, file("bad.zip", "XX1".getBytes()));
        assertArrayEquals("PK1".getBytes(), read("musica.zip"));
        assertFalse(new File(filesDir, "pack.tmp").exists());
    }

    @Test
    public void packKindPicksGalleryOrManual() throws Exception {
        // Command 0x8007 uses the parameter as the pack kind: 1 stores galeria.zip, 2 stores
        // manual.zip.
        pick(0x8007, 1, file("g.zip", "PKg".getBytes()));
        pick(0x8007, 2, file("m.zip", "PKm".getBytes()));
        assertArrayEquals("PKg".getBytes(), read("galeria.zip"));
        assertArrayEquals("PKm".getBytes(), read("manual.zip"));
    }

    @Test
    public void exportProfileCopiesAchievements() throws Exception {
        Files.write(new File(filesDir, "logros.txt").toPath(), "logro 1\n".getBytes());
        // The target starts longer than the export, so the exact match below shows the old
        // contents were replaced, not partly overwritten.
        File out = file("out.txt", "old contents that are longer".getBytes());
        Intent picker = pick(0x8005, 0, out);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("MasterOfDarkness_perfil.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals("logro 1\n".getBytes(), Files.readAllBytes(out.toPath()));
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportProfileWithoutAchievementsExportsEmptyFile() throws Exception {
        File out = file("out.txt", "old".getBytes());
        pick(0x8005, 0, out);
        assertEquals(0, out.length());
        // With no achievements yet, the export is empty but still reported OK, and logros.txt
        // exists afterwards.
        assertTrue(new File(filesDir, "logros.txt").exists());
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importProfileKeepsFileUnlessTooLarge() throws Exception {
        Intent picker = pick(0x8006, 0, file("in.txt", "perfil".getBytes()));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals("perfil".getBytes(), read("perfil_importado.txt"));
        // 64 × 1024 + 1 = 65537 bytes is one byte over the limit; the earlier import is then
        // emptied, not kept.
        pick(0x8006, 0, file("big.txt", new byte[64 * 1024 + 1]));
        assertEquals(0, read("perfil_importado.txt").length);
    }

    @Test
    public void exportStateCopiesSaveOrReportsError() throws Exception {
        File out = file("state.sav", new byte[0]);
        // Without estado1.sav the export reports Error; once the save exists, the same target
        // receives its three bytes.
        pick(0x8008, 0, out);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        Files.write(new File(filesDir, "estado1.sav").toPath(), new byte[] { 1, 2, 3 });
        pick(0x8008, 0, out);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(out.toPath()));
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibratesForRequestedTime() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // The parameter carries 0x80 in its upper 16 bits and the duration in the low 16; a zero
        // duration does not vibrate, 500 vibrates for 500 ms.
        assertTrue(SDLActivity.sendMessage(0x8004, 0x80 << 16));
        assertFalse(vibrator.isVibrating());
        assertTrue(SDLActivity.sendMessage(0x8004, 0x80 << 16 | 500));
        assertTrue(vibrator.isVibrating());
        assertEquals(500, vibrator.getMilliseconds());
    }

    @Test
    public void exitFinishesActivity() {
        assertTrue(SDLActivity.sendMessage(0x8003, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherMessagesAreNotServed() {
        // 0x8009 is not claimed, so sendMessage reports false.
        assertFalse(SDLActivity.sendMessage(0x8009, 0));
    }
}
