/*
 * Decides whether the game's files are present, complete and verified, and builds the home screen
 * to match. It imports game data from an .iso/.zip, a folder or an OBB, backs up and restores
 * saves, and then hands off to GameActivity. refresh() maps gameState() to the Play lock, a status
 * card or a ready banner, then verifies the files on a worker thread and stores the result in
 * check. The busy flag blocks pickers, imports and refreshes while background work runs.
 * runImport() then afterImport() leads either to startGame() or to the damaged-files dialog.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.github.obleno.ds.android.Ds;
import io.github.obleno.ds.android.DsDialog;
import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.android.DsNotice;
import io.github.obleno.ds.android.DsToast;
import io.github.obleno.ds.android.HomeDetails;
import io.github.obleno.ds.android.HomeScreen;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.HomeSpec;
import io.github.obleno.ds.core.MenuEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LauncherActivity extends Activity {
    /**
     * These are indices into the menu built in homeSpec(), and activate() switches on
     * home.selected(). They must stay in the same order as the entries added there.
     */
    private static final int MENU_PLAY = 0, MENU_OPTIONS = 1, MENU_FILES = 2, MENU_QUIT = 3;
    static final String EXTRA_HOME = "home";
    /**
     * These are the results of gameState(). READY can still have damaged files, and broken()
     * reports that separately.
     */
    private static final int READY = 0, NOT_READY = 1, MISSING = 2;
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     * REQUEST_OPTIONS returns an action string, while the others return a document Uri.
     */
    private static final int PICK_FOLDER = 1, PICK_ZIP = 2, PICK_SAVES = 3, EXPORT_SAVES = 4, REQUEST_OPTIONS = 5;

    private DsKit ds;
    private HomeScreen home;
    private LauncherBackground background;
    private GameFiles files;
    /**
     * Set only in debuggable builds, from the "ui_state" intent extra, and overrides what
     * gameState() and broken() report.
     */
    private String forcedState;
    /**
     * True while an import, a saves job or the pre-launch shader step runs. pick, openOptions,
     * refresh, startGame and extractObb return early while it is set.
     */
    private volatile boolean busy;
    /**
     * Gates the X-button import. It is true when the game is not READY or when the
     * incomplete-files card is showing.
     */
    private boolean cardHasImport;
    /**
     * Last result of files.verify(), written from worker threads and read on the UI thread. Null
     * means no verification yet, or that it was reset after an import.
     */
    private volatile GameFiles.Check check;
    /**
     * Last encoded stick direction, kept so each push moves the selection only once.
     */
    private int lastStick;

    // Conteúdo da home: menu, dicas dos botões e textos do card.
    private HomeSpec homeSpec() {
        // The order here must match MENU_PLAY, MENU_OPTIONS, MENU_FILES and MENU_QUIT.
        List<MenuEntry> menu = new ArrayList<>();
        menu.add(new MenuEntry("play", "play", Lang.s("Play", "Jogar")));
        menu.add(new MenuEntry("options", "sliders", Lang.s("Options", "Opções")));
        menu.add(new MenuEntry("files", "folder", Lang.s("Game files", "Arquivos do jogo"), ".iso .zip"));
        menu.add(new MenuEntry("quit", "logout", Lang.s("Quit", "Sair")));
        List<HomeSpec.Hint> hints = new ArrayList<>();
        hints.add(new HomeSpec.Hint("A", Lang.s("Select", "Selecionar"), GameTheme.PAD_A));
        hints.add(new HomeSpec.Hint("B", Lang.s("Back", "Voltar"), GameTheme.PAD_B));
        // The X and Y hints belong to the card's Import and Details buttons, which onKeyDown maps
        // to importZip and showDetails.
        return new HomeSpec("PROJETO BELMANTE", "CALL OF\nDUTY 2", menu, hints,
                new HomeSpec.Hint("X", Lang.s("Import", "Importar"), GameTheme.PAD_X),
                new HomeSpec.Hint("Y", Lang.s("Details", "Detalhes"), GameTheme.PAD_Y),
                Lang.s("Import game", "Importar jogo"), Lang.s("Details", "Detalhes"),
                Lang.s("Version ", "Versão ") + versionName());
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.applyLanguage(this);
        // Non-debuggable builds ignore the extra, so forcedState stays null there.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            forcedState = getIntent().getStringExtra("ui_state");
        }
        ds = Ds.kit(this);
        background = new LauncherBackground(this);
        files = new GameFiles(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ds.theme.bg);
        background.addTo(root);
        home = new HomeScreen(this, ds, homeSpec(),
                background.loadAsset("launcher/logo.png"), new HomeScreen.Listener() {
            @Override public void onMenu(int index) { activate(); }
            @Override public void onImport() { importZip(); }
            @Override public void onDetails() { showDetails(); }
        });
        root.addView(home, new FrameLayout.LayoutParams(-1, -1));
        HomeChannels.attach(this, ds, home, new Settings(this));
        setContentView(root);
        Ds.hideSystemBars(root);

        // Extrai os shaders em segundo plano.
        new Thread(files::extractShadersIfUpdated).start();
        refresh();
    }

    /**
     * Precedence: forced "missing" or "notready" win. Any other forced value except "broken"
     * counts as READY. "broken" falls through to the real files so broken() can flag them. Without
     * a forced value, the result is READY if gameReady(), otherwise MISSING when nothing is there,
     * otherwise NOT_READY.
     */
    private int gameState() {
        if ("missing".equals(forcedState)) return MISSING;
        if ("notready".equals(forcedState)) return NOT_READY;
        if (forcedState != null && !"broken".equals(forcedState)) return READY;
        if (files.gameReady()) return READY;
        return files.nothingThere() ? MISSING : NOT_READY;
    }

    /**
     * A null check counts as not broken, so Play can start before the first verification finishes.
     */
    private boolean broken() {
        GameFiles.Check c = check;
        return "broken".equals(forcedState) || (c != null && !c.ok());
    }

    private void openOptions() {
        if (busy) return;
        startActivityForResult(new Intent(this, OptionsActivity.class), REQUEST_OPTIONS);
    }

    // Ações que a tela de Opções pede para a Home executar.
    private void runOptionsAction(String action) {
        // A null action is mapped to "" because switching on a null String throws
        // NullPointerException.
        switch (action == null ? "" : action) {
            case "folder": pick(PICK_FOLDER); break;
            case "backup": backUpSaves(); break;
            case "restore": pick(PICK_SAVES); break;
            default: break;
        }
    }

    private void activate() {
        switch (home.selected()) {
            case MENU_PLAY:
                // Readiness is tested before damage, so broken() only matters once the required
                // files exist.
                if (gameState() != READY) {
                    say(Lang.s("Import the game's files first: Game files, or Options",
                            "Importe os arquivos do jogo primeiro: Arquivos do jogo ou Opções"));
                } else if (broken()) showBrokenDialog();
                else startGame();
                break;
            case MENU_OPTIONS:
                openOptions();
                break;
            case MENU_FILES: pick(PICK_ZIP); break;
            // finishAffinity also closes the activities below this one in the same task.
            case MENU_QUIT: finishAffinity(); break;
        }
    }

    private void say(String message) { DsToast.info(this, message); }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: home.move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: home.move(1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // moveSide returns whether it moved between card buttons. If it did not, the key
                // falls back to the default handling.
                boolean cardButton = home.moveSide(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                return cardButton || super.onKeyDown(keyCode, event);
            }
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                // The channel gets the press first, and menu activation runs only when
                // activateChannel returns false.
                if (!home.activateChannel()) activate();
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                importZip();
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                // Details opens only while a card is shown. Otherwise the press is still consumed.
                if (home.cardVisible()) showDetails();
                return true;
            default: return super.onKeyDown(keyCode, event);
        }
    }

    // Analógico e hat do controle navegam como o D-pad.
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // Only joystick move events are handled here, and all other motion goes to the default
        // handler.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 && e.getAction() == MotionEvent.ACTION_MOVE) {
            float ly = e.getAxisValue(MotionEvent.AXIS_Y);
            float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float lx = e.getAxisValue(MotionEvent.AXIS_X);
            float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            // The stick needs to pass ±0.6 and the hat ±0.5, and either one is enough. Vertical
            // movement takes precedence over horizontal in the encoding below.
            int dy = ly < -0.6f || hy < -0.5f ? -1 : ly > 0.6f || hy > 0.5f ? 1 : 0;
            int dx = lx < -0.6f || hx < -0.5f ? -1 : lx > 0.6f || hx > 0.5f ? 1 : 0;
            int state = dy != 0 ? dy * 10 : dx;         // y=-10/+10 navega, x=-1/+1 anda para o lado
            // Example: holding the stick up keeps state at -10, so move(-1) fires once. Centering
            // gives 0, and the next push fires again. Up-right also encodes as -10, so only
            // vertical movement happens.
            if (state != lastStick) {                    // uma vez por toque na direcao
                if (dy != 0) home.move(dy);
                else if (dx != 0) home.moveSide(dx);
            }
            // Updated even when unchanged, so releasing to 0 re-arms the next push.
            lastStick = state;
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    @Override protected void onResume() {
        super.onResume();
        background.resume();
        refresh();
        // Runs after refresh on every resume, so a newly present OBB is picked up without
        // restarting the app.
        importFromObbIfPresent();
    }

    @Override protected void onPause() {
        // The background is paused before super.onPause().
        background.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        background.stopVideo();
        super.onDestroy();
    }

    private void refresh() {
        // Skipped while busy so the progress UI is not replaced. runImport and runSaves clear busy
        // before they call refresh.
        if (busy) return;
        int state = gameState();
        home.setLocked(MENU_PLAY, state != READY, Lang.s("Import the game", "Importe o jogo"));
        // showIncompleteCard can later set this back to true for a READY but damaged game.
        cardHasImport = state != READY;
        if (state == MISSING) {
            home.hideStatus();
            home.showCard(DsNotice.ERROR, Lang.s("Game not found", "Jogo não encontrado"),
                    Lang.s("Import an .iso or a .zip of the game, or pick its folder in Options.",
                            "Importe um .iso ou um .zip do jogo, ou escolha a pasta nas Opções."), true);
        } else if (state == NOT_READY) {
            home.hideStatus();
            // Which file is reported depends on hasXex(): with the .xex present, the fastfiles are
            // what's missing.
            home.showCard(DsNotice.WARN, Lang.s("Game not ready", "Jogo não está pronto"),
                    files.hasXex()
                            ? Lang.s("common.ff or ui.ff is missing. Import the full game.",
                            "Falta o common.ff ou o ui.ff. Importe o jogo completo.")
                            : Lang.s("default.xex is missing. Import the full game.",
                            "Falta o default.xex. Importe o jogo completo."), true);
        } else {
            home.hideCard();
            home.showReady(Lang.s("Game ready", "Jogo pronto"), "Xbox 360");
            // Uses the previous check immediately, and the worker below re-verifies and may show
            // the card again.
            if (broken()) showIncompleteCard();
            // The tally and verification run off the UI thread, and the results are posted back
            // with runOnUiThread.
            new Thread(() -> {
                long[] totals = files.tally();
                check = files.verify();
                // Example: totals {1200, 5905580032} gives "Xbox 360 • 1200 files • 5.5 GB".
                // Locale.US keeps the decimal point as a dot.
                String meta = String.format(Locale.US,
                        Lang.s("Xbox 360 • %d files • %.1f GB", "Xbox 360 • %d arquivos • %.1f GB"),
                        totals[0], totals[1] / (1024.0 * 1024.0 * 1024.0));
                runOnUiThread(() -> {
                    // Dropped if an import started in the meantime, so the progress text is not
                    // overwritten, or if the activity is gone.
                    if (busy || isDestroyed()) return;
                    home.setMeta(meta);
                    if (broken()) showIncompleteCard();
                });
            }).start();
        }
    }

    private void showIncompleteCard() {
        GameFiles.Check c = check;
        // bad counts missing and wrong-size files together. With no check, the text reads "0 of
        // 0".
        int bad = c == null ? 0 : c.missing.size() + c.wrongSize.size();
        // Damaged files are fixed by importing again, so the card's import button is enabled.
        cardHasImport = true;
        home.showCard(DsNotice.WARN, Lang.s("Game files incomplete", "Arquivos do jogo incompletos"),
                Lang.s(bad + " of " + (c == null ? 0 : c.expected)
                                + " files are missing or damaged. Import the game again.",
                        bad + " de " + (c != null ? c.expected : 0)
                                + " arquivos faltam ou estão com erro. Importe o jogo de novo."), true);
    }

    /**
     * The X button and the card's Import button do nothing unless the card currently offers an
     * import.
     */
    private void importZip() { if (cardHasImport) pick(PICK_ZIP); }

    private void showDetails() {
        List<HomeDetails.Section> sections = new ArrayList<>();
        int state = gameState();
        String found = Lang.s("Found", "Encontrado");
        String absent = Lang.s("Missing", "Ausente");
        // MISSING gets the not-found title and NOT_READY the not-ready title. READY falls to the
        // incomplete-files title, because the card is only shown in READY when files are damaged.
        String title = state == MISSING
                ? Lang.s("Game not found", "Jogo não encontrado")
                : Lang.s(state == NOT_READY ? "Game not ready" : "Game files incomplete",
                state == NOT_READY ? "Jogo não está pronto" : "Arquivos do jogo incompletos");
        String icon = state == MISSING ? "foldersearch" : "warn";
        sections.add(new HomeDetails.Section(Lang.s("Game files", "Arquivos do jogo"))
                .row("default.xex", files.hasXex() ? found : absent)
                .row("common.ff, ui.ff", files.hasFastfiles() ? found : absent));
        GameFiles.Check c = check;
        // The file-check section appears only when a verification ran and failed, with up to 8
        // sample names from c.sample(8).
        if (c != null && !c.ok()) {
            sections.add(new HomeDetails.Section(Lang.s("File check", "Conferência dos arquivos"))
                    .row(Lang.s("Missing", "Faltando"), String.valueOf(c.missing.size()))
                    .row(Lang.s("Wrong size", "Tamanho errado"), String.valueOf(c.wrongSize.size()))
                    .text(c.sample(8)));
        }
        sections.add(new HomeDetails.Section(Lang.s("Game folder", "Pasta do jogo")).path(files.gameDir().getAbsolutePath()));
        sections.add(new HomeDetails.Section(Lang.s("How to fix it", "Como resolver"))
                .text(Lang.s("Put default.xex and the .ff, .bik and .xma files of your own copy (with their subfolders) in the folder above, or import an .iso or .zip of the game with Import game. The folder can also be chosen in Options, Data and saves.",
                        "Coloque o default.xex e os arquivos .ff, .bik e .xma da sua cópia (com as subpastas) na pasta acima, ou importe um .iso ou .zip do jogo em Importar jogo. A pasta também pode ser escolhida em Opções, Dados e saves.")));
        // The callback shows a "Path copied" toast when HomeDetails invokes it.
        HomeDetails.show(this, ds, icon, ds.theme.warn, title, sections,
                () -> say(Lang.s("Path copied", "Caminho copiado")));
    }

    // Jogo incompleto: mostra a conta do estrago e oferece corrigir, jogar assim mesmo ou cancelar.
    private void showBrokenDialog() {
        GameFiles.Check c = check;
        // Whether an OBB exists decides whether the fix button re-extracts it or opens the import
        // picker.
        File obb = files.findObb();
        int bad = c == null ? 0 : c.missing.size() + c.wrongSize.size();
        // Sizes are shown in GB, dividing by 1024³. Example: a repairBytes of 2147483648 prints
        // "2.0 GB free". A null check prints 0.
        String message = Lang.s(bad + " of " + (c == null ? 0 : c.expected)
                        + " game files are missing or incomplete. Like this the game starts into a black screen.\n\n"
                        + (c == null ? "" : c.sample(8))
                        + "\n\nTo fix it: extract the XAPK again, or import the game again (.iso, .zip or folder). It needs "
                        + String.format(Locale.US, "%.1f GB free; the phone has %.1f GB.",
                        (c == null ? 0 : c.repairBytes) / (1024.0 * 1024 * 1024), files.freeBytes() / (1024.0 * 1024 * 1024)),
                bad + " de " + (c == null ? 0 : c.expected)
                        + " arquivos do jogo estão faltando ou incompletos. Com eles assim o jogo abre com a tela preta.\n\n"
                        + (c != null ? c.sample(8) : "")
                        + "\n\nPara corrigir: extraia o XAPK de novo, ou importe o jogo outra vez (.iso, .zip ou pasta). Precisa de "
                        + String.format(Locale.US, "%.1f GB livres; o celular tem %.1f GB.",
                        (c != null ? c.repairBytes : 0) / (1024.0 * 1024 * 1024), files.freeBytes() / (1024.0 * 1024 * 1024)));
        String fix = obb != null ? Lang.s("Extract the XAPK again", "Extrair o XAPK de novo")
                : Lang.s("Import again", "Importar de novo");
        // Choice 0 repairs and choice 1 starts anyway. Cancel or any other choice does nothing.
        DsDialog.show(this, Lang.s("Game files damaged", "Arquivos do jogo com erro"), DsDialog.body(this, message),
                new String[]{fix, Lang.s("Play anyway", "Jogar mesmo assim"), Lang.s("Cancel", "Cancelar")}, 0, choice -> {
                    if (choice == 0) {
                        if (obb != null) extractObb(obb); else pick(PICK_ZIP);
                    } else if (choice == 1) startGame();
                });
    }

    private void startGame() {
        // Only gameReady() is required, not broken(), so "Play anyway" can launch damaged files.
        if (!files.gameReady() || busy) return;
        // Set before the thread starts so other actions are blocked during shader extraction.
        busy = true;
        new Thread(() -> {
            // Runs synchronously on this worker, so the game starts only after the extraction
            // returns.
            files.extractShadersIfUpdated();
            runOnUiThread(() -> {
                busy = false;
                startActivity(new Intent(this, GameActivity.class));
                // Finishing removes the launcher, so backing out of the game does not return here.
                finish();
            });
        }).start();
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, the version label shows just "Version ".
            return "";
        }
    }

    private void pick(int request) {
        if (busy) return;
        Intent intent = request == PICK_ZIP || request == PICK_SAVES
                ? new Intent(Intent.ACTION_OPEN_DOCUMENT)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (request == PICK_ZIP || request == PICK_SAVES) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(request == PICK_ZIP ? "*/*" : "application/zip");
        }
        startActivityForResult(intent, request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Options returns an action extra rather than a Uri, so it is handled before the Uri
        // checks below.
        if (request == REQUEST_OPTIONS) {
            if (result == RESULT_OK && data != null) runOptionsAction(data.getStringExtra("action"));
            return;
        }
        // Cancelled picks, or results without a Uri, are ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == EXPORT_SAVES) {
            runSaves(Lang.s("Backing up saves…", "Fazendo o backup dos saves…"),
                    () -> files.zipSaves(uri),
                    Lang.s("Saves backed up", "Backup feito"));
        } else if (request == PICK_SAVES) {
            // Restoring replaces the app's saves, so it runs only after the user confirms.
            DsDialog.confirm(this, Lang.s("Restore saves", "Restaurar saves"),
                    Lang.s("Replace the saves in this app with the ones in the backup? The current progress will be lost.",
                            "Substituir os saves deste app pelos do backup? O progresso atual será perdido."),
                    Lang.s("Restore", "Restaurar"), Lang.s("Cancel", "Cancelar"),
                    () -> runSaves(Lang.s("Restoring saves…", "Restaurando os saves…"),
                            () -> files.restoreSaves(uri),
                            Lang.s("Saves restored: close and reopen the game",
                                    "Saves restaurados: feche e abra o jogo")));
        } else {
            // Called from the import worker. showProgress posts to the UI thread itself.
            GameFiles.Progress progress = this::showProgress;
            runImport(Lang.s("Copying game files…", "Copiando os arquivos do jogo…"), () -> {
                // PICK_ZIP goes to importAny. Any other request reaching here, which is
                // PICK_FOLDER, copies the chosen tree.
                if (request == PICK_ZIP) {
                    files.importAny(uri, progress);
                } else {
                    files.copyTree(uri, progress);
                }
            });
        }
    }

    // Se houver um OBB e o jogo não estiver completo, instala o jogo a partir dele.
    private void importFromObbIfPresent() {
        // Skipped during other work, and skipped entirely when findObb() returns null.
        if (busy) return;
        File obb = files.findObb();
        if (obb == null) return;
        new Thread(() -> {
            GameFiles.Check c = files.verify();
            // Extraction is needed when required files are missing or a verification failed. A
            // null check alone does not trigger it.
            boolean broke = !files.gameReady() || (c != null && !c.ok());
            if (broke) {
                // extractObb updates the UI through startBusy, so it is posted to the UI thread.
                runOnUiThread(() -> extractObb(obb));
            }
        }).start();
    }

    private void extractObb(File obb) {
        if (busy) return;
        runImport(Lang.s("Installing the game…", "Instalando o jogo…"), () -> {
            files.unzip(obb, this::showProgress);
            GameFiles.Check c = files.verify();
            // The OBB is deleted only when the result is ready and verified. If delete() fails,
            // deletion is deferred to JVM exit.
            if (files.gameReady() && (c == null || c.ok()) && !obb.delete()) obb.deleteOnExit();
        });
    }

    private void showProgress(String line, float fraction) {
        // Safe to call from worker threads, because both updates are posted to the UI thread.
        runOnUiThread(() -> {
            home.setMeta(line);
            home.setProgress(fraction);
        });
    }

    /**
     * Unlike Runnable, this lets tasks throw checked exceptions, which the runners turn into an
     * error dialog.
     */
    private interface Task { void run() throws Exception; }

    // Roda uma importacao em segundo plano, mostra o erro se houver e, se deu certo,
    // confere os arquivos antes de seguir.
    private void runImport(String working, Task task) {
        // Runs on the calling UI thread before the worker starts, so busy is set before any other
        // input arrives.
        startBusy(working, 0);
        new Thread(() -> {
            String error = null;
            try {
                task.run();
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so a failure without a message
                // still counts as an error.
                error = String.valueOf(e.getMessage());
            }
            String message = error;
            runOnUiThread(() -> {
                busy = false;
                // Clearing check stops a result from before the import from marking the new files
                // broken. refresh then runs with busy false.
                check = null;
                refresh();
                if (message != null) {
                    // The activity may have closed while the import ran.
                    if (isDestroyed()) return;
                    DsDialog.alert(this, Lang.s("Import failed", "Falha na importação"), message, null);
                } else {
                    // A conferência roda fora da thread da UI.
                    new Thread(() -> {
                        // A fresh verification after a successful import, which afterImport uses
                        // to choose the next step.
                        check = files.verify();
                        runOnUiThread(this::afterImport);
                    }).start();
                }
            });
        }).start();
    }

    // Depois de importar: inicia o jogo, avisa dos arquivos com erro ou explica que não é o jogo.
    private void afterImport() {
        // Drops the result if the activity was destroyed while verification ran.
        if (isDestroyed()) return;
        refresh();
        // Damaged but ready files lead to the repair dialog, and ready files start the game.
        // Anything else gets an explanation of what the folder holds.
        if (files.gameReady() && broken()) showBrokenDialog();
        else if (files.gameReady()) startGame();
        else DsDialog.alert(this, Lang.s("Import", "Importação"),
                getString(R.string.error_not_game) + "\n\n" + files.describeGameDir(), null);
    }

    /**
     * Sets busy and shows the label and initial progress. Callers clear busy on the UI thread when
     * their worker ends.
     */
    private void startBusy(String label, float fraction) {
        busy = true;
        home.showBusy(label);
        home.setProgress(fraction);
    }

    private void backUpSaves() {
        // With no saves there is nothing to export, so the document picker is not opened.
        if (!files.hasSaves()) {
            say(Lang.s("No saves yet: play first", "Ainda não há saves: jogue primeiro"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested file name is "CoD2-saves-" plus today's date as yyyy-MM-dd, formatted with
        // Locale.US.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
        intent.putExtra(Intent.EXTRA_TITLE, "CoD2-saves-" + date + ".zip");
        startActivityForResult(intent, EXPORT_SAVES);
    }

    private void runSaves(String working, Task task, String done) {
        startBusy(working, -1);
        new Thread(() -> {
            String error = null;
            try {
                task.run();
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            String message = error;
            runOnUiThread(() -> {
                busy = false;
                // Refreshes after clearing busy so the home reflects the game state again.
                refresh();
                if (message != null) {
                    // The activity may have closed while the saves were copied.
                    if (isDestroyed()) return;
                    DsDialog.alert(this, Lang.s("Saves", "Saves"), message, null);
                } else {
                    // On success, the caller's done text is shown as a toast.
                    say(done);
                }
            });
        }).start();
    }

}
