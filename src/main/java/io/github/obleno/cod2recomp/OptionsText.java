/*
 * Holds the localized text for the options screens in fixed string tables: tabs, rows, and the
 * words shown for option values. Keyed lookups scan a table for a row whose first column matches
 * and pass two columns of that row to Lang.s. When a key is missing, titles fall back to the key
 * itself and notes to an empty string. Value names are chosen by index into small two-column
 * tables, or by a switch, with "?" for anything out of range. The class holds no mutable state,
 * and all of its members are static.
 */
package io.github.obleno.cod2recomp;

/**
 * The strings of every options screen, one row per key with the English and the Portuguese text;
 * {@link Lang#s} picks the one to show.
 */
final class OptionsText {
  /**
   * The private constructor blocks instances, since the class only offers static lookups over
   * constant tables.
   */
  private OptionsText() {}

  /**
   * Scans the rows in order and returns the first one whose column 0 equals the key, so a
   * duplicate key further down would never be reached. Returns null when nothing matches or the
   * table is empty. A null key also gives null, because equals(null) is false, so lookups do not
   * throw on it.
   */
  private static String[] find(String[][] table, String key) {
    // Every row must have a non-null key in column 0, or the equals call would throw here.
    for (String[] row : table) if (row[0].equals(key)) return row;
    return null;
  }

  // --- Tab names.
  private static final String[][] TABS = {
    {"video", "Video", "Vídeo", "Profile, resolution, upscaling, frame rate, screen",
        "Perfil, resolução, escalonamento, taxa de quadros, tela"},
    {"perf", "Performance", "Desempenho", "GPU cost, FPS counter, pipeline cache",
        "Custo de GPU, contador de FPS, cache de pipelines"},
    {"controls", "Controls", "Controles", "Touch buttons, look, gyro", "Botões na tela, mira, giroscópio"},
    {"data", "Data and saves", "Dados e saves", "Game files, backup, restore",
        "Arquivos do jogo, backup, restauração"},
    {"diag", "Diagnostics", "Diagnóstico", "Logs, reports", "Logs, relatórios"},
    {"about", "About", "Sobre", "Version, language, credits, files", "Versão, idioma, créditos, arquivos"},
  };

  /**
   * Callers need this to tell a real tab from an unknown key, because tabName returns the key
   * itself when it is unknown. The key "diag" is in both TABS and ROWS, so hasTab and hasRow are
   * both true for it; the two tables are searched separately and do not collide.
   */
  static boolean hasTab(String key) {
    return find(TABS, key) != null;
  }

  static String tabName(String key) {
    String[] t = find(TABS, key);
    // Each TABS row is laid out as key, English name, Portuguese name, English note, Portuguese
    // note. For example, tabName("video") passes "Video" and "Vídeo", while tabName("unknown")
    // returns "unknown" unchanged.
    return t == null ? key : Lang.s(t[1], t[2]);
  }

  static String tabNote(String key) {
    String[] t = find(TABS, key);
    // Uses columns 3 and 4, the one-line summary of the tab. An unknown key returns an empty
    // string instead of the key, so the note simply shows nothing.
    return t == null ? "" : Lang.s(t[3], t[4]);
  }

