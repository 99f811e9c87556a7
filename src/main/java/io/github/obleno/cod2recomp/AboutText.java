/*
 * Holds the two texts of the about screen, the credits and the licenses. Each is written in full
 * twice, in English and in Portuguese, and passed to Lang.s as a pair with the English text first.
 * Both methods are static and keep no state.
 */
package io.github.obleno.cod2recomp;

/** Texto "Sobre e licencas", em ingles ou portugues conforme o idioma escolhido por Lang.s. */
final class AboutText {
    /**
     * The constructor is private, so code outside this class cannot create an instance; the class
     * only groups static text.
     */
    private AboutText() {
    }

    /**
     * Covers who owns the game, the notice that no game files are included, the people credited
     * for the port, and one line for each technology the port builds on.
     */
    static String credits() {
        // The two arguments must stay parallel. A line added or changed in the English string
        // needs the same change in the Portuguese one, because Lang.s receives them as separate
        // strings and nothing checks that they match. Paragraphs are separated by "\n\n", and each
        // single entry ends with one "\n".
        return Lang.s(
                "Call of Duty 2 belongs to Activision and Infinity Ward. This is an unofficial, free "
                        + "fan port; it contains no game files: you import your own copy.\n\n"
                        + "Port and app: Rui Exemplo (YouTube @ruiexemplo).\n"
                        + "Thanks: @mariaexemplo (YouTube).\n\n"
                        + "Technology:\n"
                        + "ReXGlue: the static recompiler and the runtime.\n"
                        + "Xenia: the reference for the Xbox 360 GPU state and formats.\n"
                        + "SDL3: window, input and audio.\n"
                        + "Vulkan: the renderer.\n"
                        + "AMD FidelityFX Super Resolution 1: the upscaler behind the Upscaling (FSR) option.\n"
                        + "EB Garamond: the font of the app (SIL Open Font License).",
                "Call of Duty 2 pertence à Activision e à Infinity Ward. Este é um port de fã, "
                        + "gratuito e não oficial; não contém arquivos do jogo: você importa a sua cópia.\n\n"
                        + "Port e app: Rui Exemplo (YouTube @ruiexemplo).\n"
                        + "Agradecimentos: @mariaexemplo (YouTube).\n\n"
                        + "Tecnologia:\n"
                        + "ReXGlue: o recompilador estático e o runtime.\n"
                        + "Xenia: a referência do estado e dos formatos da GPU do Xbox 360.\n"
                        + "SDL3: janela, entrada e áudio.\n"
                        + "Vulkan: o renderizador.\n"
                        + "AMD FidelityFX Super Resolution 1: o escalonador por trás da opção Escalonamento (FSR).\n"
                        + "EB Garamond: a fonte do app (SIL Open Font License).");
    }

    /**
     * Starts with the app's own license. Then comes one line per third-party component with its
     * license and, where one is given, the repository path of its license file.
     */
    static String licenses() {
        // Same English-then-Portuguese pair as credits. The file paths in parentheses are
        // identical in both strings, so moving a license file means editing both.
        return Lang.s(
                "This app and the project's tooling are free software under the GNU GPL v3 "
                        + "(the LICENSE file of the project's repository).\n\n"
                        + "Third-party parts keep their own licenses:\n"
                        + "SDL (Sam Lantinga): zlib license.\n"
                        + "AMD FidelityFX Super Resolution 1: MIT license "
                        + "(tools/native_renderer/postfx/LICENSE-FidelityFX-FSR.txt).\n"
                        + "volk (Arseny Kapoulkine): MIT license.\n"
                        + "EB Garamond, Anton and Barlow Semi Condensed fonts: SIL Open Font License 1.1 "
                        + "(assets/fonts and android/licenses).\n"
                        + "Touch button icons: game-icons.net by Lorc, Delapouite, Skoll, DarkZaitzev and "
                        + "Guard13007, Creative Commons Attribution 3.0 (assets/ICON_CREDITS.md).\n"
                        + "Menu icons: Lucide, ISC license.\n"
                        + "ReXGlue and Xenia: see their own repositories.\n\n"
                        + "The game, its art and its sounds belong to Activision and Infinity Ward; "
                        + "please own the original.",
                "Este app e as ferramentas do projeto são software livre sob a GNU GPL v3 "
                        + "(o arquivo LICENSE do repositório do projeto).\n\n"
                        + "As partes de terceiros mantêm as próprias licenças:\n"
                        + "SDL (Sam Lantinga): licença zlib.\n"
                        + "AMD FidelityFX Super Resolution 1: licença MIT "
                        + "(tools/native_renderer/postfx/LICENSE-FidelityFX-FSR.txt).\n"
                        + "volk (Arseny Kapoulkine): licença MIT.\n"
                        + "Fontes EB Garamond, Anton e Barlow Semi Condensed: SIL Open Font License 1.1 "
                        + "(assets/fonts e android/licenses).\n"
                        + "Ícones dos botões na tela: game-icons.net, de Lorc, Delapouite, Skoll, DarkZaitzev "
                        + "e Guard13007, Creative Commons Attribution 3.0 (assets/ICON_CREDITS.md).\n"
                        + "Ícones dos menus: Lucide, licença ISC.\n"
                        + "ReXGlue e Xenia: veja os repositórios deles.\n\n"
                        + "O jogo, sua arte e seus sons pertencem à Activision e à Infinity Ward; "
                        + "tenha o original.");
    }
}
