/*
 * An immutable value handed to the app about one enrolled test. It holds the name, an optional id,
 * the enrolled variant's name and id, the last run and first participation times, and whether the
 * user took part. Only code in this package can construct it, and the app reads it through
 * getters.
 */
package com.apptimize;

import java.util.Date;

/** What the SDK knows about one test the user is enrolled in. */
public class ApptimizeTestInfo {
    private final String testName;
    /**
     * This is a boxed Long so a missing id can be null, unlike the variant id, which is a
     * primitive long.
     */
    private final Long testId;
    private final String enrolledVariantName;
    private final long enrolledVariantId;
    /**
     * The Date objects are stored and returned as given, without a copy, so changing one changes
     * what this object reports.
     */
    private final Date lastRunTime;
    private final Date firstParticipation;
    private final boolean participated;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, long enrolledVariantId,
            Date lastRunTime, Date firstParticipation, boolean participated) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.lastRunTime = lastRunTime;
        this.firstParticipation = firstParticipation;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    /** @return the test's id, or null when the metadata names none */
    public Long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    public Date getFirstParticipation() {
        return firstParticipation;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
