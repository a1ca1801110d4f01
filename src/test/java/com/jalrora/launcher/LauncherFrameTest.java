/*
 * Builds LauncherFrame on the event thread and inspects its component tree to check the restored
 * choices and the server status line. Setup opens a ServerSocket on a free port and writes only
 * server.port to launcher.properties. The status reads "Server online" only while that socket is
 * open. The status test closes the socket partway through, and it stays closed for the rest of the
 * class. Every helper disposes the frame it inspected, which the event-thread test relies on to
 * see no windows left behind.
 */
package com.jalrora.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 5: the window restores its choices and reports the configured server's status. */
class LauncherFrameTest {

    private static ServerSocket server;

    @BeforeAll
    static void pointAtLocalServer() throws Exception {
        // Port 0 picks a free port. Nothing ever accepts on this socket; a connect still succeeds
        // because the operating system queues it.
        server = new ServerSocket(0);
        Files.writeString(Path.of("launcher.properties"), "server.port=" + server.getLocalPort() + "\n");
    }

    @AfterAll
    static void removeSettings() throws Exception {
        Files.deleteIfExists(Path.of("launcher.properties"));
    }

    @Test
    void restoresChoicesFromPreferences() throws Exception {
        var prefs = Preferences.userRoot().node("com/jalrora/launcher");
        // With no stored values, the test expects the defaults "2 GB" and "HD (OpenGL)".
        prefs.clear();
        assertEquals(List.of("2 GB", "HD (OpenGL)"), choices(open()));

        // Stored values 3 and 1 are expected to select "4 GB" and "Safe mode (software)". So these
        // keys hold positions in the two lists.
        prefs.putInt("memory", 3);
        prefs.putInt("mode", 1);
        assertEquals(List.of("4 GB", "Safe mode (software)"), choices(open()));
    }

    @Test
    void statusShowsWhetherTheServerAcceptsConnections() throws Exception {
        assertEquals("Server online", status(open()));
        // A frame opened after the close must report the port as unreachable.
        server.close();
        assertEquals("Server offline", status(open()));
    }

    @Test
    void eventThreadEndsOnceTheWindowIsDisposed() throws Exception {
        var frame = open();
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        Thread.sleep(200); // let the animation run
        SwingUtilities.invokeAndWait(frame::dispose);
        long deadline = System.currentTimeMillis() + 10_000;
        // Fails if any AWT-EventQueue thread is still alive after 10 s. Anything the frame leaves
        // running after dispose would keep that thread going.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AWT-EventQueue"))) {
            assertTrue(System.currentTimeMillis() < deadline, "the event thread is still running");
            Thread.sleep(100);
        }
    }

    private static LauncherFrame open() throws Exception {
        var frame = new AtomicReference<LauncherFrame>();
        // The frame is built on the event thread. The AtomicReference carries it back to the test
        // thread.
        SwingUtilities.invokeAndWait(() -> frame.set(new LauncherFrame()));
        return frame.get();
    }

    private static List<Object> choices(LauncherFrame frame) throws Exception {
        var selected = new ArrayList<Object>();
        SwingUtilities.invokeAndWait(() -> {
            // The boxes come back in depth-first component order, so the memory box is expected
            // before the mode box.
            for (var box : find(frame, JComboBox.class)) selected.add(box.getSelectedItem());
            frame.dispose();
        });
        return selected;
    }

    /** Waits for the background check to replace "Ready" in the status line. */
    private static String status(LauncherFrame frame) throws Exception {
        var text = new AtomicReference<String>();
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms for up to 10 s. Any text not starting with "Server", such as "Ready",
        // counts as no answer yet. After a timeout the result is null and the equality check
        // fails.
        do {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> text.set(find(frame, JLabel.class).stream()
                    .map(JLabel::getText).filter(t -> t.startsWith("Server")).findFirst().orElse(null)));
        } while (text.get() == null && System.currentTimeMillis() < deadline);
        SwingUtilities.invokeAndWait(frame::dispose);
        return text.get();
    }

    /**
     * Searches depth-first. A match that is itself a Container is both added and searched, so its
     * children are also checked.
     */
    private static <T> List<T> find(Container parent, Class<T> type) {
        var found = new ArrayList<T>();
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container container) found.addAll(find(container, type));
        }
        return found;
    }
}
