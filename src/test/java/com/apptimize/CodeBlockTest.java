/*
 * Starts the SDK on the app4 fixture and calls runTest on one shared Block. It checks which method
 * runs for the enrolled codeTest, for otherTest and for a forced variant, and which runs reach the
 * run listener.
 */
package com.apptimize;

import com.apptimize.stubs.MetadataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Code-block tests run the chosen variant's method, the baseline otherwise, forced variants, the run listener. */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockTest {
    @Test
    public void runTestRunsTheChosenVariantMethod() throws Exception {
        try (MetadataServer server = MetadataFixtures.start("app4")) {
            List<String> runs = Collections.synchronizedList(new ArrayList<String>());
            Apptimize.setOnExperimentRunListener((test, variant, first) -> runs.add(test + "/" + variant + "/" + first));

            CodeBlockRulesTest.Block block = new CodeBlockRulesTest.Block();
            Apptimize.runTest("codeTest", block);
            Apptimize.runTest("codeTest", block);
            // otherTest runs baseline until it is forced below.
            Apptimize.runTest("otherTest", block);
            Apptimize.forceVariant("otherTest", "failing");
            // With otherTest forced, codeTest runs baseline instead of variation1.
            Apptimize.runTest("codeTest", block);
            try {
                // Unlike invokeTest, runTest rethrows the failure of the forced failing method,
                // which is recorded here as "thrown".
                Apptimize.runTest("otherTest", block);
            } catch (IllegalStateException e) {
                block.ran.add("thrown");
            }
            Apptimize.clearForcedVariants();
            assertEquals(Arrays.asList("variation1", "variation1", "baseline", "baseline", "failing", "thrown"), block.ran);

            assertTrue(MetadataFixtures.await(() -> runs.size() >= 2));
            // Only the two codeTest runs reach the listener, the first flagged true and the second
            // false.
            assertEquals(Arrays.asList("codeTest/variation1/true", "codeTest/variation1/false"), runs);
            assertTrue(Apptimize.getTestInfo().get("codeTest").userHasParticipated());
        }
    }
}
