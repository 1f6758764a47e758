/*
 * Coordinates several processes of one app through Android Messengers. Processes register to get
 * replies, and this handler tracks them by pid, relays updates, grants a single lock and spreads
 * change notices. Every update passed to broadcast goes to each registered process and is also
 * kept in pendingData, so a process that registers later receives all of them. Per-key pid sets
 * record which processes reported an event for a key; broadcastChange uses them to decide whom to
 * skip and then clears them. Before broadcasting or granting the lock, processes that are no
 * longer running are pruned.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessSyncHandler extends MessageHandlerBase {
  private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
  static final String tag = ProcessSyncHandler.class.getSimpleName();

  private final CallbackHost dispatcher;
  private final Context context;
  final EventSource store;

  /**
   * For each key, the pids that sent onMessage for it since that key's last broadcastChange;
   * getPidSet creates entries on demand.
   */
  private Map<String, Set<Integer>> keyPids;
  /**
   * Latest update bundle per bucket id plus key; a later broadcast for the same pair replaces the
   * earlier one, and nothing here removes entries.
   */
  private Map<String, Bundle> pendingData;
  /**
   * Reply Messenger per registered pid; an entry is dropped only when pruning finds its pid no
   * longer running.
   */
  private Map<Integer, Messenger> replyTargets;
  /**
   * Pids that have registered; pruning walks this set, so it decides which reply targets are
   * dropped.
   */
  private Set<Integer> seenPids;

  private Messenger messenger;
  private ConfigHolder ipc;

  private final int pid;
  /**
   * Set by pause and never cleared here; a process that registers afterward gets ready and then
   * disable, but no pending updates.
   */
  private boolean paused;
  /**
   * Pid holding the lock, or 0 when the lock is free.
   */
  private int currentPid;

  public ProcessSyncHandler(EventSource store, Context context, CallbackHost dispatcher) {
    pendingData = new HashMap<String, Bundle>();
    replyTargets = new HashMap<Integer, Messenger>();
    keyPids = new HashMap<String, Set<Integer>>();
    seenPids = new HashSet<Integer>();
    paused = false;
    messenger = null;
    currentPid = 0;
    this.store = store;
    this.context = context;
    this.dispatcher = dispatcher;
    pid = android.os.Process.myPid();
  }

  @Override
  public Messenger getMessenger() {
    // Created on first call, bound to the looper of the ConfigHolder instance, and reused after
    // that.
    if (messenger == null) {
      ipc = ConfigHolder.getInstance();
      messenger = new Messenger(new IncomingHandler(this, ipc.getLooper()));
    }
    return messenger;
  }

  private Set<Integer> getPidSet(String key) {
    if (!keyPids.containsKey(key)) {
      keyPids.put(key, new HashSet<Integer>());
    }
    return keyPids.get(key);
  }

  /**
   * Makes at most three send attempts. Only a RemoteException of the retryable class from
   * ReflectionHelper, on API 15 or later, leads to a 30 ms sleep and another try. Any other
   * RemoteException is logged and ends the loop, and a retryable failure on the third attempt ends
   * it without logging.
   */
  private void sendWithRetry(Messenger target, Message message) {
    boolean retry = true;
    for (int ii = 0; retry && ii < 3; ii++) {
      retry = false;
      try {
        target.send(message);
      } catch (RemoteException ex) {
        if (Build.VERSION.SDK_INT >= 15 && ReflectionHelper.retryableExceptionClass
            .isAssignableFrom(ex.getClass())) {
          retry = true;
          try {
            Thread.sleep(30);
          } catch (InterruptedException e) {
          }
        } else {
          ApptimizeLogger.errorTaggedThrowable(tag, STRINGS[7],
              ex);
        }
      }
    }
  }

  /**
   * Stores the sender's pid and reply Messenger, replacing any earlier one for the same pid. It
   * then answers with ready (code 4), followed either by disable (code 5) when paused or by one
   * update (code 2) for each pending bundle.
   */
  public void onRegister(Message message) {
    final int pid = message.getData().getInt(STRINGS[0]);
    seenPids.add(pid);
    replyTargets.put(pid, message.replyTo);

    Message ready = Message.obtain();
    ready.what = 4;
    sendWithRetry(message.replyTo, ready);

    if (paused) {
      Message disable = Message.obtain();
      disable.what = 5;
      sendWithRetry(message.replyTo, disable);
      return;
    }

    for (Map.Entry<String, Bundle> val : pendingData.entrySet()) {
      Message update = Message.obtain();

      update.what = 2;
      update.setData(val.getValue());
      sendWithRetry(message.replyTo, update);
    }
  }

  /**
   * Handles an event report from a process. The sender's pid is always added to the key's pid set,
   * and the timer state is always refreshed. For example, if process 200 is first to report key k
   * with checksum 5 while the local timer gives 7, the set becomes {200}, a warning is logged, a
   * checksum-mismatch task is posted, and the set becomes {200, pid}.
   */
  @Override
  public void onMessage(Message message) {
    final Bundle data = message.getData();
    final String variationString = data.getString(STRINGS[11]);

    String eventName = data.getString(STRINGS[9]);

    long checksum = data.getLong(STRINGS[13]);

    Object[] metadata = (Object[]) data.getSerializable(STRINGS[8]);

    final Timer timer = store.getTimer(variationString);
    final int srcpid = data.getInt(STRINGS[12]);
    getPidSet(variationString).add(srcpid);

    if (srcpid != pid) {
      long dbChecksum = timer.getChecksum(eventName, metadata);
      // Size 1 means the sender is the only reporter so far; adding this process's pid makes the
      // set larger, so no further mismatch for this key is reported until broadcastChange clears
      // it.
      if (getPidSet(variationString).size() == 1 && checksum != dbChecksum) {
        getPidSet(variationString).add(pid);
        ApptimizeLogger.warning(tag,
            String.format(STRINGS[10], eventName,
                variationString,
                Arrays.toString(metadata),
                checksum,
                dbChecksum));
        dispatcher.post(EventType.CHECKSUM_MISMATCH,
            new ChecksumMismatchTask(this, variationString, eventName, metadata, checksum, dbChecksum));
      }
    }
    timer.getState().refresh();
  }

  /**
   * Each live registered process gets its own copy of the message with what set to 2; the original
   * bundle is then kept for processes that register later.
   */
  @Override
  public void broadcast(final Message message) {
    pruneDeadProcesses();

    for (Map.Entry<Integer, Messenger> val : replyTargets.entrySet()) {
      Message newMessage = Message.obtain(message);
      newMessage.what = 2;
      sendWithRetry(val.getValue(), newMessage);
    }

    final Bundle data = message.getData();
    final String key = data.getString(STRINGS[6]);
    final String bucketid = data.getString(STRINGS[5]);
    // Bucket id and key are joined with nothing in between, so "b1" and "k" give "b1k"; a null
    // part appears as the text "null".
    final String uniqueKey = bucketid + "" + key;
    pendingData.put(uniqueKey, data);
  }

  /**
   * Replies with code 3, where arg1 is 1 if the requesting pid in msg.arg1 already holds the lock
   * or takes it because it was free, and 0 otherwise. For example, while pid 300 holds it, a
   * request from 400 gets 0 and a repeat request from 300 gets 1. Pruning runs first, so a dead
   * holder's lock can be taken.
   */
  final void handleLock(Message msg) {
    pruneDeadProcesses();
    Message message = Message.obtain();
    message.what = 3;  // LockResult
    message.arg1 = 0;
    if (currentPid == msg.arg1) {
      //indicate message is the same winning PID
      message.arg1 = 1;
    } else if (currentPid == 0) {
      // Lock not held.
      currentPid = msg.arg1;
      message.arg1 = 1;
    }
    sendWithRetry(msg.replyTo, message);
  }

  /**
   * Reads the key and checksum from the incoming bundle and sends them out again through
   * broadcastChange.
   */
  final void onChange(Message message) {
    final Bundle data = message.getData();
    broadcastChange(data.getString(STRINGS[11]), data.getLong(STRINGS[13]));
  }

  /**
   * Only the current holder can release the lock; an unlock from any other pid is ignored.
   */
  final void handleUnlock(Message msg) {
    if (currentPid == msg.arg1) {
      currentPid = 0;
    }
  }

  /**
   * Sends disable (code 5) to every registered process the first time only; later calls do
   * nothing.
   */
  final void pause() {
    if (!paused) {
      paused = true;
      for (Map.Entry<Integer, Messenger> val : replyTargets.entrySet()) {
        Message message = Message.obtain();
        message.what = 5;
        sendWithRetry(val.getValue(), message);
      }
    }
  }

  /**
   * When the process list is unavailable nothing is pruned, and a lock held by a dead process is
   * kept as well.
   */
  private void pruneDeadProcesses() {
    final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    final List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
    /*
     * getRunningAppProcesses can return null.
     */
    if (procInfo == null) {
      ApptimizeLogger.warning(tag, STRINGS[1]);
      return;
    }
    final Set<Integer> activePids = new HashSet<Integer>();
    for (ActivityManager.RunningAppProcessInfo val : procInfo) {
      activePids.add(val.pid);
    }
    if (!activePids.contains(currentPid)) {
      // The lock holder has died.
      currentPid = 0;
    }
    for (Iterator<Integer> itr = seenPids.iterator(); itr.hasNext(); ) {
      final Integer pid = itr.next();
      if (!activePids.contains(pid)) {
        itr.remove();
        replyTargets.remove(pid);
      }
    }
  }

  /**
   * True only when the given pid is the single reporter recorded for the key.
   */
  private boolean isOnlyPid(int PID, String variationString) {
    return (getPidSet(variationString).size() == 1 && getPidSet(variationString).contains(PID));
  }

  /**
   * Sends code 1, carrying the key and checksum, to each registered process other than this one
   * and other than the key's sole reporter. For example, with reporters {200} and targets 200 and
   * 300, only 300 is notified; with reporters {200, 300}, both are.
   */
  @Override
  public void broadcastChange(String key, long checksum) {
    pruneDeadProcesses();

    Bundle data = new Bundle();
    data.putString(STRINGS[3], key);
    data.putLong(STRINGS[4], checksum);

    for (Map.Entry<Integer, Messenger> val : replyTargets.entrySet()) {
      final Message message = Message.obtain();
      message.what = 1;
      message.setData(data);
      // Don't require ourselves to report the change
      if (val.getKey().equals(pid)) {
        continue;
      } else {
        // Skip a process that is the only one registered for this key.
        if (isOnlyPid(val.getKey(), key)) {
          continue;
        }
        sendWithRetry(val.getValue(), message);
      }
    }
    // Everyone that needed the change has been notified; clear the list.
    getPidSet(key).clear();
  }

  // Decodes an obfuscated string literal.
  private static String decode(String encoded) {
    // Uses the same position-based XOR scheme as the other decoders, with this class's own five
    // masks; running it twice returns the input.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 57;
          break;
        case 1:
          mask = 49;
          break;
        case 2:
          mask = 75;
          break;
        case 3:
          mask = 64;
          break;
        default:
          mask = 69;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }
}
