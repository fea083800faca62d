package com.apptimize;

import android.view.View;

class DeferredFragmentBinder implements Runnable
{
	DeferredFragmentBinder(ViewTracker viewTracker, Object fragment, View root, Integer pageAdapterPosition)
	{
		this.viewTracker = viewTracker;
		this.fragment = fragment;
		this.root = root;
		this.pageAdapterPosition = pageAdapterPosition;
	}

	@Override
	public void run()
	{
		viewTracker.objectCache.remove(fragment);

		Boolean visibility = viewTracker.visibilityMap.get(fragment);

		if (!viewTracker.restricted || (visibility != null && visibility))
		{
			ObjectTracker objectTracker = viewTracker.getOrCreateObjectTracker(fragment, root, pageAdapterPosition);
			viewTracker.applyTracker(objectTracker, root);
			if (ControlFlags.flag == 0)
			{
				return;
			}
		}
		viewTracker.releaseFragment(fragment, pageAdapterPosition);
		viewTracker.applyTracker(null, root);
	}

	final ViewTracker viewTracker;
	final Object fragment;
	final View root;
	final Integer pageAdapterPosition;
}
