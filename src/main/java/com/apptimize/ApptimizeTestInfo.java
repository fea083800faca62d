/*
 * Reports a test's name, the name of the variant the user is enrolled in and whether the user has
 * participated, all fixed when the object is built.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows about one experiment the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final String enrolledVariantName;
    private final boolean participated;

    ApptimizeTestInfo(String testName, Long enrolledVariantId, String enrolledVariantName, Long testId,
                      Date lastParticipatedDate, Date firstEnrollmentDate, boolean participated) {
        this.testName = testName;
        this.enrolledVariantName = enrolledVariantName;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /**
     * Returns the participated flag given to the constructor; it cannot change afterwards because
     * the field is final.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
