package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSource
{
	private final ViewEntry source___;
	private final List<EventRecord> items___;

	public ItemSource(final ViewEntry source, final List<EventRecord> items)
	{
		source___ = source;
		
		{
			if (items == null)
			{
				items___ = null;
			}
			else		
			{
				items___ = new ArrayList<EventRecord>(items);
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
		return source___;
	}
	
	public List<EventRecord> getItems()
	{
		if (source___ != null)
		{
			return source___.getEvents();
		}
		else
		{
			return items___;
		}
	}
}
