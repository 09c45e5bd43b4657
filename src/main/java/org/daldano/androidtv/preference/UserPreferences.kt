/*
 * Stores enum choices in a private SharedPreferences file as the constants' names. Reading maps
 * the stored name back through the enum's constants, for example "LEVEL_5_1" to
 * HEVCLevel.LEVEL_5_1. Writing saves the name with apply.
 */
package org.daldano.androidtv.preference

import android.content.Context
import org.daldano.androidtv.preference.constant.HEVCLevel

/**
 * A stored enum choice: kept under key by its constant's name, defaultValue while none is stored.
 */
class EnumPreference<T : Enum<T>>(val key: String, val defaultValue: T)

class UserPreferences(context: Context) {
	private val store = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)

	// A stored name that no longer matches a constant falls back to the default.
	operator fun <T : Enum<T>> get(preference: EnumPreference<T>): T = store.getString(preference.key, null)
		?.let { name -> preference.defaultValue.declaringJavaClass.enumConstants.firstOrNull { it.name == name } }
		?: preference.defaultValue

	/**
	 * apply updates the in-memory map at once and writes to disk in the background, so a get that
	 * follows right away already returns value.
	 */
	operator fun <T : Enum<T>> set(preference: EnumPreference<T>, value: T) {
		store.edit().putString(preference.key, value.name).apply()
	}

	companion object {
		val userHEVCLevel = EnumPreference("user_hevc_level", HEVCLevel.AUTO)
	}
}
