package com.pelvolix.visioncheck.test;

/**
 * The practice screen after Practice31Activity: the same screen as Practice11Activity, the pattern
 * for the device it is opened with.
 */
public class Practice32Activity extends Practice11Activity {
}