  // --- Row labels (short titles) and subtitles (what they do).
  private static final String[][] ROWS = {
    {"profile", "Performance profile", "Perfil de desempenho",
        "Smooth, Balanced, Sharp (the original look) or Cool 30. Sets resolution, upscaling, "
            + "anti-aliasing and frame rate together; changing any of them shows Custom",
        "Suave, Equilibrado, Nítido (o visual original) ou Frio 30. Ajusta resolução, "
            + "escalonamento, antisserrilhado e taxa de quadros juntos; mudar qualquer um mostra "
            + "Personalizado"},
    {"scale", "Resolution", "Resolução",
        "Share of the screen the game draws at. With Upscaling (FSR) on, the upscaler chooses it",
        "Parte da tela em que o jogo desenha. Com o Escalonamento (FSR) ligado, ele escolhe"},
    {"fsr", "Upscaling (FSR)", "Escalonamento (FSR)",
        "Draws smaller and upscales sharply. Costs about 6 ms of GPU per frame on this phone "
            + "(a plain resize: 0.3 ms)",
        "Desenha menor e amplia com nitidez. Custa cerca de 6 ms de GPU por quadro neste celular "
            + "(um redimensionamento simples: 0,3 ms)"},
    {"aa", "Anti-aliasing", "Antisserrilhado",
        "FXAA smooths jagged edges for a small cost", "O FXAA suaviza as bordas serrilhadas com custo baixo"},
    {"fps", "Frame rate", "Taxa de quadros",
        "Limit: Off, 30, 45 or 60. Applies at once; a lower limit lets the phone cool. "
            + "The game keeps its normal speed",
        "Limite: Desligado, 30, 45 ou 60. Vale na hora; um limite menor deixa o celular "
            + "esfriar. O jogo mantém a velocidade normal"},
    {"cost", "GPU cost", "Custo de GPU",
        "Pixels drawn times the frame rate, plus the upscaling and anti-aliasing passes; "
            + "full resolution at 60 fps = 5 squares",
        "Pixels desenhados vezes a taxa de quadros, mais os passes de escalonamento e "
            + "antisserrilhado; resolução total a 60 fps = 5 quadrados"},
    {"counter", "FPS counter", "Contador de FPS",
        "Over the game: Simple (fps and frame time) or Full (also sizes, RAM, GPU, battery). "
            + "Tap it to switch, drag to move",
        "Sobre o jogo: Simples (fps e tempo do quadro) ou Completo (com tamanhos, RAM, GPU, "
            + "bateria). Toque para alternar, arraste para mover"},
    {"fill", "Fill the whole screen", "Preencher a tela toda",
        "Wider view on wide phones; off: a fixed shape with bars",
        "Visão mais larga em celulares largos; desligado: formato fixo com barras"},
    {"format", "Image format", "Formato da imagem",
        "Shape of the picture when Fill the whole screen is off",
        "Formato da imagem quando Preencher a tela toda está desligado"},
    {"rebuild", "Rebuild pipeline cache", "Refazer o cache de pipelines",
        "Deletes the saved shader pipelines; the game builds them again (a little stutter at "
            + "first). Applies when the game restarts",
        "Apaga os pipelines de shader salvos; o jogo os cria de novo (uma leve engasgada no "
            + "começo). Vale quando o jogo reiniciar"},
    {"touch", "Touch buttons", "Botões na tela", "Show the on-screen controls", "Mostrar os controles na tela"},
    {"preset", "Layout", "Disposição",
        "Where the buttons start; Edit the buttons moves them",
        "Onde os botões começam; Editar os botões move os botões"},
    {"opacity", "Button opacity", "Opacidade dos botões",
        "How see-through the buttons are", "Quanto os botões são transparentes"},
    {"size", "Button size", "Tamanho dos botões", "Scales every button", "Muda o tamanho de todos os botões"},
    {"sens", "Look sensitivity", "Sensibilidade da mira",
        "How far the view turns for a swipe", "Quanto a visão gira com um deslize"},
    {"sens_ads", "Sensitivity while aiming", "Sensibilidade ao mirar",
        "Multiplier used while the ADS button is held",
        "Multiplicador enquanto o botão de mirar está apertado"},
    {"invert_y", "Invert Y", "Inverter Y",
        "Swipe up to look down", "Deslize para cima para olhar para baixo"},
    {"ads_toggle", "ADS button toggles", "Botão de mirar alterna",
        "On: tap to aim, tap again to stop. Off: hold to aim",
        "Ligado: toque para mirar e toque de novo para parar. Desligado: segure para mirar"},
    {"fire_drag", "Look from the fire button", "Olhar pelo botão de tiro",
        "Keep turning the view while dragging from a fire button",
        "Continua girando a visão ao arrastar a partir de um botão de tiro"},
    {"gyro", "Gyro aiming", "Mira por giroscópio",
        "Aim by tilting the phone: off, only while aiming, or always",
        "Mire inclinando o celular: desligado, só ao mirar ou sempre"},
    {"gyro_sens", "Gyro sensitivity", "Sensibilidade do giroscópio",
        "Game degrees per real degree of turn", "Graus do jogo por grau real de giro"},
    {"gyro_inv_x", "Invert gyro horizontal", "Inverter giroscópio horizontal",
        "If the view turns the wrong way sideways", "Se a visão gira para o lado errado"},
    {"gyro_inv_y", "Invert gyro vertical", "Inverter giroscópio vertical",
        "If the view tilts the wrong way", "Se a visão inclina para o lado errado"},
    {"gyro_touch", "Gyro only while touching", "Giroscópio só ao tocar",
        "The gyro aims only while a finger is on the screen", "O giroscópio só mira com um dedo na tela"},
    {"auto_hide", "Hide with a controller", "Ocultar com controle",
        "Hides the touch buttons while a controller with face buttons is connected; touching "
            + "the screen shows them again",
        "Oculta os botões na tela enquanto há um controle com botões conectado; tocar na tela os mostra de novo"},
    {"haptics", "Vibration", "Vibração", "Vibrate on button press", "Vibrar ao apertar um botão"},
    {"labels", "Button labels", "Rótulos dos botões",
        "Show text under the button icons",
        "Mostra o texto sob os ícones dos botões"},
    {"folder", "Game folder", "Pasta do jogo",
        "Import the game from a folder instead of a .zip", "Importar o jogo de uma pasta em vez de um .zip"},
    {"backup", "Back up saves", "Copiar os saves", "Your progress as a .zip, anywhere",
        "Seu progresso num .zip, onde quiser"},
    {"restore", "Restore saves", "Restaurar os saves", "From a backup .zip", "De um .zip de backup"},
    {"diag", "Send diagnostics", "Enviar diagnóstico",
        "A .zip with logs and device info for a bug report; you choose where it is saved",
        "Um .zip com logs e dados do aparelho para um relatório de erro; você escolhe onde salvar"},
    {"layout_hint", "Edit the layout", "Editar a disposição",
        "Move, resize and fade each button: in the game, pause menu, Edit touch buttons",
        "Mova, redimensione e esmaeça cada botão: no jogo, menu de pausa, Editar botões na tela"},
    {"resetlayout", "Reset the layout", "Restaurar a disposição",
        "Buttons back to the default places and size", "Botões de volta aos lugares e tamanho padrão"},
    {"share", "Share the diagnostics", "Compartilhar o diagnóstico",
        "The same .zip, through the Android share sheet (mail, chat, cloud)",
        "O mesmo .zip, pelo menu de compartilhar do Android (e-mail, chat, nuvem)"},
    {"logpath", "Log files", "Arquivos de log",
        "Where the game writes its logs; tap to see the folder",
        "Onde o jogo grava os logs; toque para ver a pasta"},
    {"report", "Share a report", "Enviar um relatório",
        "Optional; you review the exact text first",
        "Opcional; você revisa o texto exato antes"},
    {"reportdel", "Delete my reports", "Apagar meus envios",
        "Asks the server to remove what this phone sent",
        "Pede ao servidor para remover o que este aparelho enviou"},
    {"consent", "Reports permission", "Permissão de relatórios",
        "Take it back to be asked again", "Retire para ser perguntado de novo"},
    {"channels", "Update channels online", "Atualizar canais online",
        "Sends only one anonymous GET request (no id, no device data) to refresh the channel "
            + "logos and links; they are signed and checked in the app",
        "Envia apenas uma requisição GET anônima (sem id nem dados do aparelho) para atualizar "
            + "logos e links dos canais; são assinados e conferidos no app"},
    {"linkconfirm", "Confirm before opening links", "Confirmar antes de abrir links",
        "Shows the destination domain and asks before opening a channel",
        "Mostra o domínio de destino e pergunta antes de abrir um canal"},
    {"lang", "Language", "Idioma",
        "Automatic follows the phone. The in-game menus follow the phone",
        "Automático segue o aparelho. Os menus dentro do jogo seguem o aparelho"},
    {"edit", "Edit the buttons", "Editar os botões",
        "Move, resize and fade the buttons while you see them over a picture of the game: "
            + "position, opacity and size",
        "Mova, redimensione e ajuste a opacidade dos botões vendo-os sobre uma imagem do jogo: "
            + "posição, opacidade e tamanho"},
    {"nativebc", "Native compressed textures", "Texturas comprimidas nativas",
        "Uses the GPU's own block-compressed formats where it has them (less memory and CPU). "
            + "Turn it off if the game freezes on a black screen when a mission starts",
        "Usa os formatos comprimidos da própria GPU quando ela tem (menos memória e CPU). "
            + "Desligue se o jogo travar numa tela preta ao iniciar uma missão"},
    {"gamelang", "Game language", "Idioma do jogo",
        "Menus, subtitles and objectives. The voices stay in English and the game's font has no "
            + "accents, so they are left out. Applies when the game starts",
        "Menus, legendas e objetivos. As vozes continuam em inglês e a fonte do jogo não tem "
            + "acentos, então eles ficam de fora. Vale quando o jogo inicia"},
    {"version", "Version", "Versão", "", ""},
    {"build", "Build", "Build", "", ""},
    {"credits", "Credits", "Créditos", "Who made what, and the channels below",
        "Quem fez o quê, e os canais abaixo"},
    {"yt_maker", "@examplemaker", "@examplemaker",
        "Credits: the port and the app. YouTube channel",
        "Créditos: o port e o app. Canal do YouTube"},
    {"yt_helper", "@examplehelper", "@examplehelper",
        "Credits: thanks for the help. YouTube channel",
        "Créditos: agradecimento pela ajuda. Canal do YouTube"},
    {"licenses", "Licenses", "Licenças",
        "The software this app is built on",
        "Os programas em que este app se baseia"},
    {"gamedir", "Game folder", "Pasta do jogo",
        "Where the game files live on this phone; with a Copy button",
        "Onde os arquivos do jogo ficam neste aparelho; com botão de copiar"},
    {"reset", "Restore defaults", "Restaurar padrões",
        "Puts every option of this tab back",
        "Volta todas as opções desta aba"},
  };

