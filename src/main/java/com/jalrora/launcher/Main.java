package com.jalrora.launcher;

import javax.swing.SwingUtilities;

/** Starts the launcher: opens {@link LauncherFrame} on the event thread. */
final class Main {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new LauncherFrame().setVisible(true));
    }

    private Main() {}
}
