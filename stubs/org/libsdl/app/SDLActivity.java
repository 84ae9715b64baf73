// Stand-in for SDL2's Android activity (org.libsdl.app.SDLActivity). The native engine, libSDL2 and
// the game's libmain, is not rebuilt here: this class keeps only what GameActivity calls or overrides,
// and sendMessage, the way native code hands a message to the running activity.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {

    private static SDLActivity current;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A library that fails to load is skipped here; SDL2's own activity records the failure
        // and shows an error instead of starting the game.
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                // The native engine is not built here: go on without it.
            }
        }
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Messages that SDL itself doesn't handle; false when nobody serves them. */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    /** Native code's way in: hands the message to the running activity. */
    public static boolean sendMessage(int command, int param) {
        SDLActivity activity = current;
        // Runs onUnhandledMessage at once on the caller's thread and returns its answer; SDL2's
        // sendMessage queues the command on the activity's handler and returns only whether it was
        // queued.
        return activity != null && activity.onUnhandledMessage(command, Integer.valueOf(param));
    }
}
