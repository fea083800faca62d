/*
 * Gathers the keys of started events into a set, so repeated keys are stored once; idFilter and
 * accessPolicy must be assigned before the visit.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class PendingKeyCollector extends BaseVisitor
{
	public PendingKeyCollector()
	{
	}

	@Override
	public boolean onEventStart(Event event)
	{
		// An enabled filter with entries takes the key and, with BuildFlags.flag at zero, skips
		// accessPolicy; a disabled filter with entries skips the event.
		if (idFilter.hasEntries())
		{
			if (!idFilter.isEnabled())
			{
				return true;
			}
			keys.add(event.getKey());
			if (BuildFlags.flag == 0)
			{
				return true;
			}
		}
		if (accessPolicy.isAllowed())
		{
			keys.add(event.getKey());
		}

		return true;
	}

	final Set<String> keys = new HashSet<String>();
	AccessPolicy accessPolicy;
	IdSetFilter idFilter;
}
