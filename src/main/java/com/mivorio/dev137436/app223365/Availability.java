/*
 * Declares one yes-or-no availability query that implementing classes answer.
 */
package com.mivorio.dev137436.app223365;

public interface Availability {
    boolean isAvailable();
}
