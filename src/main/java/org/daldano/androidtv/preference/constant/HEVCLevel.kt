/*
 * Lists the HEVC levels offered as a setting, each with text to show. UserPreferences keeps the
 * chosen constant by its name, so renaming a constant makes an older stored choice read back as
 * AUTO.
 */
package org.daldano.androidtv.preference.constant

/**
 * The HEVC (H.265) level the decoder is assumed to support. Each hint gives the largest picture
 * and frame rate that the level's luma sample limits carry (Main tier).
 */
enum class HEVCLevel(val label: String, val hint: String) {
	AUTO("Auto", "Chosen by the device"),
	LEVEL_4("Level 4", "1920×1080 at 30 fps"),
	LEVEL_4_1("Level 4.1", "1920×1080 at 60 fps"),
	LEVEL_5("Level 5", "3840×2160 at 30 fps"),
	LEVEL_5_1("Level 5.1", "3840×2160 at 60 fps"),
	LEVEL_5_2("Level 5.2", "3840×2160 at 120 fps"),
	LEVEL_6("Level 6", "7680×4320 at 30 fps"),
	LEVEL_6_1("Level 6.1", "7680×4320 at 60 fps"),
	LEVEL_6_2("Level 6.2", "7680×4320 at 120 fps"),
}
