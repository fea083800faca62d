/*
 * Collects events and page elements during a visit into caller-owned collections that are changed
 * in place. onEventStart stores a snapshot for each event while the tracker is active. onElement
 * sends each element seen under the source adapter's current event to trackEntry. trackEntry files
 * page entries by key in pages and pageTimes, warning and reporting an error on a repeated key,
 * and appends wrapped experiment bundles to hits. tracker and sourceAdapter are package fields
 * that must be assigned before the visitor runs.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ActionCollector extends BaseVisitor
{
	public ActionCollector(Map<Long, Snapshot> previousEvents, Map<Long, Snapshot> events, Set<Long> eventIds,
	                       Map<String, PageEntry> pages, Map<String, Long> pageTimes, List<ExperimentBundle> hits,
	                       ConfigProvider configProvider)
	{
		this.previousEvents = previousEvents;
		this.events = events;
		this.eventIds = eventIds;
		this.pages = pages;
		this.pageTimes = pageTimes;
		this.hits = hits;
		this.configProvider = configProvider;
	}

	/**
	 * Builds the event's snapshot from the one stored under the same id in previousEvents, or from
	 * the event alone if there is none. It writes the result to events, so a repeated id
	 * overwrites the earlier snapshot while eventIds keeps one entry.
	 */
	private void storeEvent(Event event)
	{
		Snapshot lastSnapshot = previousEvents.get(event.getId());
		Snapshot newSnapshot;
		if (lastSnapshot != null)
		{
			newSnapshot = Snapshot.update(event, lastSnapshot);
			// When BuildFlags.flag is nonzero, the updated snapshot is dropped and replaced by one
			// built without the previous state.
			if (BuildFlags.flag != 0)
			{
				newSnapshot = Snapshot.create(event);
			}
		}
		else
		{
			newSnapshot = Snapshot.create(event);
		}

		events.put(event.getId(), newSnapshot);
		eventIds.add(event.getId());
	}

	@Override
	public boolean onEventStart(Event event)
	{
		if (tracker.isActive())
		{
			storeEvent(event);
		}

		// Returns true whether or not the tracker is active, so the visit always continues.
		return true;
	}

	private void trackEntry(Event event, Element element)
	{
		int flag = BuildFlags.flag;
		if (element instanceof PageEntry)
		{
			PageEntry pageEntry = (PageEntry) element;
			String pageKey = pageEntry.getKey();

			// A key already in pages triggers a warning and an ErrorCode.K report, but the new
			// entry still replaces the old one below.
			boolean knownPage = pages.containsKey(pageKey);
			if (knownPage)
			{
				if (pageEntry instanceof PageView)
				{
					Logger.logWarningForced(StateSyncManager.TAG, decodedStrings[1] + Element.describe(pageKey));
				}
				if (!(pageEntry instanceof PageView) || flag != 0)
				{
					Logger.logWarningForced(StateSyncManager.TAG, decodedStrings[0] + Element.describe(pageKey));
				}

				configProvider.getErrorReporter().report(ErrorCode.K);
			}

			// With BuildFlags.flag at zero, this message is logged only for a key that has a
			// recorded time but no page entry; otherwise any key with a time qualifies.
			if ((!knownPage || flag != 0) && pageTimes.containsKey(pageKey))
			{
				if (pageEntry instanceof PageView)
				{
					Logger.logInfoForced(StateSyncManager.TAG, decodedStrings[3] + Element.describe(pageKey) + decodedStrings[4]);
				}
				if (!(pageEntry instanceof PageView) || flag != 0)
				{
					Logger.logInfoForced(StateSyncManager.TAG, decodedStrings[2] + Element.describe(pageKey) + decodedStrings[5]);
				}
			}

			pages.put(pageKey, pageEntry);
			// The stored page time is the id of the event the page was seen under.
			pageTimes.put(pageKey, event.getId());
			// With BuildFlags.flag at zero, a page entry stops here and is never checked as a
			// Wrapper.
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

	@Override
	public boolean onElement(Element element)
	{
		// Elements seen while there is no current event are not tracked, but the base visitor
		// still receives every element.
		if (sourceAdapter.get() != null)
		{
			if (tracker.isActive())
			{
				trackEntry(sourceAdapter.get(), element);
			}
		}
		return super.onElement(element);
	}

	private final Map<Long, Snapshot> previousEvents;
	private final Map<Long, Snapshot> events;
	private final Map<String, PageEntry> pages;
	private final Map<String, Long> pageTimes;
	private final List<ExperimentBundle> hits;
	private final ConfigProvider configProvider;
	private final Set<Long> eventIds;

	SourceAdapter sourceAdapter;
	Tracker tracker;
	private static final String[] decodedStrings = decodeStrings();

	/**
	 * Built once at class load; trackEntry uses fixed indices into this table as message prefixes.
	 */
	private static String[] decodeStrings()
	{
		String[] encoded = { "", "", "", "", "", "" };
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
		// Each character is XORed with the mask chosen by its position modulo 5, so position 7
		// uses mask 79; interning lets equal results share one instance.
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int mask;
			switch (position % 5)
			{
				case 0: mask = 49; break;
				case 1: mask = 87; break;
				case 2: mask = 79; break;
				case 3: mask = 72; break;
				default: mask = 72; break;
			}
			chars[position] = (char) (chars[position] ^ mask);
		}
		return new String(chars).intern();
	}
}
