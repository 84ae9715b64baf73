/*
 * Tests the launcher screen: with no ROM stored it shows a title, a status line and a Choose ROM
 * button. It goes straight to GameActivity and finishes once rom.sms exists in the files directory
 * or can be copied from a bundled asset. A ROM picked through the document picker is only stored
 * if it is 32768 to 1048576 bytes long and carries "TMR SEGA" at offset 0x7FF0. Helpers locate
 * views by position, so the tests rely on the layout's child order.
 */
package com.rentaren.masterofdarkness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RomPickerActivityTest {

    private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * The path the launcher checks on start and writes an accepted ROM to.
     */
    private final File romFile = new File(filesDir, "rom.sms");

    /** Launches the app as the launcher does: through the manifest's launcher intent. */
    private Activity launch() throws Exception {
        // Resolving the class from the manifest's launcher intent also tests that
        // RomPickerActivity is the one the launcher starts.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.rentaren.masterofdarkness");
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static View child(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout is the first child of the content view; its children are the title (0), the
        // status text (1) and the button (2).
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String status(Activity activity) {
        return ((TextView) child(activity, 1)).getText().toString();
    }

    private static File rom(File file, int size, boolean header) throws Exception {
        byte[] data = new byte[size];
        // 0x7FF0 is 32752, so the 8-byte mark ends at 32760 and fits in every size used here, the
        // smallest being 32767.
        if (header) System.arraycopy("TMR SEGA".getBytes(), 0, data, 0x7FF0, 8);
        Files.write(file.toPath(), data);
        return file;
    }

    private static void assertStartedGame(Activity activity) {
        // If nothing was started this is null, and the next line fails the test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithoutRomShowsPickerScreen() throws Exception {
        // Outside touch mode the button can take focus without a touch, so the focus check below
        // can pass.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        Activity activity = launch();
        assertEquals(RomPickerActivity.class, activity.getClass());
        assertEquals("MASTER OF DARKNESS", ((TextView) child(activity, 0)).getText().toString());
        assertTrue(status(activity).startsWith("To play you need"));
        Button pick = (Button) child(activity, 2);
        assertEquals("Choose ROM", pick.getText().toString());
        assertTrue(pick.isFocused());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishLanguageGetsSpanishText() throws Exception {
        Activity activity = launch();
        assertTrue(status(activity).startsWith("Para jugar necesitas"));
        assertEquals("Elegir ROM", ((Button) child(activity, 2)).getText().toString());
    }

    @Test
    public void launchWithRomStartsGame() throws Exception {
        // A stored rom.sms is not validated on launch: even a single byte goes straight to the
        // game.
        Files.write(romFile.toPath(), new byte[] { 1 });
        assertStartedGame(launch());
    }

    @Test
    public void bundledRomIsCopiedAndStartsGame() throws Exception {
        File apk = new File(filesDir.getParentFile(), "bundle.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Packed as assets/completa/rom.sms so that, once the zip is added as an asset path,
            // it is readable as the asset completa/rom.sms.
            zip.putNextEntry(new ZipEntry("assets/completa/rom.sms"));
            zip.write(new byte[] { 7, 8, 9 });
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
        Activity activity = launch();
        assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(romFile.toPath()));
        // The copy goes through rom.sms.part, which must be gone once rom.sms is complete.
        assertFalse(new File(filesDir, "rom.sms.part").exists());
        assertStartedGame(activity);
    }

    /** Presses Choose ROM and answers the document picker it opens. */
    private Activity answerPicker(int resultCode, Intent data) throws Exception {
        Activity activity = launch();
        // Child 2 is the Choose ROM button; clicking it starts the document picker.
        child(activity, 2).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return activity;
    }

    private Activity choose(File file) throws Exception {
        return answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void chosenRomIsSavedAndStartsGame() throws Exception {
        File chosen = rom(new File(filesDir.getParentFile(), "game.sms"), 32768, true);
        Activity activity = choose(chosen);
        assertArrayEquals(Files.readAllBytes(chosen.toPath()), Files.readAllBytes(romFile.toPath()));
        assertStartedGame(activity);
    }

    @Test
    public void fileThatIsNotARomIsRefused() throws Exception {
        File dir = filesDir.getParentFile();
        // One byte under the minimum, one byte over 1 MiB (1048577), and a correctly sized file
        // without the header mark; a fresh launch is used for each.
        for (File chosen : new File[] { rom(new File(dir, "small.sms"), 32767, true),
                rom(new File(dir, "large.sms"), 1048577, true), rom(new File(dir, "plain.sms"), 32768, false) }) {
            Activity activity = choose(chosen);
            assertTrue(status(activity).startsWith("That file does not look like"));
            assertFalse(romFile.exists());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void unreadableFileShowsError() throws Exception {
        // The file does not exist, so opening it fails; the status shows the error prefix followed
        // by the reason.
        Activity activity = choose(new File(filesDir, "missing.sms"));
        assertTrue(status(activity).startsWith("Could not read the file: "));
        assertFalse(romFile.exists());
    }

    @Test
    public void cancelledPickerChangesNothing() throws Exception {
        // A cancelled picker returns no data; the status keeps its first text and the screen stays
        // open.
        Activity activity = answerPicker(Activity.RESULT_CANCELED, null);
        assertTrue(status(activity).startsWith("To play you need"));
        assertFalse(activity.isFinishing());
    }
}
