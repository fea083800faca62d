package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class PendingKeyCollector extends BaseVisitor
{
	public PendingKeyCollector()
	{
	}

	@Override
	public boolean onEventStart(Event2 event)
	{
		if (config.hasEntries())
		{
			if (!config.isEnabled())
			{
				return true;
			}
			keys.add(event.getKey());
			if (BuildFlags.flag == 0)
			{
				return true;
			}
		}
		if (!gate.isAllowed())
		{
			keys.add(event.getKey());
		}

		return true;
	}

	final private Set<String> keys = new HashSet<String>();
	private AccessPolicy gate;
	private IdSetFilter config;
}
