package com.rentaren.masterofdarkness;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/**
 * Generic SDL2 shell. Owns the Android file I/O the port needs
 * (parche, musica, exportar/importar perfil via SAF) and implements
 * onUnhandledMessage so Java opens its own pickers.
 */
public class GameActivity extends SDLActivity {

    // messages posted from native code (values must match native implementation)
    /**
     * Each MSG_ value must equal the one the native side posts; only the numbers matter, not their
     * order here.
     */
    private static final int MSG_PICK_PATCH   = 0x8001;
    private static final int MSG_PICK_MUSIC   = 0x8002;
    private static final int MSG_EXIT         = 0x8003;
    private static final int MSG_EXPORT_PROFILE = 0x8005;
    private static final int MSG_IMPORT_PROFILE = 0x8006;
    private static final int MSG_VIBRATE      = 0x8004;
    private static final int MSG_PICK_PACK    = 0x8007;  // galeria.zip / manual.zip
    private static final int MSG_EXPORT_STATE = 0x8008;  // guardado -> elegir donde

    // startActivityForResult request codes
    /**
     * Request codes must stay distinct, because onActivityResult routes each picker result by its
     * code alone.
     */
    private static final int PICK_PATCH   = 2;
    private static final int PICK_MUSIC   = 3;
    private static final int EXPORT_PROFILE = 4;
    private static final int IMPORT_PROFILE = 5;
    private static final int PICK_PACK    = 6;
    private static final int EXPORT_STATE = 7;

    private Vibrator vibrator;
    /**
     * Set on exit and read in onDestroy. The selection fields below are written when a picker
     * opens and read when its result arrives.
     */
    private static boolean exitRequested = false;
    private static int musicSlot = 1;  // slot de musica activo (1..3)
    private static int packKind  = 1;  // 1=galeria.zip 2=manual.zip