  /**
   * Rows such as "version" and "build" have empty subtitles, so sub returns "" for them just as it
   * does for a missing key. This check is the only way to tell those two cases apart.
   */
  static boolean hasRow(String key) {
    return find(ROWS, key) != null;
  }

  static String label(String key) {
    String[] r = find(ROWS, key);
    // ROWS uses the same five-column layout as TABS: short title in columns 1 and 2, subtitle in
    // columns 3 and 4. A missing key falls back to the key text. For example, "gpu_info" has a
    // button caption in actionCaption but no ROWS entry, so label("gpu_info") returns "gpu_info".
    return r == null ? key : Lang.s(r[1], r[2]);
  }

  static String sub(String key) {
    String[] r = find(ROWS, key);
    // An unknown key gives an empty subtitle rather than the key, matching tabNote.
    return r == null ? "" : Lang.s(r[3], r[4]);
  }

  /** Channel rows carry their own link; the rest return null. */
  static String channelUrl(String key) {
    // Only the two channel keys have a link; every other key, including null, reaches the final
    // return null. The key is compared with the literal on the left, so a null key cannot throw.
    if ("yt_maker".equals(key)) return "https://www.youtube.com/@examplemaker";
    if ("yt_helper".equals(key)) return "https://www.youtube.com/@examplehelper";
    return null;
  }

