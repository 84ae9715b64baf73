/*
 * Makes sure a ROM exists at filesDir/rom.sms, then hands off to the game. On launch it first
 * tries to copy a ROM bundled in assets. If that fails, it shows a one-button screen that opens
 * the document picker. A picked file is read into memory, checked for size and the "TMR SEGA"
 * header, written to a .part file and renamed, and then GameActivity is started and this activity
 * is finished. Because onCreate skips the UI whenever rom.sms exists, the picker only appears
 * until one copy succeeds.
 */
package com.rentaren.masterofdarkness;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Pantalla inicial: copia la ROM empaquetada en assets o, si no la hay, la pide
 * una sola vez. Guarda la ROM en filesDir/rom.sms y de ahí en adelante arranca
 * la partida.
 */
public class RomPickerActivity extends Activity {

    private static final int PICK_ROM = 1;

    /**
     * Spanish text is chosen only when the default locale's language code is "es"; every other
     * language gets the English string.
     */
    private static boolean es() { return "es".equals(Locale.getDefault().getLanguage()); }
    private static String t(String en, String s) { return es() ? s : en; }

    private File romFile() { return new File(getFilesDir(), "rom.sms"); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The existence check is repeated after romFromAssets because the asset copy can fail, for
        // example when no asset is bundled; in that case no rom.sms is left behind and the picker
        // UI is built instead.
        if (!romFile().exists()) romFromAssets();
        if (romFile().exists()) {
            startGame();
            return;
        }
        buildUi();
    }

    /** Copia la ROM empaquetada (assets/completa/rom.sms) a filesDir. */
    private void romFromAssets() {
        // Copying to a .part file and renaming it means an interrupted copy never leaves a
        // truncated rom.sms, which onCreate would otherwise accept as valid on the next launch.
        File out = new File(getFilesDir(), "rom.sms.part");
        try {
            try (InputStream is = getAssets().open("completa/rom.sms");
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            }
            out.renameTo(romFile());
        } catch (Exception e) {
            out.delete();
        }
    }

    /**
     * Assigned in buildUi, which runs before the pick button can call openPicker, so
     * onActivityResult can write messages into it.
     */
    private TextView status;

    private void buildUi() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Color.rgb(16, 8, 8));
        v.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText("MASTER OF DARKNESS");
        title.setTextColor(Color.rgb(232, 192, 96));
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        v.addView(title);

        status = new TextView(this);
        status.setText(t(
            "To play you need your Master of Darkness ROM for Master System (.sms).\n"
            + "You only have to choose it once: it will be copied inside the app.",
            "Para jugar necesitas tu ROM de Master of Darkness para Master System (.sms).\n"
            + "Solo hay que elegirla una vez: se copiará dentro de la app."));
        status.setTextColor(Color.WHITE);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 32, 0, 32);
        v.addView(status);

        Button pick = new Button(this);
        pick.setText(t("Choose ROM", "Elegir ROM"));
        pick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openPicker(); }
        });
        v.addView(pick);

        setContentView(v);
        pick.requestFocus();
    }

    private void openPicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, PICK_ROM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_ROM || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        try {
            byte[] rom = readAll(data.getData());
            // Accepts 32 KB to 1 MB. The lower bound also keeps hasSegaHeader's reads of indexes
            // 0x7FF0 to 0x7FF7 inside the array. A 3 MB file is cut off by readAll at just over 2
            // MB and is still rejected here.
            if (rom.length < 32768 || rom.length > 1048576 || !hasSegaHeader(rom)) {
                status.setText(t("That file does not look like a Master System ROM. Try another one.",
                        "Ese archivo no parece una ROM de Master System. Prueba con otro."));
                return;
            }
            // Written to rom.sms.part and renamed, as in romFromAssets, so a failed write leaves no
            // partial rom.sms; the rename replaces any existing rom.sms.
            File part = new File(getFilesDir(), "rom.sms.part");
            try (FileOutputStream fos = new FileOutputStream(part)) {
                fos.write(rom);
            } catch (Exception e) {
                part.delete();
                throw e;
            }
            part.renameTo(romFile());
            startGame();
        } catch (Exception e) {
            status.setText(t("Could not read the file: ", "No se pudo leer el archivo: ") + e.getMessage());
        }
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                // The cap is checked after each write, so the result can exceed 2 MB by up to one
                // 64 KB buffer; this limit only bounds memory use.
                if (bos.size() > 2 * 1024 * 1024) break; // safety cap (2 MB)
            }
            return bos.toByteArray();
        }
    }

    // cabecera "TMR SEGA" en 0x7FF0 (cartuchos de 32KB+).
    private static boolean hasSegaHeader(byte[] rom) {
        byte[] h = "TMR SEGA".getBytes();
        // Compares the eight bytes starting at 0x7FF0 against the ASCII text; the caller must
        // guarantee the length is at least 0x7FF8.
        for (int i = 0; i < h.length; i++) {
            if (rom[0x7FF0 + i] != h[i]) return false;
        }
        return true;
    }

    private void startGame() {
        startActivity(new Intent(this, GameActivity.class));
        // Finishing removes the picker from the back stack, so leaving the game does not return to
        // this screen.
        finish();
    }
}
