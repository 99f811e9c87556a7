/*
 * Hosts the settings screen. It builds Settings, reads preset names from the assets, and wraps the
 * settings store in an OptionsModel whose Environment answers the model's questions. OptionsScreen
 * draws that model and passes input, changes and action ids back through the Host callbacks. Most
 * actions run here, such as resets, dialogs, links and diagnostics. Folder, backup and restore
 * instead finish with RESULT_ACTION so the caller carries them out. Diagnostics are written or
 * shared on worker threads, which report back on the UI thread, and a language change recreates
 * the activity.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.github.obleno.cod2recomp.diag.ZipAssembler;
import io.github.obleno.cod2recomp.touch.MiniJson;
import io.github.obleno.ds.android.Ds;
import io.github.obleno.ds.android.DsDialog;
import io.github.obleno.ds.android.DsToast;
import io.github.obleno.ds.android.HomeDetails;
import io.github.obleno.ds.android.OptionsScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The settings screen.
 *
 * <p>Tabs, rows, keyboard and gamepad handling live in OptionsScreen. This
 * class wires the app model, runs actions and confirms the ones that destroy work.
 */
public class OptionsActivity extends Activity implements OptionsScreen.Host {

  // diagnostics zip destination
  private static final int REQUEST_DIAGNOSTICS = 23842;

  // extra naming the action the caller takes after this screen closes
  static final String RESULT_ACTION = "action";

