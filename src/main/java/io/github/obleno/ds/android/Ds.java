package io.github.obleno.ds.android;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import io.github.obleno.ds.core.GameTheme;

/**
 * Process-wide front door of the design system. Initialize once with the
 * game's {@link GameTheme} and translator.
 */
public final class Ds
{
	private static GameTheme theme;
	/**
	 * The default passthrough returns the English text until init supplies a translator.
	 */
	private static Translator translator = (en, pt) -> en;

	private Ds()
	{
	}

	/** Translator injected by the game: picks between the English and the
	 *  Portuguese text. */
	public interface Translator
	{
		String s(String en, String pt);
	}

	/** Initialize the design system. Call once from the game bootstrap.
	 *  A null {@code tr} keeps the current translator (an English
	 *  passthrough by default). */
	public static void init(GameTheme gameTheme, Translator tr)
	{
		theme = gameTheme;
		if(tr != null) translator = tr;
	}

	/** The active theme. Throws {@link IllegalStateException} if {@link #init}
	 *  was not called. */
	public static GameTheme theme()
	{
		if(theme == null) throw new IllegalStateException("Ds.init(theme, translator) was not called");
		return theme;
	}

	/** Translate a string using the game's injected translator. */
	public static String tr(String en, String pt)
	{
		return translator.s(en, pt);
	}

	/** A kit bound to the active theme and the given context. */
	public static DsKit kit(Context context)
	{
		// This goes through theme(), so a kit requested before init throws.
		return new DsKit(context, theme());
	}

	/** Enter immersive mode (API 30+): hide the status and navigation
	 * bars, swipe for a transient peek. A no-op below API 30. */
	public static void hideSystemBars(View root)
	{
		if(Build.VERSION.SDK_INT >= 30)
		{
			// This can be null while the view is not attached to a window. In that case nothing is
			// hidden.
			WindowInsetsController c = root.getWindowInsetsController();
			if(c != null)
			{
				c.hide(WindowInsets.Type.systemBars());
				c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		}
	}
}