  /** The button label for an action row. */
  static String actionCaption(String key) {
    // A switch on a String throws NullPointerException for a null key, unlike the table lookups
    // above. Several keys can share one caption. A key not listed here, including one with no ROWS
    // entry, gets the same "Open" caption as "edit" through the default branch.
    switch (key) {
      case "gpu_info": case "logpath": case "credits": case "licenses": case "gamedir":
        return Lang.s("View", "Ver");
      case "diag": case "backup":
        return Lang.s("Save", "Salvar");
      case "share": case "report":
        return Lang.s("Share", "Enviar");
      case "reportdel":
        return Lang.s("Delete", "Apagar");
      case "restore": case "resetlayout": case "reset":
        return Lang.s("Restore", "Restaurar");
      case "rebuild":
        return Lang.s("Rebuild", "Refazer");
      case "edit":
        return Lang.s("Open", "Abrir");
      case "folder":
        return Lang.s("Choose", "Escolher");
      default:
        return Lang.s("Open", "Abrir");
    }
  }

  // --- Value words.

  /** "On" or "Off", localized. */
  static String onOff(boolean on) {
    // Both words go through Lang.s, so they stay localized along with the rest of the screen.
    return on ? Lang.s("On", "Ligado") : Lang.s("Off", "Desligado");
  }

