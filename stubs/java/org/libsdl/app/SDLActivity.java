// Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no package registry serves.
// The game engine is not rebuilt here: this loads no native library and starts no native thread.
// It only sets up what the app's GameActivity builds on: the static layout holding the game
// surface, the library and argument lists (logged), and the orientation call that SDL's native
// side makes when its window opens.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The layout that holds the game surface; the app adds its overlays to it. */
    protected static ViewGroup mLayout;

    /** Native libraries to load, in order (the stand-in only logs them). */
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    /** Arguments handed to the game's main function. */
    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "libraries (not loaded by the stand-in): " + Arrays.toString(getLibraries()));
        Log.i(TAG, "arguments: " + Arrays.toString(getArguments()));
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(this));
        setContentView(mLayout);
        // SDL's native side asks for the orientation once its window opens.
        setOrientationBis(0, 0, false, "");
    }

    /** Called when the native window asks for an orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
