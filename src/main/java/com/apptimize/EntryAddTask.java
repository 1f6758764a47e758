/*
 * Adds one record to an EntryStore as a Runnable. If the store's context is ready, the request is
 * handled right away. Otherwise, and also when it is ready and ApptimizeSettings.enabled is set,
 * the record and flusher are passed to the store's pendingCheck under a fixed key.
 */
package com.apptimize;

class EntryAddTask implements Runnable {
    final EntryStore entryStore;
    final RecordBuilder entryToAdd;
    final EntryStoreFlusher entryStoreFlushing;
    private static final String key = decode("");

    EntryAddTask(EntryStore entryStore, RecordBuilder entryToAdd, EntryStoreFlusher entryStoreFlushing) {
        this.entryStore = entryStore;
        this.entryToAdd = entryToAdd;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // Three outcomes: ready and not enabled means handled only; ready and enabled means
        // handled and then dispatched to pendingCheck; not ready means only dispatched.
        if (entryStore.context.getState().isReady()) {
            entryStore.handleRequest(entryToAdd, entryStoreFlushing);
            if (!ApptimizeSettings.enabled) {
                return;
            }
        }
        entryStore.pendingCheck.dispatch(key, entryToAdd, entryStoreFlushing);
    }

    // Reverses the XOR encoding of string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
