/*
 * Checks shared helpers directly, without starting the SDK. The tests cover JsonUtil's conversion
 * between maps, lists and JSON, CryptoUtils checksums and argument checks, SerialExecutor
 * ordering, and how NativeLibraryLoader hands hooked calls to a MethodHandler. Only the last test
 * installs the hook engine from HookEngineStandIn, and tearDown uninstalls it after every test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the shared pieces the library rests on: JSON conversion, checksums, serial execution, the hook interceptor. */
@RunWith(RobolectricTestRunner.class)
public class InfraRulesTest {

    @After
    public void tearDown() {
        HookEngineStandIn.uninstall();
    }

    @Test
    public void jsonConvertsDeeplyBothWays() throws Exception {
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("n", null);
        // A null value, plus a nested list holding an int, a string and a String array, covers the
        // mixed cases the conversion must handle.
        inner.put("list", Arrays.<Object>asList(1, "two", new String[] {"x"}));
        Map<String, Object> map = Collections.<String, Object>singletonMap("inner", inner);
        JSONObject json = JsonUtil.toJsonObject(map);
        // A null map value becomes a JSON null, and the Java array becomes a nested JSONArray.
        assertTrue(json.getJSONObject("inner").isNull("n"));
        assertEquals("x", json.getJSONObject("inner").getJSONArray("list").getJSONArray(2).getString(0));

        // The JSON is reparsed from its text, so the map compared below is rebuilt from parsed
        // JSON.
        Map<Object, Object> back = JsonUtil.toMap(new JSONObject(json.toString()));
        Map<?, ?> innerBack = (Map<?, ?>) back.get("inner");
        assertTrue(innerBack.containsKey("n"));
        // The key survives with a plain null value, and the String array comes back as a list.
        assertNull(innerBack.get("n"));
        assertEquals(Arrays.<Object>asList(1, "two", Arrays.<Object>asList("x")), innerBack.get("list"));
        // toList of an array wrapping the object gives a one-element list equal to the map from
        // toMap.
        assertEquals(Arrays.<Object>asList(back), JsonUtil.toList(new JSONArray("[" + json + "]")));
    }

    @Test
    public void checksumsIgnoreOrderButNotContent() {
        LinkedHashSet<Object> ab = new LinkedHashSet<Object>(Arrays.asList("a", "b"));
        LinkedHashSet<Object> ba = new LinkedHashSet<Object>(Arrays.asList("b", "a"));
        // Element order does not change a set's checksum.
        assertEquals(CryptoUtils.checksum(ab), CryptoUtils.checksum(ba));
        // A set of "a" and "b" differs from a set of "ab", so the elements are not simply joined
        // together.
        assertNotEquals(CryptoUtils.checksum(ab), CryptoUtils.checksum(Collections.singleton("ab")));

        Map<String, Object> one = new HashMap<String, Object>();
        one.put("s", ab);
        one.put("k", 1);
        Map<String, Object> two = new HashMap<String, Object>();
        two.put("k", 1);
        two.put("s", ba);
        // Map checksums ignore both the insertion order of keys and the order inside nested sets,
        // but not the values.
        assertEquals(CryptoUtils.mapChecksum(one), CryptoUtils.mapChecksum(two));
        two.put("k", 2);
        assertNotEquals(CryptoUtils.mapChecksum(one), CryptoUtils.mapChecksum(two));

        // Strings, numbers and null are accepted; a plain Object is refused with
        // IllegalArgumentException.
        CryptoUtils.checkArguments(new Object[] {"s", 1, null});
        try {
            CryptoUtils.checkArguments(new Object[] {"s", new Object()});
            fail("a non-serializable argument crossed");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void serialExecutorRunsOneAtATimeInOrderPastFailures() throws Exception {
        // Four threads could run tasks at the same time if SerialExecutor did not serialize them.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            SerialExecutor serial = new SerialExecutor(pool);
            final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
            final AtomicInteger running = new AtomicInteger();
            final AtomicInteger overlaps = new AtomicInteger();
            final CountDownLatch done = new CountDownLatch(1);
            for (int i = 0; i < 40; i++) {
                final int index = i;
                serial.execute(() -> {
                    // Each task adds the number of other tasks running when it starts, so any
                    // overlap makes the total positive.
                    overlaps.addAndGet(running.incrementAndGet() - 1);
                    order.add(index);
                    running.decrementAndGet();
                    // Task 10 fails after recording itself; the tasks after it must still run.
                    if (index == 10) {
                        throw new RuntimeException("task fails");
                    }
                });
            }
            // Queued last, this task counts down only after all 40 tasks have run.
            serial.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(0, overlaps.get());
            assertEquals(40, order.size());
            for (int i = 0; i < 40; i++) {
                assertEquals(i, order.get(i).intValue());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void interceptorHandsCallsToTheirHandler() throws Exception {
        final List<Object[]> calls = new ArrayList<Object[]>();
        MethodHandler handler = new MethodHandler() {
            @Override
            public void invoke(Method method, Object receiver, Object[] args) {
                calls.add(args);
                if ("fail".equals(args[0])) {
                    throw new IllegalStateException("handler fails");
                }
            }
        };
        Method setText = android.widget.TextView.class.getMethod("setText", CharSequence.class);
        // Without an installed engine, register returns false.
        assertFalse(new NativeLibraryLoader().register(setText, handler));

        HookEngineStandIn engine = HookEngineStandIn.install();
        NativeLibraryLoader hooks = new NativeLibraryLoader();
        assertTrue(hooks.register(setText, handler));
        View view = new android.widget.TextView(RuntimeEnvironment.getApplication());
        // While no tracked activity is on screen, fired calls are dropped before they reach the
        // handler.
        NativeLibraryLoader.onUntrackedActivity();
        engine.fire(setText, view, "ignored");
        assertTrue(calls.isEmpty());
        NativeLibraryLoader.onTrackedActivity();
        // The handler's exception does not escape, and fire returns null.
        assertNull(engine.fire(setText, view, "fail"));
        // invoke calls the handler directly and also returns null; calls then holds "fail"
        // followed by "single".
        assertNull(hooks.invoke(setText, view, "single"));
        assertEquals(2, calls.size());
        assertEquals("single", calls.get(1)[0]);
    }
}
