// Stand-in for SDL's Java glue (org.libsdl.app.SDLSurface): the surface the game draws on.
// No renderer is attached; it is a plain SurfaceView.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
