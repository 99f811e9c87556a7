/*
 * Shows a full-screen options overlay: a dimmed backdrop holds a plate with a category column on
 * the left and a scrolling column of setting rows on the right, all driven by an OptionsModel
 * built over a Store. D-pad keys, joystick motion and taps become model navigation or value steps.
 * The model's Outcome goes to handle, which closes the panel or redraws through refresh and
 * reports changes or actions to the Host. refresh rebuilds row views only when the model's
 * category differs from the one shown, which is why show resets shownCategory first. PrefsStore
 * adapts SharedPreferences to the Store interface.
 */
package io.github.obleno.cod2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.cod2recomp.ui.Gfx;
import io.github.obleno.cod2recomp.ui.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class OptionsPanel extends FrameLayout {

	interface Host {
		void onChanged(io.github.obleno.cod2recomp.ui.OptionsModel.Row row);

		void onAction(String action);

		void onClosed();
	}

	private final HomeUi ui;
	private final Host host;
	private final io.github.obleno.cod2recomp.ui.OptionsModel model;
	private final int outW, outH;
	private final TextView title;
	private final LinearLayout rowList;
	private final ScrollView rowScroll;
	private final List<CatView> catViews = new ArrayList<>();
	private final List<RowView> rowViews = new ArrayList<>();
	/**
	 * Starts at -1, which never equals a real category index, so the first refresh after show
	 * always builds the rows.
	 */
	private int shownCategory = -1;
	/**
	 * Last joystick state as encoded in onMotion: 0 when centred, -1 or 1 for left or right, -10
	 * or 10 for up or down.
	 */
	private int lastStick;

	OptionsPanel(HomeUi ui, Store store, boolean inGame, List<String> presets, Host host) {
		super(ui.activity);
		this.ui = ui;
		this.host = host;
		this.model = new io.github.obleno.cod2recomp.ui.OptionsModel(store, inGame, presets);
		Point sz = new Point();
		// The larger screen side is always taken as the width, so the values do not depend on the
		// current rotation. For example, 1080x2400 gives outW 2400 and outH 1080; descText shows
		// these as the output size.
		ui.activity.getWindowManager().getDefaultDisplay().getRealSize(sz);
		outW = Math.max(sz.x, sz.y);
		outH = Math.min(sz.x, sz.y);
		setVisibility(GONE);
		setClickable(true);
		// Tapping the translucent backdrop closes the panel; the plate below is made clickable so
		// taps on it do not fall through to this listener.
		setBackgroundColor(0xb0000000);
		setOnClickListener(v -> close());

		// Sizes are in ui.u units; the plate height is the shorter screen side in units minus a
		// 5.5 margin. For example, 1080 px with u = 12 gives 90 - 5.5 = 84.5.
		float pw = 84, ph = Math.min(ui.activity.getResources().getDisplayMetrics().heightPixels,
				ui.activity.getResources().getDisplayMetrics().widthPixels) / ui.u - 5.5f;
		FrameLayout plate = new FrameLayout(ui.activity);
		plate.setBackground(ui.plate());
		plate.setClickable(true);
		LayoutParams plp = new LayoutParams(ui.px(pw), ui.px(ph), Gravity.CENTER);
		addView(plate, plp);

		title = ui.text("", 2.9f, HomeUi.TEXT, ui.display);
		title.setGravity(Gravity.CENTER);
		plate.addView(title, ui.at(0, 1, pw, -2));
		title.setWidth(ui.px(pw));
		View rule = new View(ui.activity);
		rule.setBackgroundColor(0x80ffffff);
		plate.addView(rule, ui.at(2.5f, 5.6f, pw - 5, 0.1f));

		LinearLayout cats = new LinearLayout(ui.activity);
		cats.setOrientation(LinearLayout.VERTICAL);
		List<io.github.obleno.cod2recomp.ui.OptionsModel.Category> cs = model.categories();
		for (int i = 0; i < cs.size(); i++) {
			CatView c = new CatView(cs.get(i).key, i);
			catViews.add(c);
			// Each category entry is a fixed 5.4 units tall, full width.
			cats.addView(c, new LinearLayout.LayoutParams(-1, ui.px(5.4f)));
		}
		plate.addView(cats, ui.at(2.2f, 7.2f, 25.5f, -2));
		View vrule = new View(ui.activity);
		vrule.setBackgroundColor(0x60ffffff);
		plate.addView(vrule, ui.at(29, 7.2f, 0.1f, ph - 9.5f));

		rowScroll = new ScrollView(ui.activity);
		rowScroll.setVerticalScrollBarEnabled(false);
		rowScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		rowList = new LinearLayout(ui.activity);
		rowList.setOrientation(LinearLayout.VERTICAL);
		rowScroll.addView(rowList, new FrameLayout.LayoutParams(-1, -2));
		plate.addView(rowScroll, ui.at(30.5f, 6.9f, pw - 33, ph - 8.4f));
	}

	/**
	 * Returns null for a missing string so descText can detect it; the varargs overload below
	 * returns an empty string instead. A call with only a key binds to this overload.
	 */
	private String res(String key) {
		Context c = getContext();
		int id = c.getResources().getIdentifier(key, "string", c.getPackageName());
		return id == 0 ? null : c.getString(id);
	}

	private String res(String key, Object... args) {
		Context c = getContext();
		int id = c.getResources().getIdentifier(key, "string", c.getPackageName());
		return id == 0 ? "" : c.getString(id, args);
	}

	boolean isOpen() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * Always reopens on the first category, and forces a rebuild of its rows even if that category
	 * was last shown.
	 */
	void show() {
		title.setText(res("options_title"));
		model.selectCategory(0);
		shownCategory = -1;
		setVisibility(VISIBLE);
		refresh();
	}

	void close() {
		if (!isOpen()) return;
		setVisibility(GONE);
		host.onClosed();
	}

	void refresh() {
		// Rows are rebuilt only when the category changes; otherwise the existing views are only
		// redrawn, so their state must come from the model in update and onDraw.
		if (shownCategory != model.categoryIndex()) {
			shownCategory = model.categoryIndex();
			rowList.removeAllViews();
			rowViews.clear();
			List<io.github.obleno.cod2recomp.ui.OptionsModel.Row> rs = model.category().rows;
			for (int i = 0; i < rs.size(); i++) {
				RowView v = new RowView(rs.get(i), i);
				rowViews.add(v);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				lp.bottomMargin = ui.px(0.5f);
				rowList.addView(v, lp);
			}
			rowScroll.scrollTo(0, 0);
		}
		for (CatView c : catViews) c.invalidate();
		for (RowView v : rowViews) v.update();
		// The scroll is posted so that newly added rows have been laid out and getTop and
		// getBottom are valid. It then scrolls the least amount needed to bring the selected row
		// fully into view.
		if (model.focusOnRows() && model.rowIndex() < rowViews.size()) {
			RowView sel = rowViews.get(model.rowIndex());
			rowScroll.post(() -> {
				int top = sel.getTop(), bot = sel.getBottom();
				int scrollY = rowScroll.getScrollY(), vh = rowScroll.getHeight();
				if (top < scrollY) rowScroll.smoothScrollTo(0, top);
				else if (bot > scrollY + vh) rowScroll.smoothScrollTo(0, bot - vh);
			});
		}
	}

	/**
	 * Returns true for every key while the panel is open, including unmapped ones, so no key
	 * reaches the views beneath; returns false when the panel is closed.
	 */
	boolean onKey(int keyCode) {
		if (!isOpen()) return false;
		io.github.obleno.cod2recomp.ui.OptionsModel.Nav nav;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: nav = io.github.obleno.cod2recomp.ui.OptionsModel.Nav.UP; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: nav = io.github.obleno.cod2recomp.ui.OptionsModel.Nav.DOWN; break;
			case KeyEvent.KEYCODE_DPAD_LEFT: nav = io.github.obleno.cod2recomp.ui.OptionsModel.Nav.LEFT; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: nav = io.github.obleno.cod2recomp.ui.OptionsModel.Nav.RIGHT; break;
			case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_DPAD_CENTER:
				nav = io.github.obleno.cod2recomp.ui.OptionsModel.Nav.SELECT; break;
			case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				nav = io.github.obleno.cod2recomp.ui.OptionsModel.Nav.BACK; break;
			default: return true;
		}
		handle(model.nav(nav));
		return true;
	}

	boolean onMotion(MotionEvent e) {
		// Only joystick ACTION_MOVE events are handled; anything else is left to the caller.
		if (!isOpen() || (e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 || e.getAction() != MotionEvent.ACTION_MOVE)
			return false;
		float y = e.getAxisValue(MotionEvent.AXIS_Y), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
		float x = e.getAxisValue(MotionEvent.AXIS_X), hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
		// The analog stick needs more than 0.6 deflection and the hat more than 0.5. For example,
		// y = -0.8 gives dir -1 and state -10.
		int dir = y < -0.6f || hy < -0.5f ? -1 : y > 0.6f || hy > 0.5f ? 1 : 0;
		int side = x < -0.6f || hx < -0.5f ? -1 : x > 0.6f || hx > 0.5f ? 1 : 0;
		// vertical takes priority; a key fires only when the stick state changes
		int state = dir != 0 ? dir * 10 : side;
		// Holding the stick keeps the state unchanged, so a move steps once rather than repeating.
		// Going from up (-10) to full right with y at 0 gives state 1 and fires one RIGHT.
		if (state != lastStick) {
			if (dir != 0) onKey(dir < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
			else if (side != 0) onKey(side < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		lastStick = state;
		return true;
	}

	private void handle(io.github.obleno.cod2recomp.ui.OptionsModel.Outcome o) {
		// The row is read before acting on the outcome, so the Host is told about the row that the
		// navigation just touched; CLOSE reports nothing.
		io.github.obleno.cod2recomp.ui.OptionsModel.Row r = model.lastRow();
		switch (o) {
			case CLOSE: close(); break;
			case CHANGED: refresh(); if (r != null) host.onChanged(r); break;
			case ACTION: refresh(); if (r != null) host.onAction(r.key); break;
			default: refresh(); break;
		}
	}

	/**
	 * Builds the label shown inside a row's Chooser. It is special-cased by key, and otherwise
	 * falls back on the row kind: BOOL gives on or off, ACTION gives an act_ string, and anything
	 * else is empty.
	 */
	private String valueText(io.github.obleno.cod2recomp.ui.OptionsModel.Row r) {
		switch (r.key) {
			case "scale":
				return model.disabled(r) ? res("auto") : model.intValue(r) + "%";
			case "fsr":
				return res("fsr_" + model.intValue(r));
			case "aa":
				return model.intValue(r) == 1 ? "FXAA" : res("off");
			case "fps": {
				int fps = model.intValue(r);
				return fps == 0 ? res("off") : fps + " fps";
			}
			case "counter":
				return res("counter_" + model.intValue(r));
			case "format":
				// The int value is used directly as an index into Gfx.FORMAT_ENV.
				return Gfx.FORMAT_ENV[model.intValue(r)];
			case "gyro":
				return res(model.stringValue(r).equals("OFF") ? "gyro_off"
						: model.stringValue(r).equals("ADS_ONLY") ? "gyro_ads" : "gyro_always");
			case "profile": {
				int i = model.index(r);
				// A negative index means the current settings match no Gfx.Profile; otherwise the
				// profile name is lower-cased with Locale.ROOT to form the resource key.
				return i < 0 ? res("custom") : res("profile_" + Gfx.Profile.values()[i].name().toLowerCase(Locale.ROOT));
			}
			case "preset":
				return pretty(model.stringValue(r));
			case "opacity":
			case "size":
				return model.intValue(r) + "%";
			case "sens":
			case "sens_ads":
			case "gyro_sens":
				return String.format(Locale.US, "%.1f", model.floatValue(r));
			default:
				if (r.kind == io.github.obleno.cod2recomp.ui.OptionsModel.Kind.BOOL)
					return res(model.boolValue(r) ? "on" : "off");
				if (r.kind == io.github.obleno.cod2recomp.ui.OptionsModel.Kind.ACTION)
					return res("act_" + r.key);
				return "";
		}
	}

	/**
	 * Turns underscores into spaces and capitalises the first letter, for example "close_range"
	 * becomes "Close range".
	 */
	private static String pretty(String s) {
		String t = s.replace('_', ' ');
		return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1);
	}

	private String descText(io.github.obleno.cod2recomp.ui.OptionsModel.Row r) {
		String desc;
		if (r.key.equals("scale")) {
			// The scale description reads gfx_scale and gfx_fsr straight from the "controls"
			// preferences, not through the model. It computes the internal render size from the
			// landscape output size and formats both sizes into the string.
			SharedPreferences p = ui.activity.getSharedPreferences("controls", Context.MODE_PRIVATE);
			int[] in = Gfx.internalSize(outW, outH, p.getInt("gfx_scale", Gfx.defaultScale()),
					p.getInt("gfx_fsr", Gfx.defaultFsr()));
			desc = res(model.disabled(r) ? "opt_scale_auto" : "opt_scale_sub", in[0], in[1], outW, outH);
		} else desc = res("opt_" + r.key + "_sub");
		if (desc == null) desc = "";
		// Rows flagged restart get the restart note appended after their description.
		return r.restart ? desc + " " + res("restart_note") : desc;
	}

	/**
	 * One entry in the category column, drawn directly on its canvas; tapping it makes its index
	 * the model's current category.
	 */
	private final class CatView extends View {
		private final String key;
		private final int index;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);

		CatView(String key, int index) {
			super(ui.activity);
			this.key = key;
			this.index = index;
			setClickable(true);
			setOnClickListener(v -> {
				model.selectCategory(index);
				refresh();
			});
		}

		@Override
		protected void onDraw(Canvas c) {
			boolean sel = model.categoryIndex() == index;
			// The gradient is brighter when the category column has focus than when focus has
			// moved to the rows of this category.
			boolean focused = sel && !model.focusOnRows();
			float w = getWidth(), h = getHeight();
			float pad = ui.u * 0.9f;
			if (sel) {
				fill.setShader(new LinearGradient(0, 0, w, 0, focused ? 0x50dcc38f : 0x24dcc38f,
						0x00dcc38f, Shader.TileMode.CLAMP));
				c.drawRect(0, h * 0.04f, w, h * 0.96f, fill);
				fill.setShader(null);
				fill.setColor(HomeUi.ACCENT);
				// The accent bar is at least 2 px wide, so it stays visible when ui.u is small.
				c.drawRect(0, h * 0.1f, Math.max(2, ui.u * 0.14f), h * 0.9f, fill);
			}
			paint.setTypeface(ui.display);
			paint.setTextSize(ui.u * 1.95f);
			paint.setColor(sel ? HomeUi.ACCENT : HomeUi.TEXT);
			c.drawText(res("cat_" + key), pad, h * 0.48f, paint);
			paint.setTypeface(ui.ui);
			paint.setTextSize(ui.u * 1.05f);
			paint.setColor(sel ? 0xffb8a57c : HomeUi.TEXT_MUTED);
			c.drawText(res("cat_" + key + "_sub"), pad, h * 0.82f, paint);
		}
	}

	/**
	 * One setting row: a label and a description on the left, and the value Chooser on the right.
	 */
	private final class RowView extends LinearLayout {
		final io.github.obleno.cod2recomp.ui.OptionsModel.Row row;
		final int index;
		final TextView label, desc;
		final Chooser chooser;

		RowView(io.github.obleno.cod2recomp.ui.OptionsModel.Row row, int index) {
			super(ui.activity);
			this.row = row;
			this.index = index;
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(ui.px(0.9f), ui.px(0.45f), ui.px(0.6f), ui.px(0.45f));
			LinearLayout texts = new LinearLayout(ui.activity);
			texts.setOrientation(LinearLayout.VERTICAL);
			label = ui.text(res("opt_" + row.key), 1.75f, HomeUi.TEXT, ui.display);
			desc = ui.text("", 1.05f, HomeUi.TEXT_MUTED, ui.ui);
			desc.setLineSpacing(0, 1.0f);
			texts.addView(label);
			texts.addView(desc);
			addView(texts, new LayoutParams(0, -2, 1));
			chooser = new Chooser(row);
			// METER rows get a narrower 12-unit chooser, against 15.5 units for all other kinds.
			LayoutParams cp = new LayoutParams(ui.px(row.kind == io.github.obleno.cod2recomp.ui.OptionsModel.Kind.METER ? 12 : 15.5f),
					ui.px(3.4f));
			cp.leftMargin = ui.px(1);
			addView(chooser, cp);
			setMinimumHeight(ui.px(5.2f));
			setClickable(true);
			setOnClickListener(v -> {
				// Tapping the row body only selects it; values are changed by tapping the Chooser.
				model.selectRow(model.categoryIndex(), index);
				refresh();
			});
		}

		/**
		 * Called from every refresh. It recolours the row for selection and disabled state and
		 * recomputes the description, since the model may have changed other rows' values.
		 */
		void update() {
			boolean sel = model.focusOnRows() && model.rowIndex() == index;
			setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] { sel ? 0x40dcc38f : 0x14ffffff, sel ? 0x08dcc38f : 0x04ffffff }));
			boolean dis = model.disabled(row);
			label.setTextColor(sel ? HomeUi.ACCENT : dis ? HomeUi.TEXT_MUTED : HomeUi.TEXT);
			desc.setText(descText(row));
			chooser.invalidate();
		}
	}

	/**
	 * Draws a row's current value, or a cost meter for METER rows, and turns taps into value
	 * steps.
	 */
	private final class Chooser extends View {
		private final io.github.obleno.cod2recomp.ui.OptionsModel.Row row;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path tri = new Path();
		private float downX;

		Chooser(io.github.obleno.cod2recomp.ui.OptionsModel.Row row) {
			super(ui.activity);
			this.row = row;
			setClickable(true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				downX = e.getX();
				return true;
			}
			if (e.getAction() == MotionEvent.ACTION_UP) {
				// The row is selected before stepping, so that stepSelected acts on the tapped row
				// rather than on the previously focused one.
				int idx = model.category().rows.indexOf(row);
				model.selectRow(model.categoryIndex(), idx);
				float x = e.getX(), w = getWidth();
				// tapping the left part steps back, anywhere else steps forward
				int dir = row.kind == io.github.obleno.cod2recomp.ui.OptionsModel.Kind.BOOL ||
						row.kind == io.github.obleno.cod2recomp.ui.OptionsModel.Kind.ACTION ? 1
						: x < w * 0.27f ? -1 : 1;
				handle(model.stepSelected(dir));
				return true;
			}
			return true;
		}

		/**
		 * Fills a triangle whose tip sits at cx + dir * s and whose base stands 0.8 * s on the
		 * other side of cx, so dir -1 points left and dir 1 points right.
		 */
		private void arrow(Canvas c, float cx, float cy, float s, int dir, int color) {
			tri.reset();
			tri.moveTo(cx + dir * s, cy);
			tri.lineTo(cx - dir * s * 0.8f, cy - s);
			tri.lineTo(cx - dir * s * 0.8f, cy + s);
			tri.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			c.drawPath(tri, paint);
		}

		@Override
		protected void onDraw(Canvas c) {
			float w = getWidth(), h = getHeight();
			// Selection is found by comparing the row at the model's row index with this row by
			// reference.
			boolean sel = model.focusOnRows() &&
					model.category().rows.get(model.rowIndex()) == row;
			boolean dis = model.disabled(row);
			int fg = sel ? HomeUi.ACCENT : 0xffc9c5b6;

			if (row.kind == io.github.obleno.cod2recomp.ui.OptionsModel.Kind.METER) {
				// Five squares are right-aligned in the view, with a gap of 0.45 of the square
				// size. Gfx.squares(model.cost()) squares are filled, and they turn orange when
				// all five are filled.
				int filled = Gfx.squares(model.cost());
				float s = h * 0.46f, gap = s * 0.45f;
				float x0 = w - 5 * s - 4 * gap;
				paint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < 5; i++) {
					paint.setColor(i < filled ? (filled >= 5 ? 0xffe59a55 : 0xffedebe4) : 0x40ffffff);
					c.drawRect(x0 + i * (s + gap), (h - s) / 2, x0 + i * (s + gap) + s, (h + s) / 2, paint);
				}
				return;
			}

			paint.setStyle(Paint.Style.FILL);
			int fill = sel ? 0x30dcc38f : 0x22ffffff;
			paint.setColor(fill);
			c.drawRect(0, 0, w, h, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1.5f, ui.u * 0.1f));
			paint.setColor(sel ? HomeUi.ACCENT : 0x70ffffff);
			c.drawRect(0, 0, w, h, paint);
			paint.setStyle(Paint.Style.FILL);

			String v = valueText(row);
			paint.setTypeface(ui.display);
			paint.setTextSize(ui.u * 1.65f);
			paint.setColor(dis ? HomeUi.TEXT_MUTED : sel ? HomeUi.ACCENT : HomeUi.TEXT);
			float tw = paint.measureText(v);
			boolean arrows = row.kind != io.github.obleno.cod2recomp.ui.OptionsModel.Kind.ACTION;
			// Text width is limited to the space between the arrow areas (1.6 * h) less a 0.4-unit
			// margin. Oversized text is scaled down in proportion; for example, room 100 with
			// width 125 scales the text size by 0.8.
			float room = (arrows ? w - h * 1.6f : w) - ui.u * 0.4f;
			if (tw > room) paint.setTextSize(paint.getTextSize() * room / tw);
			tw = paint.measureText(v);
			// The baseline is offset by half of ascent plus descent, so the glyphs are centred
			// vertically.
			c.drawText(v, (w - tw) / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);

			// Disabled rows and ACTION rows draw no arrows.
			if (arrows && !dis) {
				arrow(c, h * 0.5f, h / 2, h * 0.17f, -1, fg);
				arrow(c, w - h * 0.5f, h / 2, h * 0.17f, 1, fg);
			}
		}
	}

	/**
	 * Reads go through getAll with instanceof checks, so a key stored under another type yields
	 * the default instead of the ClassCastException that typed SharedPreferences getters throw.
	 * Any Number serves both getInt and getFloat, so a stored float read as an int is truncated.
	 */
	static final class PrefsStore implements Store {
		private final SharedPreferences p;

		PrefsStore(SharedPreferences p) {
			this.p = p;
		}

		public boolean getBool(String k, boolean d) {
			Object v = p.getAll().get(k);
			return v instanceof Boolean ? (Boolean) v : d;
		}

		public int getInt(String k, int d) {
			Object v = p.getAll().get(k);
			return v instanceof Number ? ((Number) v).intValue() : d;
		}

		public float getFloat(String k, float d) {
			Object v = p.getAll().get(k);
			return v instanceof Number ? ((Number) v).floatValue() : d;
		}

		public String getString(String k, String d) {
			Object v = p.getAll().get(k);
			return v instanceof String ? (String) v : d;
		}

		/**
		 * Each put commits its own editor with apply, which writes to disk asynchronously.
		 */
		public void putBool(String k, boolean v) {
			p.edit().putBoolean(k, v).apply();
		}

		public void putInt(String k, int v) {
			p.edit().putInt(k, v).apply();
		}

		public void putFloat(String k, float v) {
			p.edit().putFloat(k, v).apply();
		}

		public void putString(String k, String v) {
			p.edit().putString(k, v).apply();
		}
	}
}
