/*
 * Holds either a ViewEntry or a private copy of an event list, and getItems prefers the
 * ViewEntry's events whenever one was given.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSource
{
	private final ViewEntry source;
	private final List<EventRecord> items;

	public ItemSource(final ViewEntry source, final List<EventRecord> items)
	{
		this.source = source;
		
		{
			if (items == null)
			{
				this.items = null;
			}
			else		
			{
				// Copying means later changes to the caller's list do not show through getItems.
				this.items = new ArrayList<EventRecord>(items);
			}
		}
	}

	public static ItemSource fromSource(final ViewEntry source)
	{
		return new ItemSource(source, null);
	}

	public static ItemSource fromItems(final List<EventRecord> items)
	{
		return new ItemSource(null, items);
	}

	public ViewEntry getSource()
	{
		return source;
	}
	
	public List<EventRecord> getItems()
	{
		// When a source is set, its events are returned even if items were also passed.
		if (source != null)
		{
			return source.getEvents();
		}
		else
		{
			return items;
		}
	}
}
