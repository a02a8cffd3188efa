package com.zalrorio.documentscanner.activities;

/**
 * Keys shared by the activities.
 */
public final class Constants {
    /**
     * Default shared preferences key of the lifetime purchase flag. Only a purchase confirmed by
     * the billing service sets it.
     */
    public static final String PURCHASED = "PURCHASED";

    private Constants() {
    }
}
