package com.apptimize;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * A ViewMonitor object with a fixed position, rather than an index
 */
public class PositionedViewMonitor extends ViewMonitor {
    /**
     * The position of this particular view; may be null.
     */
    private Integer position;

    private final static String kind;

    // The string is stored XOR-encoded and decoded once at class load.
    static {
        final char[] chars = "".toCharArray();
        final int[] key = {50, 17, 19, 3, 60};

        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }

        kind = new String(chars).intern();
    }

    public PositionedViewMonitor(@NonNull final View view,
                          @NonNull final ViewSource provider,
                          final Integer position,
                          @NonNull final NodeFactory nodeFactory) {
        super(view, provider, null, nodeFactory);

        this.position = position;

        updateState();
    }

    public void setPosition(final Integer position) {
        this.position = position;

        updateState();
    }

    @Override
    protected @NonNull
    EventRecord createDescriptor(@NonNull final View view) {
        return ReflectionRefFactory.getOrCreateIndexed(
                kind,
                view.getClass(), null,
                position);
    }
}
