/*
 * Calls ApptimizeConfig.invokeTest directly on a Block, whose methods append their names to ran.
 * It checks which method runs for each spec, and that a RuntimeException thrown by that method is
 * returned rather than thrown. A second test shows that without setup, the facade's runTest
 * ignores a forced variant.
 */
package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** How a code-block test's variant method is run: found by name, baseline otherwise, failures handed back. */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockRulesTest {
    /**
     * A single shared instance, so assertSame can tell the returned exception apart from any
     * other.
     */
    static final IllegalStateException FAILURE = new IllegalStateException();

    /** Records which of its methods ran. */
    public static final class Block extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();
        boolean baselineFails;

        @Override
        public void baseline() {
            ran.add("baseline");
            if (baselineFails) {
                throw FAILURE;
            }
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void failing() {
            ran.add("failing");
            throw FAILURE;
        }

        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    /**
     * A null method name gives a null spec, the case of a test with no chosen variant.
     */
    private static RuntimeException run(Block block, String method) {
        TestMethodSpec spec = method == null ? null : new TestMethodSpec("key", method, false, null, null);
        return ApptimizeConfig.invokeTest(block, spec, "someTest", null);
    }

    @Test
    public void variantMethodRunsElseBaselineAndFailuresAreReturned() {
        Block block = new Block();
        assertNull(run(block, "variation1"));
        assertNull(run(block, "missing"));
        assertNull(run(block, "checked"));
        assertNull(run(block, null));
        assertSame(FAILURE, run(block, "failing"));
        block.baselineFails = true;
        assertSame(FAILURE, run(block, null));
        // The method checked declares that it throws Exception and is not run: that call falls
        // back to baseline just as missing does, giving the third entry here.
        assertEquals(Arrays.asList("variation1", "baseline", "baseline", "baseline", "failing", "baseline"), block.ran);
    }

    @Test
    public void withoutSetupRunTestRunsTheBaselineEvenWhenForced() {
        Block block = new Block();
        Apptimize.forceVariant("someTest", "variation1");
        Apptimize.runTest("someTest", block);
        Apptimize.clearForcedVariants();
        assertEquals(Arrays.asList("baseline"), block.ran);
    }
}