  /**
   * Position in this array is the profile index that profileName receives: 0 Smooth, 1 Balanced, 2
   * Sharp, 3 Cool 30. Reordering the rows changes which name each stored index shows.
   */
  private static final String[][] PROFILES = {
    {"Smooth", "Suave"}, {"Balanced", "Equilibrado"}, {"Sharp", "Nítido"}, {"Cool 30", "Frio 30"},
  };

  /**
   * The index runs from 0 for Off up to 4 for Performance. Inserting a row would shift the name
   * shown for every saved index after it.
   */
  private static final String[][] FSR = {
    {"Off", "Desligado"}, {"Ultra quality", "Qualidade ultra"}, {"Quality", "Qualidade"},
    {"Balanced", "Equilibrado"}, {"Performance", "Desempenho"},
  };

  /**
   * Index 0 Off, 1 ADS only, 2 Always; the three gyro modes in the ROWS subtitle follow this
   * order.
   */
  private static final String[][] GYRO = {
    {"Off", "Desligado"}, {"ADS only", "Só ao mirar"}, {"Always", "Sempre"},
  };

  /**
   * Index 0 Off, 1 Simple, 2 Full, matching the two counter styles named in the "counter" subtitle
   * plus Off.
   */
  private static final String[][] COUNTER = {
    {"Off", "Desligado"}, {"Simple", "Simples"}, {"Full", "Completo"},
  };

  /**
   * Checks the bounds before indexing, so a bad index gives "?" instead of an
   * ArrayIndexOutOfBoundsException. For example, fsrName(4) gives Performance, while fsrName(5)
   * and fsrName(-1) both give "?".
   */
  private static String pick(String[][] t, int i) {
    return i >= 0 && i < t.length ? Lang.s(t[i][0], t[i][1]) : "?";
  }

  /**
   * Each of these four wrappers only binds pick to its own table, so they all share the same "?"
   * fallback.
   */
  static String profileName(int i) { return pick(PROFILES, i); }
  static String fsrName(int i) { return pick(FSR, i); }
  static String gyroName(int i) { return pick(GYRO, i); }
  static String counterName(int i) { return pick(COUNTER, i); }

  /**
   * Any limit of zero or below counts as no limit and shows the localized Off. A positive limit is
   * shown as the number plus " fps" in either language, so 45 becomes "45 fps". Values other than
   * 30, 45 or 60 are shown too, with no check.
   */
  static String fpsName(int limit) {
    return limit <= 0 ? Lang.s("Off", "Desligado") : limit + " fps";
  }

  /**
   * Maps index 0, 1 and 2 to the aspect ratios 16:9, 4:3 and 21:9. These strings skip Lang.s
   * because they are the same in both languages. Any other index, negative ones included, shows
   * "?", as pick does.
   */
  static String formatName(int i) {
    switch (i) {
      case 0: return "16:9";
      case 1: return "4:3";
      case 2: return "21:9";
      default: return "?";
    }
  }
}
