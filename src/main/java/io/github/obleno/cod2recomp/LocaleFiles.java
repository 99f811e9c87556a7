/*
 * Checks whether a Portuguese language table is bundled in the app assets and, when the saved game
 * language is "PT", copies it into a locale folder under the given files directory so its path can
 * be handed on. available only probes the asset, while prepare does the copy and returns null
 * whenever it skips or fails.
 */
package io.github.obleno.cod2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocaleFiles {
  static final String ASSET = "locale/ptbr.tsv";
  private static final String TAG = "Cod2Locale";

  private LocaleFiles() {}

  static boolean available(Context context) {
    try {
      InputStream in = context.getAssets().open(ASSET);
      boolean exists = in != null;
      if (in != null) {
        in.close();
      }
      return exists;
    } catch (IOException e) {
      return false;
    }
  }

  // copies the asset table to files/locale when the game language is Portuguese;
  // returns the copied file's path, or null
  static String prepare(Context context, SharedPreferences prefs, File filesDir) {
    // Any other value skips the copy, including a missing preference, which reads as "EN".
    if (!"PT".equals(prefs.getString("game_language", "EN"))) {
      return null;
    }
    File dir = new File(filesDir, "locale");
    File out = new File(dir, "ptbr.tsv");
    try (InputStream in = context.getAssets().open(ASSET)) {
      if (!dir.isDirectory() && !dir.mkdirs()) {
        return null;
      }
      // FileOutputStream truncates an existing file, so each call rewrites the copy in full.
      try (OutputStream outStream = new FileOutputStream(out)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0) {
          outStream.write(buffer, 0, read);
        }
      }
      return out.getPath();
    } catch (IOException e) {
      Log.w(TAG, "game language table", e);
      return null;
    }
  }
}
