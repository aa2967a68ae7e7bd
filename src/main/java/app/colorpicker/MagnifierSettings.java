/*
 * Static getters and setters for tool and text settings. Per-tool keys are "st_"+tool+"_color",
 * "_size" and "_strength". Setters write with apply(), and getters on the same store see the new
 * value at once. Getters fall back to defaults when a key is unset, and size defaults scale with
 * baseSize.
 */
package app.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;

import androidx.preference.PreferenceManager;

/**
 * Static accessors over the one preference store returned by
 * PreferenceManager.getDefaultSharedPreferences(context). Sizes that are not saved default to
 * fractions of baseSize.
 */
public class MagnifierSettings {
	/**
	 * With 800, brush size defaults to max(3,4)=4, other tools to 13, and text size to 80.
	 */
	public static int baseSize = 800;

	public static void setPen(Context context, PenType pen, boolean objectTool) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// getPen reads the same two keys, so both methods must choose the key in the same way.
		String key = objectTool ? "st_retouch" : "st_pen";
		// pen.code is stored rather than the enum, and getPen maps it back with fromCode.
		editor.putInt(key, pen.code);
		editor.apply();
	}

	/**
	 * contains() is used instead of a sentinel because every int, 0 included, is a valid colour.
	 */
	public static int getColor(Context context, String tool) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "st_" + tool + "_color";

		// Only an unset colour falls back to the tool's default colour.
		if (prefs.contains(key)) {
			return prefs.getInt(key, 0);
		}

		switch (tool) {
			case "brush":
				return 0xFF0000FF;
			case "marker":
				return 0xFFFFFF00;
			case "mask":
				// Half-transparent red, unlike the opaque defaults of the other tools.
				return 0x7FFF0000;
			default:
				return 0xFFFF0000;
		}
	}

	public static int getSize(Context context, String tool) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "st_" + tool + "_size";
		// -1 marks an unset size, so a stored -1 also gives the default.
		int value = prefs.getInt(key, -1);

		if (value != -1) {
			return value;
		}

		switch (tool) {
			case "brush":
				return Math.max(baseSize / 240, 4);
			default:
				return Math.max(baseSize / 60, 4);
		}
	}

	public static int getStrength(Context context, String tool) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "st_" + tool + "_strength";
		int value = prefs.getInt(key, -1);

		if (value != -1) {
			return value;
		}

		// Strength defaults to 1 for every tool.
		return 1;
	}

	public static void setColor(Context context, String tool, int color) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String key = "st_" + tool + "_color";
		editor.putInt(key, color);
		editor.apply();
	}

	public static void setSize(Context context, String tool, int strokeSize) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String key = "st_" + tool + "_size";
		editor.putInt(key, strokeSize);
		editor.apply();
	}

	public static String getBrushType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// These keys use the "sp_" prefix, unlike the per-tool "st_" keys.
		return prefs.getString("sp_brushtype", "brush");
	}

	public static String getFontFamily(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("sp_fontfamily", "sans-serif");
	}

	public static PenType getPen(Context context, boolean objectTool) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = objectTool ? "st_retouch" : "st_pen";
		// An object tool defaults to PATCH and others to NO. A stored code no PenType has becomes
		// NO.
		int code = prefs.getInt(key, objectTool ? PenType.PATCH.code : PenType.NO.code);
		return PenType.fromCode(code);
	}

	public static boolean isBold(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("st_text_bold", false);
	}

	public static int getTextColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("st_text_color", 0xFF000000);
	}

	public static boolean isItalic(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("st_text_italic", false);
	}

	public static int getTextSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int value = prefs.getInt("st_text_size", -1);

		if (value != -1) {
			return value;
		}

		return baseSize / 10;
	}

	public static void setBrushType(Context context, String type) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("sp_brushtype", type);
		editor.apply();
	}

	public static void setTextAlign(Context context, Paint.Align textAlign) {
		// LEFT, and any other alignment, is stored as 0.
		int align = 0;

		switch(textAlign) {
			case CENTER:
				align = 1;
				break;
			case RIGHT:
				align = 2;
				break;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("st_text_align", align);
		editor.apply();
	}

	public static boolean isUnderlined(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("st_text_underlined", false);
	}

	public static boolean isMagnifierEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The magnifier is on unless turned off.
		return prefs.getBoolean("zoomer", true);
	}

	public static void setMagnifierEnabled(Context context, boolean zoomer) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("zoomer", zoomer);
		editor.apply();
	}
}
