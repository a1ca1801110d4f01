package com.jalrora.launcher;

/**
 * A status line plus an optional completion fraction (negative when
 * indeterminate), reported from the background update/cache thread and
 * rendered by the UI.
 */
record Progress(String message, double fraction) {
    static Progress of(String message) { return new Progress(message, -1); }
    static Progress of(String message, double fraction) { return new Progress(message, fraction); }
    boolean isDeterminate() { return fraction >= 0; }
}
