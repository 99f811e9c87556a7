/*
 * Stacks three full-screen layers, a still image, a TextureView for the video and a vignette, and
 * plays a looping muted video into the TextureView's surface. Playback needs both the resumed flag
 * and a surface, so play() is called from resume() and from onSurfaceTextureAvailable, and
 * whichever comes last starts it. The player prepares asynchronously; prepared records when start
 * and pause are allowed, and the listeners compare against the current player so callbacks from a
 * released one do nothing. Losing the surface releases the player, and the next surface builds a
 * new one.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.obleno.ds.android.DsHome;

import java.io.IOException;

/**
 * The launcher's backdrop: the still launcher/background.jpg, the looping muted video
 * launcher/background.mp4 over it while the launcher is resumed, and the vignette that shades
 * both behind the home menu.
 */
final class LauncherBackground implements TextureView.SurfaceTextureListener {
    private static final String TAG = "Cod2Recomp";

    /**
     * Loads assets and holds the activity whose assets the video is opened from.
     */
    private final HomeUi ui;
    private final ImageView still;
    private final TextureView video;
    private final View shade;
    /**
     * Null until the TextureView's surface is available and again after it is destroyed.
     */
    private Surface surface;
    private MediaPlayer player;
    /**
     * True only between the prepared callback and stopVideo; the player is started or paused only
     * while it is true.
     */
    private boolean prepared;
    /**
     * Set by resume and cleared by pause; the prepared callback reads it to decide whether to
     * start.
     */
    private boolean resumed;

    LauncherBackground(Activity activity) {
        ui = new HomeUi(activity);
        still = new ImageView(activity);
        still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        video = new TextureView(activity);
        // Transparent until the first frame, so the still shows through meanwhile.
        video.setOpaque(false);
        video.setSurfaceTextureListener(this);
        shade = new View(activity);
        shade.setBackground(new DsHome.Vignette());
    }

    /** Adds the still, the video and the vignette to root, in that order, behind what follows. */
    void addTo(FrameLayout root) {
        still.setImageBitmap(loadAsset("launcher/background.jpg"));
        // -1 is MATCH_PARENT; views added later draw over earlier ones, so the video covers the
        // still and the vignette covers both.
        root.addView(still, new FrameLayout.LayoutParams(-1, -1));
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));
    }

    /** The decoded asset, or null when it is missing or cannot be decoded. */
    Bitmap loadAsset(String path) {
        return ui.loadAsset(path);
    }

    void resume() {
        resumed = true;
        play();
    }

    void pause() {
        resumed = false;
        // A player still preparing is left alone; its prepared callback sees resumed false and
        // does not start it.
        if (player != null && prepared && player.isPlaying()) player.pause();
    }

    /** Releases the player; safe to call more than once. */
    void stopVideo() {
        if (player == null) return;
        player.release();
        player = null;
        // Cleared so a later play() builds a fresh player instead of starting a released one.
        prepared = false;
    }

    /** Starts or continues the video once the launcher is resumed and the surface exists. */
    private void play() {
        // If either is missing nothing happens yet; the later of resume() and the surface callback
        // calls play() again.
        if (!resumed || surface == null) return;
        if (player != null) {
            // A player still preparing starts from its prepared listener.
            if (prepared && !player.isPlaying()) player.start();
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        // AssetManager.openFd works only for an asset stored uncompressed; otherwise it throws,
        // and the catch keeps the still.
        try (AssetFileDescriptor fd = ui.activity.getAssets().openFd("launcher/background.mp4")) {
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mp.setSurface(surface);
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            // The transform is worked out once the video's size is known.
            mp.setOnVideoSizeChangedListener((p, w, h) -> crop(w, h));
            mp.setOnPreparedListener(p -> {
                // A callback from a player that stopVideo released, or that was replaced, is
                // ignored.
                if (p != player) return;
                prepared = true;
                if (resumed) p.start();
            });
            // A playback error leaves the still showing.
            mp.setOnErrorListener((p, what, extra) -> {
                if (p == player) stopVideo();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            });
            // Set before prepareAsync so the prepared and error callbacks see p == player.
            player = mp;
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // No video or no decoder for it: the still stays.
            Log.w(TAG, "background video", e);
            mp.release();
            // player may already hold mp when prepareAsync itself throws, so it is cleared after
            // release.
            player = null;
        }
    }

    /** Scales the video to cover the view, cropping what spills over, like the still's CENTER_CROP. */
    private void crop(int w, int h) {
        float vw = video.getWidth(), vh = video.getHeight();
        // Skips the transform while the view is not laid out or the video size is still unknown,
        // which would divide by zero.
        if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0) return;
        // The TextureView stretches the frame to the view; this undoes the stretch and then scales
        // up by the larger ratio.
        float s = Math.max(vw / w, vh / h);
        Matrix m = new Matrix();
        // For a 1000x500 view and a 640x480 video, s = max(1.5625, 1.04) = 1.5625, so x scales by
        // 1.0 and y by 1.5 about the centre, cropping the top and bottom.
        m.setScale(w * s / vw, h * s / vh, vw / 2f, vh / 2f);
        video.setTransform(m);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        surface = new Surface(st);
        play();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        // The transform depends on the view size, so it is redone when the view changes, once the
        // video size is known.
        if (player != null && prepared) crop(player.getVideoWidth(), player.getVideoHeight());
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The player renders into this surface, so it goes with it and is made again on the next
        // surface.
        stopVideo();
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }
}
