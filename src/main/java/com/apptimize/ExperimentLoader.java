/*
 * Turns event data records into experiment objects. buildValues picks a value type from the
 * runtime class of the EventData. buildRecord wraps that list in an Experiment2 with empty
 * condition and override sets, and toResult pairs it with the record's details. putById, putByName
 * and filterExperiments feed these results into caller-owned maps. When a value is missing,
 * buildValues returns null, and that null flows up to toResult, which lets the callers skip the
 * record.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentLoader
{
	private static final String[] sz;

	static
	{
		// strings are stored XOR-masked with a repeating five-value key
		final String[] masked = { "", "" };
		final int[] key = { 43, 35, 14, 117, 33 };
		sz = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
		{
			final char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				// The index j % key.length cycles through the key, so j = 7 uses key[2].
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			sz[i] = new String(chars).intern();
		}
	}

	public static void putById(final EventDataRecord record, final Map<Long, ExperimentResult> source)
	{
		final long experimentId = record.eventData.getId();
		final ExperimentResult result = toResult(record);
		// A null result leaves the map untouched, so any earlier entry for this id is kept.
		if (result == null) return;
		source.put(experimentId, result);
	}

	public static void putByName(final EventDataRecord record, final Map<String, ExperimentValue> source, final Map<String, Long> dates)
	{
		final String name = record.name;
		// newDate holds the event data's id, and that id is what goes into the dates map.
		final long newDate = record.eventData.getId();
		final ExperimentResult newData = toResult(record);

		// Only the first value is used, and only when it is an ExperimentValue. Otherwise neither
		// map changes.
		if (newData != null && !newData.experiment.getValues().isEmpty())
		{
			final Debug variation = newData.experiment.getValues().get(0);
			if (variation instanceof ExperimentValue)
			{
				final ExperimentValue experimentValue = (ExperimentValue) variation;
				// Both maps are keyed by the value's own key rather than by record.name, and a
				// repeated key overwrites the earlier entry.
				source.put(experimentValue.getKey(), experimentValue);
				dates.put(experimentValue.getKey(), newDate);
			}
		}
	}

	public static ExperimentResult toResult(final EventDataRecord record)
	{
		final Experiment2 experiment = buildRecord(record.eventData, record.name);
	    if (experiment == null) return null;
		return new ExperimentResult(experiment, record.details);
	}

	private static Experiment2 buildRecord(final EventData eventData, final String name)
	{
		final long id = eventData.getId();
		// The variant name is sz[1] followed by the decimal id, so id 42 gives sz[1] + "42".
		final String variantName = sz[1] + String.valueOf(id);
        final List<Debug> values = buildValues(eventData, name);
        if (values == null) return null;

		return new Experiment2(
			ConditionSet.EMPTY,
			OverrideSet.EMPTY,
			id,
			null,
			name,
			variantName,
			values,
			null
		);
	}
	
	public static List<Debug> buildValues(final EventData eventData, final String name)
	{
		// The checks run in this order, and the first matching subtype decides the value class.
		if (eventData instanceof StringProperty)
		{
			final StringProperty stringEventData = (StringProperty)eventData;
	        // Unlike the other branches, this one does not check the value for null before
	        // building the result.
	        return Collections.<Debug>singletonList(new StringExperimentValue(name, stringEventData.getValue(), false, ConditionSet.EMPTY, OverrideSet.EMPTY));
	    }

		if (eventData instanceof VariantProperty)
		{
			final String variation = ((VariantProperty)eventData).getValue();
	        if (variation == null) return null;
	        return Collections.<Debug>singletonList(new TestMethodSpec(name, variation, false, ConditionSet.EMPTY, OverrideSet.EMPTY));
		}

		if (eventData instanceof IntegerProperty)
		{
			final Integer variation = ((IntegerProperty)eventData).getValue();
        	if (variation == null) return null;
	        return Collections.<Debug>singletonList(new IntegerValue(name, variation, false, ConditionSet.EMPTY, OverrideSet.EMPTY));
		}

		if (eventData instanceof DoubleProperty)
		{
			final Double variation = ((DoubleProperty)eventData).getValue();
        	if (variation == null) return null;
	        return Collections.<Debug>singletonList(new DoubleValue(name, variation, false, ConditionSet.EMPTY, OverrideSet.EMPTY));
		}

		// Bundles from every entry are flattened into one list in entry order. With no entries or
		// no bundles, the result is an empty list rather than null.
		if (eventData instanceof ListProperty)
		{
			final ListProperty arrayEventData = (ListProperty)eventData;
			List<Debug> values = new ArrayList<Debug>();
			for (ListEntry entry : arrayEventData.getEntries())
			{
				for (final UpdateBundle bundle : entry.content.bundles)
				{
					values.add(new BundleValue(bundle, ConditionSet.EMPTY, OverrideSet.EMPTY));
				}
			}
			return values;
		}

		// Any other EventData subtype throws. filterExperiments does not catch this, so the
		// exception reaches its caller.
		throw new IllegalArgumentException(sz[0]);
	}

	public static Map<String, ExperimentValue> filterExperiments(final AppConfig config, final Set<String> experimentsToLoad)
	{
		final Map<String, ExperimentValue> result = new HashMap<String, ExperimentValue>();
		if (config.getContent() instanceof ExperimentSet)
		{
			final ExperimentSet experiments = (ExperimentSet)config.getContent();
			for (final ExperimentEntry experiment : experiments.getExperiments())
			{
				if (experimentsToLoad.contains(experiment.getName()))
				{
					final EventData eventData = experiment.getEventData();
					if (eventData != null)
					{
						final List<Debug> variations = buildValues(eventData, experiment.getName());
						// A null or empty list is treated as having no value, and the experiment
						// is skipped.
						final Debug variation = variations == null || variations.isEmpty() ? null : variations.get(0);
						if (variation != null && variation instanceof ExperimentValue)
						{
							final ExperimentValue experimentValue = (ExperimentValue) variation;
							// Later experiments whose values share a key replace earlier ones in
							// the result.
							result.put(experimentValue.getKey(), experimentValue);
						}
					}
				}
			}
		}

		return result;
	}
}
