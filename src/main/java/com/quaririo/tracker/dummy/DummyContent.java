package com.quaririo.tracker.dummy;

/**
 * Content of the tracking list's interaction callback; the list hands on no item yet.
 */
public class DummyContent {

    public static class DummyItem {
    }
}
