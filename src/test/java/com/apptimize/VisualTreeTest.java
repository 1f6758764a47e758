package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The change tree keyed by view path, and the monitors that apply it to a view tree (no start). */
@RunWith(RobolectricTestRunner.class)
public class VisualTreeTest {
    private static final MatchContext NONE = key -> null;

    private static EventRecord record(Object value) {
        return new EventRecord(Collections.singletonMap("", value));
    }

    private static List<Change> size(int px) {
        return Collections.<Change>singletonList(new UnitEffect("textSize", px, null));
    }

    @Test
    public void selectorMatchesPathsAndDropsOlderGenerations() {
        EventRecord root = record("A");
        ExperimentSelector selector = ExperimentSelector.newInstance();
        selector.addPath(Arrays.asList(root, record(0), record(1)), size(5), 0, 1);
        selector.update(1);

        ExperimentSelector level = selector.resolve(root, NONE).resolve(record(0), NONE);
        assertEquals(5, ((UnitEffect) level.resolve(record(1), NONE).getAllItems().get(0)).getValue());
        assertTrue(level.resolve(record(2), NONE).isEmpty());
        assertTrue(selector.resolve(record("B"), NONE).isEmpty());

        // a key the descriptor lacks is matched against the context (a view's property value)
        Map<String, Object> byText = new HashMap<String, Object>();
        byText.put("", 1);
        byText.put("text", "Buy");
        ExperimentSelector byProperty = ExperimentSelector.newInstance();
        byProperty.addPath(Collections.singletonList(new EventRecord(byText)), size(6), 0, 1);
        assertEquals(1, byProperty.resolve(record(1), key -> "Buy").getAllItems().size());
        assertTrue(byProperty.resolve(record(1), key -> "Sell").isEmpty());

        // the next generation replaces the changes of the last one
        selector.addPath(Arrays.asList(root, record(0), record(2)), size(7), 0, 2);
        selector.update(2);
        level = selector.resolve(root, NONE).resolve(record(0), NONE);
        assertTrue(level.resolve(record(1), NONE).isEmpty());
        assertEquals(1, level.resolve(record(2), NONE).getAllItems().size());
    }

    /** The path of a view's child at {@code index}: the activity, the decor view, then each view's index below it. */
    private static List<EventRecord> pathBelow(Activity activity, View view, int index) {
        List<EventRecord> path = new ArrayList<EventRecord>();
        path.add(record(index));
        for (View v = view; v != activity.getWindow().getDecorView(); v = (View) v.getParent()) {
            path.add(0, record(((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        path.add(0, record(0));
        path.add(0, ReflectionRefFactory.getOrCreate("", activity.getClass(), null));
        return path;
    }

    private static NodeFactory factory() {
        PropertyResolver resolver = new PropertyResolver();
        TextPropertyRegistrar.register(resolver);
        return new NodeFactory(VisualTreeTest.class.getClassLoader(), resolver, new UiDispatcher(), new ValueSink(null), null);
    }

    @Test
    public void refreshChildrenAppliesToNewChildrenOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        TextView old = new TextView(activity);
        container.addView(old);
        activity.setContentView(container);
        ExperimentSelector selector = ExperimentSelector.newInstance();
        selector.addPath(pathBelow(activity, container, 0), size(40), 0, 1);
        selector.addPath(pathBelow(activity, container, 1), size(30), 0, 1);
        selector.update(1);

        NodeFactory factory = factory();
        ViewEntry.create(activity, selector, factory).update(selector);
        assertEquals(40f, old.getTextSize(), 0f);

        // app code changes the old child (no hook), then a child is added: only the new one gets its change
        old.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f);
        TextView added = new TextView(activity);
        container.addView(added);
        factory.findNode(container).refreshChildren();
        assertEquals(30f, added.getTextSize(), 0f);
        assertEquals(12f, old.getTextSize(), 0f);
    }

    @Test
    public void adapterRowsAreMatchedByPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Collections.nCopies(50, "row")));
        activity.setContentView(list);
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, list.getFirstVisiblePosition());
        ExperimentSelector selector = ExperimentSelector.newInstance();
        selector.addPath(pathBelow(activity, list, 21), size(33), 0, 1);
        selector.update(1);

        ViewEntry.create(activity, selector, factory()).update(selector);
        assertEquals(33f, ((TextView) list.getChildAt(1)).getTextSize(), 0f);
        assertTrue(((TextView) list.getChildAt(0)).getTextSize() != 33f);
    }
}
