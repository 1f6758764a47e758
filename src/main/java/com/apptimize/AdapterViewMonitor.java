/*
 * Adapts the base view monitor to adapter-backed lists, where each child is keyed by its adapter
 * position rather than its slot among the on-screen children. If the adapter view has been
 * collected, no child nodes are built; a clickable view advertises a single click action.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A ViewMonitor for an AdapterView
 */
public class AdapterViewMonitor extends ViewMonitor {
    /**
     * Held weakly so that monitoring never keeps the adapter view alive.
     */
    private final @NonNull WeakReference<AdapterView> adapterRef;
    private final @NonNull NodeFactory nodeFactory;

    private static final String clickName;

    // The string is stored XOR-encoded and decoded once at class load.
    static {
        final char[] chars = "".toCharArray();
        final int[] key = {59, 23, 71, 2, 72};

        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }

        clickName = new String(chars).intern();
    }

    public AdapterViewMonitor(@NonNull final AdapterView adapterView,
                              @NonNull final ViewSource provider,
                              final Integer index,
                              @NonNull final NodeFactory nodeFactory) {
        super(adapterView, provider, index, nodeFactory);

        adapterRef = new WeakReference<AdapterView>(adapterView);

        this.nodeFactory = nodeFactory;
    }

    /**
     * Child views of an AdapterView are identified by their position in the adapter rather
     * than by their index among the children.
     */
    @Override
    protected @NonNull List<ViewNode> collectChildren(){
        final List<ViewNode> nodes = new ArrayList<ViewNode>();


        final AdapterView adapterView = adapterRef.get();

        if (adapterView == null) {
            return nodes;
        }

        final int count = adapterView.getChildCount();

        for (int index = 0; index < count; ++index) {
            // Only children the factory accepts become nodes. Recycled rows shift, so a row in
            // child slot 0 that currently shows item 12 gets position 12 from getPositionForView,
            // not 0.
            if(nodeFactory.canMonitor(adapterView.getChildAt(index))) {
                final View view = adapterView.getChildAt(index);

                nodes.add(nodeFactory.createPositionedNode(
                        view,
                        this,
                        adapterView.getPositionForView(view)));
            }
        }


        return nodes;
    }

    @Override
    protected @NonNull JSONArray getSupportedActions(@NonNull View view) {
        final JSONArray result = new JSONArray();

        if (view.isClickable()) {
            // The class-level clickName is used here instead of the base class's string table.
            result.put(clickName);
        }

        return result;
    }
}
