package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.obleno.ds.android.Ds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Editor de layout dos controles de toque, sobre uma imagem de fundo. Reusa a TouchControls:
 * abre direto no modo de edição e fecha quando o editor é fechado.
 */
public class LayoutEditorActivity extends Activity implements TouchControls.SettingsListener {

    private TouchControls controls;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.applyLanguage(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        Bitmap picture = picture();
        if (picture != null) {
            ImageView bg = new ImageView(this);
            bg.setImageBitmap(picture);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        controls = new TouchControls(this);
        controls.setSettingsListener(this);
        // Applied again in startOnce, once the view has a size.
        controls.applyPreferences();
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        Ds.hideSystemBars(root);

        // O editor só abre quando o layout já deu tamanho aos controles.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> startOnce());
    }

    /**
     * Called on every layout change. It runs once, and only after the controls have a nonzero
     * width, so the editor never opens on a view that has no size yet.
     */
    private void startOnce() {
        if (started || controls.getWidth() == 0) return;
        started = true;
        controls.applyPreferences();
        controls.startEditor();
    }

    // Primeira imagem de fundo que existir nos assets, com o editor_bg.jpg à frente.
    private Bitmap picture() {
        // A missing asset or a failed decode moves on to the next name. With no image, the plain
        // black root shows.
        for (String name : new String[] {
                "launcher/editor_bg.jpg",
                "launcher/background.jpg"
        }) try (InputStream in = getAssets().open(name)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b != null) return b;
        } catch (IOException ignored) {}
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again whenever focus comes back, for example after a dialog.
        if (hasFocus) Ds.hideSystemBars(getWindow().getDecorView());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, and the close callback then finishes the activity. It
        // finishes directly only when not editing.
        if (controls != null && controls.editing()) controls.exitEditor();
        else finish();
    }

    @Override
    public void onOpenSettings() { /* editor de layout: não há painel para abrir daqui */ }

    /**
     * Closing the editor is the only way this screen ends, apart from back outside edit mode.
     */
    @Override
    public void onEditorClosed() { finish(); }
}
