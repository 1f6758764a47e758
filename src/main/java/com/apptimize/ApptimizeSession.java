/*
 * Keeps one client session with a remote service. It turns incoming JSON commands into calls on a
 * transport, an experiment controller, a scheduler and the registered command handlers, and it
 * sends events, enrolments, tracker updates, attribute keys and variable lists back out. The
 * constructor links the session into the transport and registers a StateListener with the
 * controller, so device-state events push variables and keys. refresh() starts a sync whose
 * SyncCallback feeds setReady(), and the ready, disabled and stopped flags together decide whether
 * the transport is paused or resumed. Queued outgoing messages are released once a command sets
 * the paused flag.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeSession implements RunObserver {

    /* package */ static final String LOG_TAG = ApptimizeSession.class.getSimpleName();

    final String sessionId;
    final String appKey;
    final String deviceId;
    /* package */ final Transport transport;
    final private ExperimentController connection;
    /* package */ Config config;
    private final Scheduler scheduler;
    /* package */ JsonResponseListener commandHandler;
    /**
     * Holds messages from enqueue() until resendQueued() drains them; it is built with the
     * argument 10.
     */
    private final JsonQueue<JSONObject> messageQueue = new JsonQueue<JSONObject>(10);
    /**
     * When true, enqueue() sends at once instead of queueing. In this class it is only ever set to
     * true, by one branch of handleCommand().
     */
    private boolean paused = false;
    /**
     * Starts true, so resume() does nothing until a sync reports not ready through
     * setReady(false).
     */
    private boolean ready = true;
    private boolean disabled;
    /**
     * Set only by stop() and never cleared here, so once it is set, resume() and refresh() can no
     * longer turn the transport back on.
     */
    private boolean stopped = false;
    /**
     * Static and public, so it affects every session. When set, a matched command branch does not
     * return, and several loops stop after their first element.
     */
    public static boolean debugMode = false;

    // Strings are kept XOR-encoded and decoded once when the class loads.
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Runs once when the class loads, so every later STRINGS lookup reads an already decoded,
        // interned value.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with a key picked by its position, so the keys repeat every five
     * characters.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Picks the key by index % 5; for example index 7 gives 7 % 5 = 2 and uses the third
            // key, the same one as index 2.
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }


    /**
     * The transport and connection are used at once, so neither may be null.
     */
    public ApptimizeSession(String sessionId,
                            String appKey,
                            String deviceId,
                            Transport transport,
                            ExperimentController connection,
                            Scheduler scheduler,
                            Config config,
                            boolean disabled) {
        this.sessionId = sessionId;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.transport = transport;
        this.connection = connection;
        this.scheduler = scheduler;
        this.config = config;
        this.disabled = disabled;
        // Gives the transport a reference back to this session.
        this.transport.setSession(this);
        // From here on, device-state events from the controller reach StateListener, which sends
        // variables and keys unless the session is stopped.
        this.connection.registerCallback(new StateListener());
    }

    /**
     * Asks the transport to sync. The answer comes back through a new SyncCallback, which calls
     * setReady().
     */
    public synchronized void refresh() {
        // This local shadows the field. It is true only when the session is neither stopped nor
        // disabled and the field ready is false. For example, a stopped session always passes
        // false.
        boolean ready = false;
        if (!stopped && !disabled) {
            if (!this.ready) {
                ready = true;
            }
        }
        transport.sync(new SyncCallback(), ready);
    }

    synchronized private void setPaused(boolean state) {
        paused = state;
    }

    synchronized private boolean isPaused() {
        return paused;
    }

    /**
     * Wires a ConfigListener to the publisher, so each published Config replaces both the
     * transport's config and the field config.
     */
    public void subscribe(Publisher publisher) {
        publisher.subscribe(new ConfigListener());
    }

    /**
     * Replaces the whole handler chain, including any pairs built by addListener().
     */
    public void setCommandHandler(JsonResponseListener handler) {
        commandHandler = handler;
    }

    /**
     * Adds a handler of the commands: they go to every handler, in the order added.
     */
    public synchronized void addListener(JsonResponseListener handler) {
        // Chains by nesting. Adding a, b and c gives HandlerPair(HandlerPair(a, b), c), so a is
        // called first and c last.
        commandHandler = commandHandler == null ? handler : new HandlerPair(commandHandler, handler);
    }

    /** Two command handlers, both told each command. */
    private static final class HandlerPair implements JsonResponseListener {
        private final JsonResponseListener first;
        private final JsonResponseListener second;

        HandlerPair(JsonResponseListener first, JsonResponseListener second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void handleCommand(JSONObject message) {
            // The first handler finishes before the second starts, and an exception in the first
            // stops the second from running.
            first.handleCommand(message);
            second.handleCommand(message);
        }

        @Override
        public void onStart(JSONObject message) {
            first.onStart(message);
            second.onStart(message);
        }

        @Override
        public void onStop(JSONObject message) {
            first.onStop(message);
            second.onStop(message);
        }

        @Override
        public void onSelect(JSONObject message) {
            first.onSelect(message);
            second.onSelect(message);
        }

        @Override
        public void onDeselect(JSONObject message) {
            first.onDeselect(message);
            second.onDeselect(message);
        }

        @Override
        public void onUpdate(JSONObject message) {
            first.onUpdate(message);
            second.onUpdate(message);
        }

        @Override
        public void onRefresh() {
            first.onRefresh();
            second.onRefresh();
        }
    }

    /**
     * Called from SyncCallback. When ready is true the transport is paused. When it is false,
     * resume() restarts the transport only if the session is neither stopped nor disabled.
     */
    synchronized void setReady(boolean ready) {
        this.ready = ready;
        if (ready) {
            suspend();
            if (!debugMode) {
                return;
            }
        }
        resume();
    }

    /**
     * Repeating the current value returns early, so the transport is not paused or resumed again.
     */
    synchronized public void setDisabled(boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            suspend();
            if (!debugMode) {
                return;
            }
        }
        resume();
    }

    public synchronized void stop() {
        this.stopped = true;
        suspend();
    }

    /**
     * Not synchronized itself, but each caller in this class either holds the session lock or is
     * reached from a method that holds it.
     */
    private void suspend() {
        transport.pause();
    }

    /**
     * All three flags must be false before the transport resumes.
     */
    synchronized private void resume() {
        if (stopped || disabled || ready) {
            return;
        }
        transport.resume();
    }

    /**
     * Dispatches on the command's type string. Each branch does its work and returns, and a type
     * that matches no branch is logged and resets the transport. The config argument is used only
     * when an experiment is parsed.
     */
    public void handleCommand(JSONObject action, Config config) {
        String type = action.optString(STRINGS[31]);

        if (type == null) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[28]);
            transport.reset();
            if (!debugMode) {
                return;
            }
        }

        // Refreshes through the controller and then tells the handlers; with no handler set, only
        // the controller refresh happens.
        if (type.equals(STRINGS[32])) {
            requestRefresh();
            if (commandHandler == null) {
                return;
            }
            commandHandler.onRefresh();
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[25])) {
            logRemoteMessage(action);
            if (!debugMode) {
                return;
            }
        }
        // The method it calls always throws, so this command ends with an exception to the caller.
        if (type.equals(STRINGS[40])) {
            rejectCommand(action);
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[37])) {
            requestRefresh();
            if (!debugMode) {
                return;
            }
        }
        // Returns without any action and without resetting the transport.
        if (type.equals(STRINGS[27])) {
            return;
        }
        // Triggers the scheduler and does nothing else with the command.
        if (type.equals(STRINGS[52])) {
            scheduler.trigger();
            if (!debugMode) {
                return;
            }
        }
        // Each handler-bound branch logs an error and returns when there is no command handler.
        if (type.equals(STRINGS[44])) {
            if (commandHandler == null) {
                ApptimizeLogger.error(LOG_TAG, STRINGS[39]);
                if (!debugMode) {
                    return;
                }
            }
            commandHandler.handleCommand(action);
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[19])) {
            if (commandHandler == null) {
                ApptimizeLogger.error(LOG_TAG, STRINGS[45]);
                if (!debugMode) {
                    return;
                }
            }
            commandHandler.onStart(action);
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[50])) {
            if (commandHandler == null) {
                ApptimizeLogger.error(LOG_TAG, STRINGS[33]);
                if (!debugMode) {
                    return;
                }
            }
            commandHandler.onStop(action);
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[46])) {
            if (commandHandler == null) {
                ApptimizeLogger.error(LOG_TAG, STRINGS[36]);
                if (!debugMode) {
                    return;
                }
            }
            commandHandler.onSelect(action);
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[43])) {
            if (commandHandler == null) {
                ApptimizeLogger.error(LOG_TAG, STRINGS[24]);
                if (!debugMode) {
                    return;
                }
            }
            // A deselect is followed by a refresh notification to the same handlers.
            commandHandler.onDeselect(action);
            commandHandler.onRefresh();
            if (!debugMode) {
                return;
            }
        }
        // Sets the paused flag first, so messages enqueued while the queue is drained are sent
        // directly rather than stranded. Then it flushes the dispatcher and resends what was
        // queued.
        if (type.equals(STRINGS[26])) {
            setPaused(true);
            Dispatcher.flush();
            resendQueued();
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[30])) {
            if (commandHandler == null) {
                ApptimizeLogger.error(LOG_TAG, STRINGS[47]);
                if (!debugMode) {
                    return;
                }
            }
            commandHandler.onUpdate(action);
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[34])) {
            try {
                // Parses the experiment from a nested object. An ApptimizeException or
                // JSONException from parsing or tracking is logged, and no updates are sent.
                final Experiment experiment = Experiment.fromJson(action.getJSONObject(STRINGS[38]), config);
                connection.trackEventObject(experiment);
                // Builds the request context from the controller's current identifiers and
                // DeviceMetadata.current, with -1 as the last argument.
                sendUpdates(experiment.getTrackers(), new RequestContext(connection.getUserId(),
                        connection.getAnonymousUserId(),
                        connection.getApplicationId(),
                        connection.getSessionId(),
                        connection.getSessionStart(),
                        connection.getInstallId(),
                        DeviceMetadata.current, -1));
                return;
            } catch (ApptimizeException e) {
                ApptimizeLogger.errorThrowable(LOG_TAG, STRINGS[20], e);
                return;
            } catch (JSONException e) {
                ApptimizeLogger.errorThrowable(LOG_TAG, STRINGS[48], e);
                if (!debugMode) {
                    return;
                }
            }
        }
        if (type.equals(STRINGS[51])) {
            sendKeys();
            if (!debugMode) {
                return;
            }
        }
        if (type.equals(STRINGS[22])) {
            // Only the integer code 8 stops the session. Every other value in this branch is just
            // logged before the transport is reset.
            if (action.optInt(STRINGS[35]) == 8) {
                stop();
                String detail = "";
                // The transport id is added to the error text only when it differs from the stored
                // constant.
                if (!STRINGS[23].equals(transport.getId())) {
                    detail = STRINGS[42] + transport.getId();
                }
                ApptimizeLogger.error(LOG_TAG, STRINGS[29] + detail + STRINGS[21]);
                if (!debugMode) {
                    return;
                }
            }
            ApptimizeLogger.debug(LOG_TAG, STRINGS[49] + action);
            transport.reset();
            if (!debugMode) {
                return;
            }
        }
        // Reached by command types that match no branch.
        ApptimizeLogger.debug(LOG_TAG, STRINGS[41] + action);
        transport.reset();
    }

    public boolean isActive() {
        return transport.isConnected();
    }

    /**
     * Wraps the payload under a fixed type entry and sends it at once, bypassing the queue. A JSON
     * error is logged and the message is dropped.
     */
    public void send(JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put(STRINGS[6], STRINGS[5]);
            message.put(STRINGS[4], data);
            transport.send(message);

        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(LOG_TAG, STRINGS[7], e);
        }
    }

    /*Sends immediately once the queued messages have been flushed, else it queues.*/
    public void enqueue(JSONObject data) {
        // Before the paused flag is set, every message waits in the queue.
        if (isPaused()) {
            send(data);
            if (!debugMode) {
                return;
            }
        }
        messageQueue.add(data);
    }

    /**
     * Drains the queue, then sends each message through send(), so each is wrapped the same way as
     * a direct send.
     */
    private void resendQueued() {
        for (JSONObject m : messageQueue.drain()) {
            send(m);
            if (debugMode) {
                break;
            }
        }
    }


    /**
     * A command without the expected string field is logged as an error instead of throwing.
     */
    public void logRemoteMessage(JSONObject action) {
        try {
            String msg = action.getString(STRINGS[55]);
            ApptimizeLogger.info(LOG_TAG, STRINGS[54] + msg);
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(LOG_TAG, STRINGS[53], e);
        }

    }

    private void rejectCommand(JSONObject action) {
        throw new UnsupportedOperationException(STRINGS[18]);
    }

    private void requestRefresh() {
        connection.refresh();
    }

    /**
     * Sends through send(), so events go out immediately even before the queue is released.
     */
    @Override
    public void sendEvent(String eventName, EventType type, Map<String, Object> metadata) {
        try {
            JSONObject data = new JSONObject();
            data.put(STRINGS[12], STRINGS[13]);
            data.put(STRINGS[14], eventName);
            data.put(STRINGS[17], type.getKey());
            // The metadata map becomes a nested JSON object.
            data.put(STRINGS[16], new JSONObject(metadata));
            send(data);
        } catch (JSONException e) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[15]);
        }
    }

    public void sendMessage(String message) {
        try {
            JSONObject json = new JSONObject();
            json.put(STRINGS[9], STRINGS[8]);
            json.put(STRINGS[10], message);
            // Goes through enqueue(), so it is held until the paused flag is set.
            enqueue(json);

        } catch (JSONException e) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[11]);
        }
    }

    @Override
    public void sendEnrolledExperiment(long experimentId) {
        try {
            JSONObject data = new JSONObject();
            data.put(STRINGS[63], STRINGS[62]);
            data.put(STRINGS[61], experimentId);
            enqueue(data);
        } catch (JSONException e) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[60]);
        }
    }

    /**
     * Sends an entry for each tracker that has a timestamp, stamped with the given context.
     *
     * @param timestampedList trackers to send
     */
    public void sendUpdates(List<Timestamped> timestampedList, RequestContext context) {
        try {
            JSONObject data = new JSONObject();
            data.put(STRINGS[58], STRINGS[57]);
            JSONArray updatesJson = new JSONArray();
            // Trackers with a null timestamp are skipped, so an empty list or an all-null list
            // still sends an empty array.
            for (Timestamped tracker : timestampedList) {
                final Long timestamp = tracker.getTimestamp();
                if (timestamp != null || debugMode) {
                    final EventEntry jsonObject = new EventEntry(timestamp, tracker, context);
                    updatesJson.put(jsonObject);
                    if (debugMode) {
                        break;
                    }
                }
            }
            data.put(STRINGS[59], updatesJson);
            send(data);
        } catch (JSONException e) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[56]);
        }
    }


    private class EventEntry extends JSONObject {
        private EventEntry(Long timestamp, Timestamped tracker, RequestContext context) throws JSONException {
            super();
            // A null context is rebuilt from the tracker itself; the context passed from
            // handleCommand() is used as it is.
            if (context == null) {
                context = tracker.getContext();
                context = context.forTracker(tracker);
            }
            // Each entry is stamped with the tracker's own timestamp, even when one context is
            // shared by several trackers.
            context = context.atTime(timestamp);
            put("state-teller", context.getStateId());
            put("device-time-stamp", timestamp);
            put("eligible-sample", context.getEligibleSample());
            put("device-event-count", context.getEventCount());
            put("sample-index", context.getSampleIndex());
            // The long durations are cast to int, so values above Integer.MAX_VALUE wrap around.
            put("time-in-app", (int) tracker.getTimeInApp());
            put("session-time-ms", (int) tracker.getSessionTime());
            put("previous-time-in-app", (int) tracker.getPreviousTimeInApp());
            put("previous-session-time-ms", (int) tracker.getPreviousSessionTime());

            if (tracker instanceof EventTracker) {
                put("tracker-type", "event");
                put("tracker-name", ((EventTracker) tracker).getName());
            }
            // This check is not exclusive. A tracker that is both kinds gets the participant type
            // and name, because these later puts overwrite the earlier ones.
            if (tracker instanceof ParticipantTracker) {

                ParticipantTracker pTracker = (ParticipantTracker) tracker;
                put("tracker-type", "participant");
                put("tracker-name", pTracker.getName());

                // callCount is recorded before call() runs, and the result of call() becomes the
                // participant count.
                put("call-count", pTracker.callCount);
                put("participant-count", pTracker.call());

                JSONObject variants = new JSONObject();
                // Copies the variant counts key by key into a nested object.
                Iterator<Map.Entry<String, Long>> iter = pTracker.variantCounts.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, Long> pair = iter.next();
                    variants.put(pair.getKey(), pair.getValue());
                }


                put("variants", variants);
            }
        }
    }

    class ConfigListener extends EventListener<Config> {
        ConfigListener() {
        }

        @Override
        public void onEvent(Config arg) {
            // Updates the transport before the session's own field, so the two briefly differ.
            transport.setConfig(arg);
            config = arg;
        }
    }

    class StateListener extends EventListener<DeviceMetadata> {

        @Override
        public void onEvent(DeviceMetadata state) {
            // A stopped session ignores device-state changes. Otherwise it sends variables before
            // keys.
            if (!stopped) {
                sendVariables();
                sendKeys();
            }
        }
    }

    /**
     * A new instance is passed on each refresh(); its only effect is to forward the sync's ready
     * state to setReady().
     */
    public class SyncCallback extends EventListener<ClientMessage.Sync> {

        @Override
        public void onEvent(ClientMessage.Sync state) {
            setReady(state.isReady());
        }
    }

    /**
     * Sends the names of the attributes selected by the filter, without their values. It goes
     * straight to the transport, without send()'s wrapping and without the queue.
     */
    private void sendKeys() {
        try {
            JSONObject data = new JSONObject();
            data.put(STRINGS[64], STRINGS[67]);
            JSONArray keysJson = new JSONArray();
            for (String key : connection.getAttributesByType(AttributeSource.createFilter()).keySet()) {
                keysJson.put(key);
                if (debugMode) {
                    break;
                }
            }

            data.put(STRINGS[65], keysJson);
            transport.send(data);
        } catch (JSONException e) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[66]);
        }
    }

    /**
     * Walks every list in the variable registry and sends each variable's normalized name, type
     * and JSON value in one message, directly to the transport.
     */
    public void sendVariables() {
        try {
            JSONObject data = new JSONObject();
            data.put(STRINGS[0], STRINGS[1]);
            JSONArray variablesJson = new JSONArray();
            for (List<? extends ApptimizeVar> variableList : VariableRegistry.getRegistry().values()) {
                for (ApptimizeVar var : variableList) {
                    String typeString = VariableUtil.getType(var);
                    Object jsonValue = VariableUtil.getJsonValue(var);
                    final VariableJson jsonObject = new VariableJson(var, typeString, jsonValue);
                    variablesJson.put(jsonObject);
                    if (debugMode) {
                        break;
                    }
                }
                if (debugMode) {
                    break;
                }
            }
            data.put(STRINGS[2], variablesJson);
            transport.send(data);
        } catch (JSONException e) {
            ApptimizeLogger.warning(LOG_TAG, STRINGS[3]);
        }
    }

    /**
     * One registry variable as a JSON object, with its name normalized by VariableNameParser.
     */
    private class VariableJson extends JSONObject {
        public VariableJson(ApptimizeVar v, String typeString, Object jsonValue) throws JSONException {
            super();
            put("name", VariableNameParser.normalize(v.getName()));
            put("type", typeString);
            put("value", jsonValue);
        }
    }
}
