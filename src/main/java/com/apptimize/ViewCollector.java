/*
 * Records page entries and wrapped experiment bundles into caller-owned pages, pageTimes and hits.
 * Each element is tied to the current RecordContext from resultSource. validateRecord only logs
 * denied access and always returns true, while recordElement applies the accessPolicy checks
 * before storing anything. accessPolicy and resultSource are package fields that must be set
 * before the visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class ViewCollector extends BaseVisitor
{
	public ViewCollector(Map<String, PageEntry> pages, Map<String, Long> pageTimes, List<ExperimentBundle> hits, ConfigProvider resolver)
	{
		this.pages = pages;
		this.pageTimes = pageTimes;
		this.hits = hits;
		this.resolver = resolver;
	}

	@Override
	public boolean validateRecord(RecordContext recordContext)
	{
		// These checks only log; the record is accepted regardless.
		if (!accessPolicy.isPageAllowed() && !accessPolicy.isRecordAllowed())
		{
			Logger.logVerboseForced(StateSyncManager.TAG, decodedStrings[5] + recordContext.getPath());
		}
		if (!accessPolicy.isAllowed())
		{
			Logger.logVerboseForced(StateSyncManager.TAG, decodedStrings[6] + recordContext.getPath());
		}
		return true;
	}

	@Override
	public boolean onElement(Element element)
	{
		// Elements seen while there is no current record are skipped, and onElement still returns
		// true.
		if (resultSource.get() != null)
		{
			recordElement(resultSource.get(), element);
		}
		return true;
	}

	/**
	 * Stores nothing unless accessPolicy allows it and page or record access is also allowed.
	 */
	private void recordElement(RecordContext recordContext, Element element)
	{
		int flag = BuildFlags.flag;
		if (!accessPolicy.isAllowed())
		{
			return;
		}
		if (!accessPolicy.isPageAllowed() && !accessPolicy.isRecordAllowed())
		{
			Logger.logVerboseForced(StateSyncManager.TAG, decodedStrings[4] + recordContext.getPath());
			return;
		}
		if (element instanceof PageEntry)
		{
			PageEntry pageEntry = (PageEntry) element;
			String pageKey = pageEntry.getKey();

			// A repeated key is only logged at debug level, with no error report, and the newer
			// entry replaces the older one.
			if (pages.containsKey(pageKey))
			{
				if (pageEntry instanceof PageView)
				{
					Logger.logDebugForced(StateSyncManager.TAG, decodedStrings[1] + Element.describe(pageKey) + decodedStrings[3]);
				}
				if (!(pageEntry instanceof PageView) || flag != 0)
				{
					Logger.logDebugForced(StateSyncManager.TAG, decodedStrings[2] + Element.describe(pageKey) + decodedStrings[0]);
				}
			}

			pages.put(pageKey, pageEntry);
			// Here the page time is the record's timestamp rather than an event id.
			pageTimes.put(pageKey, recordContext.getTimestamp());
			// With BuildFlags.flag at zero, a page entry is not also checked as a Wrapper.
			if (flag == 0)
			{
				return;
			}
		}

		if (element instanceof Wrapper)
		{
			ExperimentBundle bundle = ((Wrapper)element).getBundle();
			hits.add(bundle);
		}
	}

	AccessPolicy accessPolicy;
	ResultSource resultSource;

	private final Map<String, PageEntry> pages;
	private final Map<String, Long> pageTimes;
	private final List<ExperimentBundle> hits;
	private final ConfigProvider resolver;
	private static final String[] decodedStrings = decodeStrings();

	/**
	 * Built once at class load; the methods above use fixed indices as message prefixes.
	 */
	private static String[] decodeStrings()
	{
		String[] encoded = { "", "", "", "", "", "", "" };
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
		// Each character is XORed with the mask for its position modulo 5; position 6, for
		// example, gives 1 and uses mask 117.
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int mask;
			switch (position % 5)
			{
				case 0: mask = 64; break;
				case 1: mask = 117; break;
				case 2: mask = 22; break;
				case 3: mask = 33; break;
				default: mask = 53; break;
			}
			chars[position] = (char) (chars[position] ^ mask);
		}
		return new String(chars).intern();
	}
}