  private Settings settings;
  private List<String> presets;
  private OptionsModel model;
  private OptionsScreen view;
  // a share is being prepared
  private boolean sharing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before any view or localized text is built, so the screen comes up in the chosen
    // language.
    Settings.applyLanguage(this);
    settings = new Settings(this);
    // the preset names come from the assets index
    presets = readPresets();
    // The model must exist before the view, which is handed it; the Environment reads settings and
    // presets, so both are set first.
    model = new OptionsModel(settings.store(), new Environment());

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Ds.theme().bg);
    view = new OptionsScreen(this, Ds.kit(this), model, this);
    root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    Ds.hideSystemBars(root);
    // The model is reset only once the view is attached, and the refresh then draws its state.
    model.reset();
    view.refresh();
  }

  /** The preset names, read from presets/index.json in the assets. */
  private List<String> readPresets() {
    List<String> out = new ArrayList<>();
    try (InputStream in = getAssets().open("presets/index.json")) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // The loop stops when read returns 0 or -1 at end of stream.
      for (int n; (n = in.read(buf)) > 0;) {
        bos.write(buf, 0, n);
      }
      // When "presets" is missing or not a list, the result stays empty and no fallback is added.
      Object entry = MiniJson
          .parseObject(bos.toString("UTF-8")).get("presets");
      if (entry instanceof List) {
        for (Object p : (List<?>) entry) {
          // String.valueOf turns non-string entries into text, and a JSON null into "null".
          out.add(String.valueOf(p));
        }
      }
    } catch (IOException | RuntimeException e) {
      // no readable index: fall back to one preset
      out.add("right_one_fire");
    }
    return out;
  }

  /** versionName of this build, or "?". */
  private String versionName() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "?";
    }
  }

  /** versionCode of this build, or 0. */
  private long versionCode() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  @Override
  public void onChanged(String key) {
    // Only the "lang" key is handled here. The stored app_language, defaulting to "auto", is
    // applied and the activity is rebuilt so every text is redrawn.
    if (key.equals("lang")) {
      Lang.set(settings.prefs().getString("app_language", "auto"));
      recreate();
    }
  }

  @Override
  public void onClosed() {
    finish();
  }

  @Override
  public void onAction(String id) {
    switch (id) {
      case "reset": confirmReset(); break;
      case "resetlayout":
        // Dropping the key rather than writing defaults lets the layout fall back to whatever
        // applies without overrides.
        settings.prefs().edit().remove("layout_overrides").apply();
        say(Lang.s("Layout back to the default", "Disposição de volta ao padrão"));
        break;
      case "edit": startActivity(new Intent(this, LayoutEditorActivity.class)); break;
      case "rebuild": rebuildPipelineCache(); break;
      case "diag": saveDiagnostics(); break;
      case "share": shareDiagnostics(); break;
      case "logpath": showLogPath(); break;
      case "report":
        FeedbackFlow.start(this, this::reportDone);
        break;
      case "reportdel":
        FeedbackFlow.deleteMine(this, this::reportDone);
        break;
      case "consent":
        // Only revoking happens here. Turning consent on is left to the report flow, so the player
        // is just told when they will be asked.
        if (settings.reportConsent()) {
          FeedbackFlow.revokeConsent(this);
        } else {
          say(Lang.s("You are asked when you share a report",
              "Você será perguntado ao enviar um relatório"));
        }
        // Refreshes so the consent row reflects the new value, which
        // Environment.external("consent") supplies.
        view.refresh();
        break;
      case "credits": text(Lang.s("Credits", "Créditos"), AboutText.credits()); break;
      case "licenses": text(Lang.s("Licenses", "Licenças"), AboutText.licenses()); break;
      case "yt_maker":
      case "yt_helper":
        openChannel(OptionsText.channelUrl(id));
        break;
      case "gamedir":
        showGameDir();
        break;
      case "folder":
      case "backup":
      case "restore":
        // The id goes back to the caller, which performs the action after this screen closes.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_ACTION, id));
        finish();
        break;
      // Unknown ids are ignored.
      default:
        break;
    }
  }

  private void say(String text) {
    DsToast.info(this, text);
  }

  /**
   * Hands the link to whatever app opens it; when none can, the player is told.
   */
  private void openChannel(String url) {
    // A null link, as channelUrl may give, does nothing.
    if (url == null) {
      return;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      say(Lang.s("No app can open this link: ", "Nenhum app abre este link: ") + url);
    }
  }

  private void text(String title, String body) {
    DsDialog.alert(this, title, body, null);
  }

  private void confirmReset() {
    // The tab id is captured when the dialog opens, so confirming resets that tab even if the
    // selection has moved.
    String tab = model.tab().id;
    DsDialog.confirm(this, Lang.s("Restore defaults", "Restaurar padrões"),
        Lang.s("Put every option of the tab " + OptionsText.tabName(tab) + " back to its default?",
            "Voltar todas as opções da aba " + OptionsText.tabName(tab) + " ao padrão?"),
        Lang.s("Restore", "Restaurar"), Lang.s("Cancel", "Cancelar"),
        () -> {
          model.resetTab(tab);
          if (tab.equals("about")) {
            // the app language was reset too: apply it
            Lang.set("auto");
            recreate();
          } else {
            say(Lang.s("Defaults restored", "Padrões restaurados"));
            view.refresh();
          }
        });
  }

  /** Deletes the pipeline cache (spirv/pipeline_cache.bin). */
  private void rebuildPipelineCache() {
    File root = getExternalFilesDir(null);
    // cleared is true when no cache file exists, so the "deleted" message also appears when there
    // was nothing to delete.
    boolean cleared = new File(new File(root, "spirv"), "pipeline_cache.bin").exists()
        ? new File(new File(root, "spirv"), "pipeline_cache.bin").delete()
        : true;
    say(cleared ? Lang.s("Pipeline cache deleted", "Cache de pipelines apagado")
                : Lang.s("Could not delete the cache", "Não foi possível apagar o cache"));
  }

  private void showGameDir() {
    File dir = new File(getExternalFilesDir(null), "game");
    List<HomeDetails.Section> sections = new ArrayList<>();
    sections.add(new HomeDetails.Section(Lang.s("Game folder", "Pasta do jogo"))
        .path(dir.getAbsolutePath()));
    sections.add(new HomeDetails.Section(Lang.s("What goes there", "O que vai lá"))
        .text(Lang.s(
            "default.xex and the .ff, .bik and .xma files of your own copy, "
                + "with their subfolders. Copy them with a file manager or adb, "
                + "or import an .iso or .zip with Game files on the home screen, "
                + "or the folder with Game folder in Data and saves.",
            "O default.xex e os arquivos .ff, .bik e .xma da sua cópia, com as "
                + "subpastas. Copie com um gerenciador de arquivos ou o adb, ou "
                + "importe um .iso ou .zip em Arquivos do jogo na tela inicial, "
                + "ou a pasta em Pasta do jogo, em Dados e saves.")));
    HomeDetails.show(this, Ds.kit(this), "folder", Ds.theme().accent,
        Lang.s("Game folder", "Pasta do jogo"), sections,
        () -> say(Lang.s("Path copied", "Caminho copiado")));
  }

  /** cod2.log, native.log and the rotated native.log.1, with sizes (usage.log too). */
  private void showLogPath() {
    File root = getExternalFilesDir(null);
    // A null external directory shows "?" and lists no files, so the "not written yet" note
    // follows.
    StringBuilder s = new StringBuilder(root == null ? "?" : root.getPath()).append("\n\n");
    boolean any = false;
    for (String name : new String[] {"cod2.log", "native.log", "native.log.1", "usage.log"}) {
      File f = root == null ? null : new File(root, name);
      if (f == null || !f.isFile()) {
        continue;
      }
      any = true;
      // The size is shown in whole KB rounded down, so 1500 bytes reads "1 KB" and anything under
      // 1024 bytes reads "0 KB".
      s.append(name).append("  ").append(String.format(Locale.US, "%d KB", f.length() / 1024))
          .append('\n');
    }
    if (!any) {
      s.append(Lang.s("Not written yet: start the game once.", "Ainda não escrito: inicie o jogo uma vez."));
    }
    // trim drops the trailing newline left after the last listed file.
    text(Lang.s("Log files", "Arquivos de log"), s.toString().trim());
  }

  private void saveDiagnostics() {
    // The system picker lets the player choose where to create the zip, with a suggested name. The
    // chosen Uri comes back in onActivityResult under REQUEST_DIAGNOSTICS.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE,
            ZipAssembler.fileName(new Date(), Diagnostics.portuguese()));
    startActivityForResult(intent, REQUEST_DIAGNOSTICS);
  }

  /**
   * Hands the diagnostics to another app instead of writing them to a file:
   * prepares them on a worker thread, then opens a chooser with read access
   * granted for this send.
   */
  private void shareDiagnostics() {
    // Ignores further taps while a share is being prepared. The flag is only set and cleared on
    // the UI thread.
    if (sharing) {
      return;
    }
    sharing = true;
    say(Lang.s("Preparing the diagnostics…", "Preparando o diagnóstico…"));
    new Thread(() -> {
          Uri uri = null;
          String error = null;
          try {
            // Preparing the zip runs off the UI thread, and any exception becomes the message
            // shown to the player.
            uri = DiagShareProvider.prepare(this);
          } catch (IOException | RuntimeException e) {
            // String.valueOf gives "null" when the exception carries no message.
            error = String.valueOf(e.getMessage());
          }
          // Effectively final copies, so the UI lambda can capture the results.
          Uri shared = uri;
          String message = error;
          runOnUiThread(() -> {
            // The flag is cleared before the destroyed check, so another share is possible either
            // way.
            sharing = false;
            // The activity may have been destroyed while the worker ran. In that case no dialog or
            // chooser is opened on it.
            if (isDestroyed()) {
              return;
            }
            // A null Uri means preparation failed, and the alert shows the error text.
            if (shared == null) {
              DsDialog.alert(this, Lang.s("Diagnostics", "Diagnóstico"), message, null);
              return;
            }
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, shared)
                .putExtra(Intent.EXTRA_SUBJECT, "CoD2 Recomp diagnostics")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // the read grant also travels with the clip data
            send.setClipData(ClipData.newRawUri("diagnostics", shared));
            try {
              startActivity(Intent.createChooser(send,
                  Lang.s("Share the diagnostics", "Compartilhar o diagnóstico")));
            } catch (ActivityNotFoundException e) {
              say(Lang.s("No app can receive the file", "Nenhum app pode receber o arquivo"));
            }
          });
        }, "diagnostics-share")
        .start();
  }

  /** Shows the outcome of a report action. */
  private void reportDone(String message, boolean error) {
    // The error flag picks the title in both languages.
    DsDialog.alert(this, Lang.s(error ? "Report: not completed" : "Report",
        error ? "Relatório: não concluído" : "Relatório"), message, null);
    // Report actions can change what the rows show, so the screen is redrawn.
    view.refresh();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other requests, a cancelled picker and a result without a Uri.
    if (request != REQUEST_DIAGNOSTICS || result != RESULT_OK || data == null || data.getData() == null) {
      return;
    }
    Uri uri = data.getData();
    say(Lang.s("Saving the diagnostics…", "Salvando o diagnóstico…"));
    new Thread(() -> {
          String error = null;
          try {
            // Writing runs on a worker thread. Unlike sharing, there is no guard against
            // overlapping saves.
            Diagnostics.write(this, uri);
          } catch (IOException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
          }
          String message = error;
          runOnUiThread(() -> {
            if (message == null) {
              say(Lang.s("Diagnostics saved", "Diagnóstico salvo"));
            } else {
              DsDialog.alert(this, Lang.s("Diagnostics", "Diagnóstico"), message, null);
            }
          });
        }, "diagnostics")
        .start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redraws after returning from another activity, such as the layout editor started from here.
    view.refresh();
  }

  // Keyboard and gamepad input go to the options screen first.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The repeat flag tells the screen whether the key is being held. Keys the screen does not
    // consume fall through to the default handling.
    if (view.onKey(keyCode, event.getRepeatCount() > 0)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent e) {
    // Generic motion events, such as joystick axes, go to the screen first as well.
    if (view.onMotion(e)) {
      return true;
    }
    return super.onGenericMotionEvent(e);
  }

  /** What the options model asks of the activity. */
  private final class Environment implements OptionsModel.Env {
    @Override
    public String external(String name) {
      // Answers the values the model cannot read from the settings store, and returns null for any
      // name not listed.
      switch (name) {
        case "consent": return OptionsText.onOff(settings.reportConsent());
        case "version": return versionName();
        case "build": {
          String variant = BuildConfig.DEBUG ? "debug" : "release";
          // Gives, for example, "release · 42 · " followed by the commit string from the
          // resources.
          return variant + " · " + versionCode() + " · " + getString(R.string.git_commit);
        }
        default: return null;
      }
    }

    @Override
    public boolean feedbackAvailable() {
      return FeedbackFlow.available();
    }

    @Override
    public boolean channelsAvailable() {
      // Channel links are offered only when both build values are non-empty.
      return !BuildConfig.LINKS_URL.isEmpty() && !BuildConfig.LINKS_PUBLIC_KEYS.isEmpty();
    }

    @Override
    public boolean localeAvailable() {
      return LocaleFiles.available(OptionsActivity.this);
    }

    @Override
    public List<String> presets() {
      // Returns the same list that was read once in onCreate.
      return presets;
    }
  }
}
