/*
 * Holds the launcher's dark theme as shared Color constants, and picks a UI font by checking a
 * preference list against the font families installed on this machine.
 */
package com.jalrora.launcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

/**
 * Centralized color and font tokens for the launcher's dark theme.
 */
final class Palette {

    // -- backgrounds --
    static final Color BASE = new Color(18, 13, 10);
    static final Color CHROME = new Color(26, 20, 16);
    static final Color PANEL = new Color(34, 27, 21);
    static final Color SURFACE = new Color(39, 32, 27);
    static final Color HOVER = new Color(56, 48, 40);
    static final Color BORDER = new Color(8, 6, 4);
    static final Color DIVIDER = new Color(60, 48, 34);

    // -- text --
    static final Color TEXT = new Color(240, 230, 210);
    static final Color TEXT_MUTED = new Color(168, 153, 132);

    // -- ornate accents --
    static final Color ACCENT = new Color(166, 36, 28);       // bright crimson — primary action fill
    static final Color ACCENT_DIM = new Color(122, 22, 15);   // primary action hover/pressed
    static final Color GOLD = new Color(201, 160, 61);        // selection, focus, ember glow, emphasis text
    static final Color GOLD_BRIGHT = new Color(232, 206, 140);
    static final Color STEEL = new Color(184, 176, 166);

    // -- status --
    static final Color DANGER = new Color(221, 92, 58);

    // -- typography --
    private static final List<String> PREFERRED = Arrays.asList(
            "Inter", "Segoe UI Variable Text", "Segoe UI", "SF Pro Text", "Roboto", "Dialog");

    /**
     * Returns the first PREFERRED family that is installed, or the logical sans-serif font if none
     * are. The installed families are looked up again on every call.
     */
    static Font ui(int style, float size) {
        var available = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        for (String name : PREFERRED) {
            if (available.contains(name)) {
                // The Font constructor takes only a whole-number size, so deriveFont restores the
                // fraction. For example, 13.5f builds a 13-point font and then derives a
                // 13.5-point one.
                return new Font(name, style, (int) size).deriveFont(size);
            }
        }
        // Uses the same truncate-then-derive sizing as the preferred-family branch.
        return new Font(Font.SANS_SERIF, style, (int) size).deriveFont(size);
    }

    private Palette() {}
}
