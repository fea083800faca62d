/*
 * Runnable that finishes binding a fragment: it removes the fragment from the ViewTracker's object
 * cache, then either attaches a tracked screen's listeners to the root view or releases the
 * fragment and clears the root's listeners.
 */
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

		// Binds when tracking is unrestricted or the fragment is marked visible; a missing
		// visibility entry counts as not visible.
		if (!viewTracker.restricted || (visibility != null && visibility))
		{
			TrackedScreen objectTracker = viewTracker.getOrCreateObjectTracker(fragment, root, pageAdapterPosition);
			viewTracker.attachListeners(objectTracker, root);
			if (ControlFlags.flag == 0)
			{
				return;
			}
		}
		viewTracker.releaseObject(fragment);
		viewTracker.attachListeners(null, root);
	}

	final ViewTracker viewTracker;
	final Object fragment;
	final View root;
	final Integer pageAdapterPosition;
}
