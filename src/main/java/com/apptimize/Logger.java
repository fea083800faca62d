/*
 * Static logging front end. Each public method fixes a level and two switches, forced and
 * local-only, and passes them to one of two emit overloads, one with a Throwable and one without.
 * emit drops unforced messages when Debug.enabled is false, and for forced messages it substitutes
 * a fixed tag. Messages that are not local-only go to Sink, and then to Android Log only if debug
 * is on or the level clears minLevel. minLevel is shared static state, VERBOSE by default, changed
 * only through setMinLevel.
 */
package com.apptimize;

import android.util.Log;

public class Logger
{
	public static boolean forceLog;
	public static boolean strictMode;
	// Opaque flags; stay false.
	static boolean flag;
	static boolean flowToggle;

	/**
	 * Lowest level written to Android Log while Debug.enabled is false. Levels are compared by
	 * enum ordinal, so the order of the LogLevel constants decides which levels pass.
	 */
	private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
	
	/**
	 * Rebuilds a cause chain recursively as plain Throwables, keeping each message but at most the
	 * top stack frame. For example, an exception with two nested causes yields three new
	 * Throwables with one frame each, and the source exception types are not kept. A null argument
	 * ends the recursion.
	 */
	private static Throwable wrapThrowable(Throwable source)
	{
		if (source == null)
			return null;
		Throwable throwable = new Throwable(source.getMessage(), wrapThrowable(source.getCause()));
		// Indexing element 0 of an empty trace would throw, so an empty trace is copied as empty.
		if (source.getStackTrace().length == 0)
		{
			throwable.setStackTrace(new StackTraceElement[]{});
		}
		else
		{
			throwable.setStackTrace(new StackTraceElement[]{source.getStackTrace()[0]});
		}
		return throwable;
	}

	public static void setMinLevel(ApptimizeOptions.LogLevel minLevel)
	{
		Logger.minLevel = minLevel;
	}

	private static void emit(ApptimizeOptions.LogLevel level, boolean forced, boolean localOnly, String tag, String message)
	{
		// With Debug.enabled off, only forced messages continue, and they all take one fixed tag
		// in place of the caller's.
		if (!Debug.enabled)
		{
			if (forced)
			{
				tag = decodedStrings[9];
			}
			else
			{
				return;
			}
		}

		// Local-only calls skip Sink but can still reach Android Log.
		if (!localOnly)
			Sink.write(level.getTag(), tag, message, null);

		// This filter runs after Sink, so Sink also gets messages whose level ordinal is below
		// minLevel's; with Debug.enabled on, no level is filtered.
		if (!Debug.enabled && minLevel.ordinal() > level.ordinal())
			return;

		// Each level adds its own prefix from decodedStrings before the message.
		switch (level)
		{
			case VERBOSE: Log.v(tag, decodedStrings[7] + message); break;
			case DEBUG: Log.d(tag, decodedStrings[6] + message); break;
			case INFO: Log.i(tag, decodedStrings[11] + message); break;
			case WARNING: Log.w(tag, decodedStrings[10] + message); break;
			case ERROR: Log.e(tag, decodedStrings[8] + message); break;
		}
	}

	/**
	 * Same flow as the overload without a Throwable, but with a different fixed tag and different
	 * prefixes, and the throwable is passed to both Sink and Log.
	 */
	private static void emit(ApptimizeOptions.LogLevel level, boolean forced, boolean localOnly, String tag, String message, Throwable t)
	{
		if (!Debug.enabled)
		{
			if (forced)
			{
				tag = decodedStrings[0];
			}
			else
			{
				return;
			}
		}

		// When HookManager reports pending work and debug is off, the throwable is swapped for its
		// trimmed copy from wrapThrowable before it is written anywhere.
		if (HookManager.hasPending() && !Debug.enabled)
			t = wrapThrowable(t);

		if (!localOnly)
			Sink.write(level.getTag(), tag, message, t);

		if (!Debug.enabled && minLevel.ordinal() > level.ordinal())
			return;

		switch (level)
		{
			case VERBOSE: Log.v(tag, decodedStrings[4] + message, t); break;
			case DEBUG: Log.d(tag, decodedStrings[2] + message, t); break;
			case INFO: Log.i(tag, decodedStrings[3] + message, t); break;
			case WARNING: Log.w(tag, decodedStrings[5] + message, t); break;
			case ERROR: Log.e(tag, decodedStrings[1] + message, t); break;
		}
	}

	/**
	 * The public methods differ only in the arguments they pass: Forced variants still log when
	 * debug is off, and Local variants never reach Sink.
	 */
	public static void logDebug(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
	}

	public static void logInfo(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
	}

	public static void logWarning(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
	}

	public static void logError(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
	}

	public static void logVerbose(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
	}

	public static void logDebug(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, t);
	}

	public static void logInfo(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, t);
	}

	public static void logWarning(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, t);
	}

	public static void logError(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, t);
	}

	public static void logDebugForced(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
	}

	public static void logInfoForced(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
	}

	public static void logWarningForced(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
	}

	public static void logErrorForced(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
	}

	public static void logVerboseForced(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
	}

	public static void logInfoForced(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, t);
	}

	public static void logWarningForced(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, t);
	}

	public static void logErrorForced(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, t);
	}


	public static void logDebugLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
	}

	public static void logInfoLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
	}

	public static void logWarningLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
	}

	public static void logErrorLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
	}

	public static void logDebugForcedLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
	}

	public static void logInfoForcedLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
	}

	public static void logWarningForcedLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
	}

	public static void logErrorForcedLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
	}

	public static void logVerboseForcedLocal(String tag, String message)
	{
		emit(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
	}

	public static void logDebugLocal(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, t);
	}

	public static void logInfoLocal(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, t);
	}

	public static void logWarningLocal(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, t);
	}

	public static void logErrorLocal(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, t);
	}

	public static void logWarningForcedLocal(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, t);
	}

	public static void logErrorForcedLocal(String tag, String message, Throwable t)
	{
		emit(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, t);
	}

	/**
	 * Filled once at class load; the two emit overloads read fixed indices from it for the
	 * substitute tags and the level prefixes.
	 */
	private static final String[] decodedStrings = decodeStrings();

	private static String[] decodeStrings()
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			decoded[index] = decode(encoded[index]);
		}
		return decoded;
	}

	// Strings are stored XOR-masked with a repeating five-value key
	private static String decode(String encoded)
	{
		// Each character is XORed with the mask for its position modulo 5, so positions 0, 5 and
		// 10 all use 69; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int mask;
			switch (position % 5)
			{
				case 0: mask = 69; break;
				case 1: mask = 10; break;
				case 2: mask = 112; break;
				case 3: mask = 57; break;
				default: mask = 106; break;
			}
			chars[position] = (char) (chars[position] ^ mask);
		}
		return new String(chars).intern();
	}
}
