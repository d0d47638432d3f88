/*
 * Wraps one named SharedPreferences file in typed getters and setters, and looks the preferences
 * up again through the context on every call, so nothing is cached between calls. The one-argument
 * getters fall back to an empty string, zero or false. Every setter uses commit(), which writes
 * synchronously, so the next read sees the value, even through another SettingManager of the same
 * name.
 */
package be.renneren.remoteK8055sample;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's settings in the SharedPreferences of the given name. The preferences are reached
 * only when a value is read or written, so it may be created before its context has a base context.
 */
public class SettingManager
{
	private final String name;
	private final Context context;

	public SettingManager(String name, Context context)
	{
		this.name = name;
		this.context = context;
	}

	private SharedPreferences preferences()
	{
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key)
	{
		return getString(key, "");
	}

	public String getString(String key, String defaultValue)
	{
		return preferences().getString(key, defaultValue);
	}

	public int getInt(String key)
	{
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue)
	{
		return preferences().getInt(key, defaultValue);
	}

	public boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return preferences().getBoolean(key, defaultValue);
	}

	public void setString(String key, String value)
	{
		preferences().edit().putString(key, value).commit();
	}

	public void setInt(String key, int value)
	{
		preferences().edit().putInt(key, value).commit();
	}

	public void setBoolean(String key, boolean value)
	{
		preferences().edit().putBoolean(key, value).commit();
	}
}