    @Override
    protected String[] getLibraries() {
        // Loaded in this order so SDL2 is present before main, which links against it.
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected boolean onUnhandledMessage(int command, Object param) {
        // VIBRACIÓN: param = Integer packed (bits 16..23 = fuerza, bits 0..15 = ms)
        if (command == MSG_VIBRATE && param instanceof Integer) {
            // Example: packed 0x8001F4 gives strength 0x80 (128) and 500 ms.
            vibrate(((Integer) param).intValue());
            return true;
        }
        // SALIR: cerrar la activity y, al destruirse, matar el proceso (ver onDestroy).
        if (command == MSG_EXIT) {
            // Must be set before the finish request, or onDestroy would not end the process.
            exitRequested = true;
            runOnUiThread(new Runnable() {
                @Override public void run() { finishAndRemoveTask(); }
            });
            return true;
        }
        // Captured by the runnable below, so it is never reassigned.
        boolean export = (command == MSG_EXPORT_PROFILE);
        // EXPORTAR/IMPORTAR PERFIL: crear un .txt o abrir cualquier archivo.
        if (command == MSG_EXPORT_PROFILE || command == MSG_IMPORT_PROFILE) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(export ? "text/plain" : "*/*");
                    if (export) i.putExtra(Intent.EXTRA_TITLE, "MasterOfDarkness_perfil.txt");
                    startActivityForResult(i, export ? EXPORT_PROFILE : IMPORT_PROFILE);
                }
            });
            return true;
        }
        // EXPORTAR ESTADO: el jugador elige dónde guardar el estado.
        if (command == MSG_EXPORT_STATE) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/octet-stream");
                    i.putExtra(Intent.EXTRA_TITLE, "MasterOfDarkness_estado.sav");
                    startActivityForResult(i, EXPORT_STATE);
                }
            });
            return true;
        }
        // GALERIA/MANUAL: el usuario elige el zip y lo copiamos a filesDir.
        // param = 1 galeria / 2 manual.
        if (command == MSG_PICK_PACK) {
            // A non-Integer param keeps the previous packKind.
            if (param instanceof Integer) packKind = ((Integer) param).intValue();
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");  // cualquier .zip
                    startActivityForResult(i, PICK_PACK);
                }
            });
            return true;
        }
        // Native code wants a file: open the picker.
        if (command == MSG_PICK_PATCH || command == MSG_PICK_MUSIC) {
            final int requestCode = (command == MSG_PICK_PATCH) ? PICK_PATCH : PICK_MUSIC;
            // A non-Integer param keeps the previous slot.
            if (command == MSG_PICK_MUSIC && param instanceof Integer) musicSlot = ((Integer) param).intValue();
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(i, requestCode);
                }
            });
            return true;
        }
        return super.onUnhandledMessage(command, param);
    }

    /** Generic vibration. packed = fuerza (0..255) << 16 | ms (0..65535). */
    private void vibrate(int packed) {
        try {
            if (vibrator == null)
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            int strength = (packed >> 16) & 0xFF;
            int ms = packed & 0xFFFF;
            // createOneShot rejects amplitude 0, so strength 0 is raised to 1.
            if (strength < 1) strength = 1;
            // A zero duration would make createOneShot throw, so it returns without vibrating.
            if (ms < 1) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                // Without amplitude control the requested strength is dropped in favour of the
                // device default.
                int amp = vibrator.hasAmplitudeControl() ? strength : VibrationEffect.DEFAULT_AMPLITUDE;
                vibrator.vibrate(VibrationEffect.createOneShot(ms, amp), attrs);
            } else {
                // Before API 26 only a duration can be given, so strength is ignored.
                vibrator.vibrate(ms);
            }
        } catch (Exception e) { }
    }

    /** Si se ha pedido salir, matar el proceso cuando la Activity ya está destruida. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exitRequested) {
            // Runs after super.onDestroy, so the activity is torn down first. Ending the process
            // also resets the static fields and native state for the next launch.
            System.exit(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and empty results are dropped; every branch below needs a URI.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;

        // EXPORTAR ESTADO: copiar estado1.sav al URI elegido.
        if (requestCode == EXPORT_STATE) {
            // Always exports estado1.sav, whichever state native code last used.
            copyOut("estado1.sav", data.getData());
            return;
        }
        // ZIP de galeria/manual: copiar a filesDir (galeria.zip / manual.zip).
        if (requestCode == PICK_PACK) {
            String name = (packKind == 2) ? "manual.zip" : "galeria.zip";
            copyPack(data.getData(), name);
            return;
        }
        // MÚSICA: raw del URI al slot elegido (musica{musicSlot}.zip).
        if (requestCode == PICK_MUSIC) {
            // Any slot other than 2 or 3, including an out-of-range one, writes musica.zip.
            String name = (musicSlot == 2) ? "musica2.zip" : (musicSlot == 3) ? "musica3.zip" : "musica.zip";
            copyPack(data.getData(), name);
            return;
        }
        // EXPORTAR PERFIL: copia el log de logros local al URI del usuario.
        if (requestCode == EXPORT_PROFILE) {
            exportProfile(data.getData());
            return;
        }
        // IMPORTAR PERFIL: guardar el archivo elegido tal cual en filesDir.
        if (requestCode == IMPORT_PROFILE) {
            importProfile(data.getData());
            return;
        }
        // Unknown request codes are ignored.
        if (requestCode != PICK_PATCH) return;

        // PARCHE: validar cabecera PATCH y guardarlo como filesDir/patch.ips.
        try {
            byte[] patch = readAll(data.getData());
            // The file needs at least 8 bytes and must start with "PATCH". Data past the readAll
            // cap is never read.
            if (patch.length < 8
                    || patch[0] != 'P' || patch[1] != 'A' || patch[2] != 'T'
                    || patch[3] != 'C' || patch[4] != 'H') {
                return;
            }
            // Overwrites any previous patch.ips.
            File out = new File(getFilesDir(), "patch.ips");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(patch);
            } catch (Exception e) {
                // A partial patch.ips would be read as a whole one.
                out.delete();
            }
        } catch (Exception ignored) { }
    }

    /** Copia 'name' al stream de salida del URI elegido (para EXPORTAR ESTADO). */
    private void copyOut(String name, Uri uri) {
        boolean ok = false;
        try {
            // "wt" truncates the target, so a longer old file leaves no trailing bytes.
            try (FileInputStream fis = new FileInputStream(new File(getFilesDir(), name));
                 OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
            }
            ok = true;
        } catch (Exception ignored) { }
        // Both outcomes show a toast, including a missing source file.
        Toast.makeText(this, ok ? "OK" : "Error", Toast.LENGTH_SHORT).show();
    }

    /** Copia el zip elegido al filesDir con el nombre indicado, solo si empieza por "PK". */
    private void copyPack(Uri uri, String name) {
        // Copying to a temp file keeps the existing pack until the new one has passed the check.
        File tmp = new File(getFilesDir(), "pack.tmp");
        try {
            boolean pk = false;
            try (InputStream is = getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                long wrote = 0;
                while ((n = is.read(buf)) > 0) {
                    // Only the first read is checked. If it returns fewer than 2 bytes, pk stays false
                    // and the file is rejected.
                    if (wrote == 0 && n >= 2) pk = (buf[0] == 'P' && buf[1] == 'K');  // magic zip
                    fos.write(buf, 0, n);
                    wrote += n;
                }
            }
            File dst = new File(getFilesDir(), name);
            if (pk) {
                // The old pack is removed only after the new copy is complete and starts with
                // "PK".
                dst.delete();
                tmp.renameTo(dst);
            } else {
                tmp.delete();  // no era un zip: no hacemos nada
            }
        } catch (Exception e) {
            tmp.delete();
        }
    }

    /** Copia logros.txt (creándolo vacío si aún no existe) al URI elegido. */
    private void exportProfile(Uri uri) {
        boolean ok = false;
        try {
            File src = new File(getFilesDir(), "logros.txt");
            // Creates an empty logros.txt so the export still produces a file.
            if (!src.exists()) new FileOutputStream(src, true).close();
            // Truncates the chosen document before writing.
            try (FileInputStream fis = new FileInputStream(src);
                 OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
            }
            ok = true;
        } catch (Exception ignored) { }
        Toast.makeText(this, ok ? "OK" : "Error", Toast.LENGTH_SHORT).show();
    }

    /** Guarda el perfil elegido tal cual en perfil_importado.txt (vacío si pasa de 64 KB). */
    private void importProfile(Uri uri) {
        try {
            byte[] d = readAll(uri);
            // An oversized file still overwrites perfil_importado.txt, leaving it empty.
            if (d.length > 64 * 1024) d = new byte[0];  // un perfil es de pocos KB
            try (FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), "perfil_importado.txt"))) {
                fos.write(d);
            }
        } catch (Exception ignored) { }
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                // The cap is checked after each write. The result can reach 4 MB plus one 64 KB
                // buffer, 4,259,840 bytes.
                if (bos.size() > 4 * 1024 * 1024) break; // safety cap (4 MB)
            }
            return bos.toByteArray();
        }
    }
}
