/*
 * Builds the launcher window: an undecorated frame with a draggable title bar, an animated hero
 * scene and a footer holding a status line, a loading bar, two option combos and a play button.
 * The constructor restores both combo selections from user preferences, then starts a background
 * reachability check whose result replaces the status text. Pressing play saves the selections,
 * disables the button, starts the bar in its sweeping mode and runs GameLauncher.launch on a
 * SwingWorker. Progress callbacks are reposted to the event thread to update the status text and
 * bar fraction. A null launch result disposes the window; any other text, or an exception message,
 * is shown in the status line and the button is enabled again.
 */
package com.jalrora.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * The Elise launcher window: undecorated and draggable, with memory and renderer options and a
 * loading bar that follows the progress reported while the game starts.
 */
final class LauncherFrame extends JFrame {

    /**
     * Stores the two combo indices between runs; they are read in the constructor and written at
     * the start of launch.
     */
    private final Preferences prefs = Preferences.userRoot().node("com/jalrora/launcher");
    private final StatusBar status = new StatusBar();
    private final LoadingBar loading = new LoadingBar();
    private final PlayButton play = new PlayButton();
    /**
     * Item order matters: launch maps the selected index through the parallel array {512, 1024,
     * 2048, 4096}, so adding or reordering entries here must be mirrored there.
     */
    private final JComboBox<String> memory = comboBox(new String[] {"512 MB", "1 GB", "2 GB", "4 GB"});
    /**
     * launch treats only index 1 as safe mode; every other index selects the first option.
     */
    private final JComboBox<String> mode = comboBox(new String[] {"HD (OpenGL)", "Safe mode (software)"});

    LauncherFrame() {
        setTitle("Elise");
        // With no native decorations, TitleBar supplies dragging, minimise and close.
        setUndecorated(true);
        setSize(820, 500);
        setLocationRelativeTo(null);
        setBackground(Palette.BASE);
        // LOGO is null when the resource is missing or unreadable; then no icon images are set and
        // the platform default icon stays.
        if (HeroPanel.LOGO != null) {
            // Several square sizes are supplied so the window system can choose the closest one
            // for each place it shows an icon.
            setIconImages(List.of(scale(HeroPanel.LOGO, 16), scale(HeroPanel.LOGO, 32), scale(HeroPanel.LOGO, 48), scale(HeroPanel.LOGO, 128)));
        }

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Palette.BASE);
        root.setBorder(BorderFactory.createLineBorder(Palette.BORDER, 1));

        root.add(new TitleBar(this), BorderLayout.NORTH);
        root.add(new HeroPanel(), BorderLayout.CENTER);
        root.add(buildFooter(), BorderLayout.SOUTH);
        setContentPane(root);

        // The default 2 selects "2 GB" on a first run; a stored index must stay within the item
        // list, since setSelectedIndex rejects out-of-range values.
        memory.setSelectedIndex(prefs.getInt("memory", 2));
        mode.setSelectedIndex(prefs.getInt("mode", 0));

        // launch is reached only through PlayButton's release handler, which checks the button's
        // own enabled flag first.
        play.setAction(this::launch);
        status.set("Ready", Palette.TEXT_MUTED);
        // Started after "Ready" is set, so the ping result overwrites that text whenever it
        // arrives.
        pingServer();
    }

    /**
     * Draws the source stretched into a size-by-size ARGB image with bilinear filtering; a
     * non-square source is distorted rather than letterboxed.
     */
    private static BufferedImage scale(BufferedImage source, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = out.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(source, 0, 0, size, size, null);
        g2.dispose();
        return out;
    }

    /**
     * Status, loading bar and settings stack vertically in the CENTER, and the play button takes
     * the EAST edge; the 16-pixel gap separates them.
     */
    private JComponent buildFooter() {
        JPanel footer = new ChromeBar(new BorderLayout(16, 0));
        // A 1-pixel top rule divides the footer from the hero above, and the empty border pads the
        // content inside it.
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Palette.DIVIDER),
                BorderFactory.createEmptyBorder(16, 24, 16, 24)));

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(status);
        left.add(Box.createVerticalStrut(8));
        left.add(loading);
        left.add(Box.createVerticalStrut(10));
        JPanel settings = new JPanel();
        settings.setOpaque(false);
        settings.setAlignmentX(Component.LEFT_ALIGNMENT);
        settings.setLayout(new BoxLayout(settings, BoxLayout.X_AXIS));
        settings.add(field("Memory", memory));
        settings.add(Box.createHorizontalStrut(14));
        settings.add(field("Renderer", mode));
        left.add(settings);

        footer.add(left, BorderLayout.CENTER);
        footer.add(play, BorderLayout.EAST);
        return footer;
    }

    /**
     * Puts an uppercase caption above the control, fixing the control at 150x30 as both preferred
     * and maximum size so BoxLayout will not stretch it.
     */
    private JComponent field(String caption, JComponent control) {
        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JLabel label = new JLabel(caption.toUpperCase());
        label.setFont(Palette.ui(Font.BOLD, 9.5f));
        label.setForeground(Palette.TEXT_MUTED);
        // Caption and control must share LEFT_ALIGNMENT; with different alignments a Y_AXIS
        // BoxLayout would offset them against each other.
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
        control.setAlignmentX(Component.LEFT_ALIGNMENT);
        control.setMaximumSize(new Dimension(150, 30));
        control.setPreferredSize(new Dimension(150, 30));
        column.add(label);
        column.add(Box.createVerticalStrut(4));
        column.add(control);
        return column;
    }

    /**
     * setUI swaps in EliseComboUI, which paints the display area and arrow, while the renderer
     * styles the popup rows.
     */
    private static JComboBox<String> comboBox(String[] items) {
        JComboBox<String> box = new JComboBox<>(items);
        box.setOpaque(false);
        box.setBorder(BorderFactory.createEmptyBorder());
        box.setFont(Palette.ui(Font.PLAIN, 12.5f));
        box.setForeground(Palette.TEXT);
        box.setBackground(Palette.SURFACE);
        box.setRenderer(new EliseComboRenderer());
        box.setUI(new EliseComboUI());
        return box;
    }

    /**
     * The check runs off the event thread; done() runs back on the event thread, which is why it
     * may update the status bar.
     */
    private void pingServer() {
        new SwingWorker<Boolean, Void>() {
            @Override protected Boolean doInBackground() {
                return GameLauncher.serverReachable();
            }
            @Override protected void done() {
                try {
                    boolean up = get();
                    status.set(up ? "Server online" : "Server offline", up ? Palette.GOLD : Palette.DANGER);
                } catch (Exception ignored) {
                    status.set("Server status unknown", Palette.TEXT_MUTED);
                }
            }
        }.execute();
    }

    private void launch() {
        // Selections are saved before starting, so they are kept even when the launch fails.
        prefs.putInt("memory", memory.getSelectedIndex());
        prefs.putInt("mode", mode.getSelectedIndex());

        // Disabling first stops a second launch while this worker runs; the button turns itself
        // back on only in the error branch below.
        play.setEnabled(false);
        status.set("Starting Elise…", Palette.TEXT);
        loading.start();
        // Parallel to the memory combo items: index 2 ("2 GB") becomes 2048.
        final int[] megabytes = {512, 1024, 2048, 4096};
        final int maxHeapMb = megabytes[memory.getSelectedIndex()];
        final boolean safeMode = mode.getSelectedIndex() == 1;

        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                // The progress callback may be called from the worker thread, so each update is
                // reposted with invokeLater and touches Swing components only on the event thread.
                return GameLauncher.launch(maxHeapMb, safeMode, p -> SwingUtilities.invokeLater(() -> {
                    status.set(p.message(), Palette.TEXT);
                    loading.setFraction(p.fraction());
                }));
            }
            // The launch result is an error text, with null meaning success.
            @Override protected void done() {
                String error;
                try {
                    error = get();
                } catch (Exception ex) {
                    // Exceptions from get join the same error path, using their message as the
                    // text.
                    error = ex.getMessage();
                }
                if (error == null) {
                    status.set("Elise is running", Palette.GOLD);
                    // finish eases the bar toward full; the dispose is posted to run after this
                    // callback returns.
                    loading.finish();
                    SwingUtilities.invokeLater(LauncherFrame.this::dispose);
                } else {
                    status.set(error, Palette.DANGER);
                    // stop hides the bar and halts its timer, ready for another start.
                    loading.stop();
                    play.setEnabled(true);
                }
            }
        }.execute();
    }

    /** A panel filled with the vertical chrome gradient. */
    private static class ChromeBar extends JPanel {
        /**
         * Not opaque, and paintComponent does not call super, so the gradient is the only
         * background painted.
         */
        ChromeBar(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics g) {
            // Paints on a copy so paint changes do not leak into the painting of child components.
            Graphics2D g2 = (Graphics2D) g.create();
            // The gradient is rebuilt on each paint from the current height, so it always spans
            // the full bar.
            g2.setPaint(new GradientPaint(0, 0, new Color(0x22, 0x1A, 0x14), 0, getHeight(), Palette.CHROME));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- header

    private static final class TitleBar extends ChromeBar {
        /**
         * Press point relative to the bar, set before any drag, because Swing delivers the press
         * before motion events.
         */
        private Point pressed;

        TitleBar(JFrame frame) {
            super(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 8));

            JPanel titleGroup = new JPanel();
            titleGroup.setOpaque(false);
            titleGroup.setLayout(new BoxLayout(titleGroup, BoxLayout.X_AXIS));
            // The logo and its spacer are left out together when the image is missing.
            if (HeroPanel.LOGO != null) {
                titleGroup.add(new MiniLogo(18));
                titleGroup.add(Box.createHorizontalStrut(8));
            }
            JLabel title = new JLabel("ELISE");
            title.setFont(Palette.ui(Font.BOLD, 11f));
            title.setForeground(Palette.TEXT_MUTED);
            titleGroup.add(title);
            add(titleGroup, BorderLayout.WEST);

            JPanel buttons = new JPanel();
            buttons.setOpaque(false);
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            // false draws the minimise dash and true the close cross; close ends the whole JVM
            // with System.exit rather than just disposing the frame.
            buttons.add(new WindowButton(false, () -> frame.setExtendedState(JFrame.ICONIFIED)));
            buttons.add(new WindowButton(true, () -> System.exit(0)));
            add(buttons, BorderLayout.EAST);

            MouseAdapter drag = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    pressed = e.getPoint();
                }
                @Override public void mouseDragged(MouseEvent e) {
                    Point on = e.getLocationOnScreen();
                    // Subtracting the press point keeps the grabbed spot under the cursor: a press
                    // at (100, 10) followed by a drag to screen (500, 300) moves the frame to
                    // (400, 290).
                    frame.setLocation(on.x - pressed.x, on.y - pressed.y);
                }
            };
            // The same adapter is registered twice because presses arrive through MouseListener
            // and drags through MouseMotionListener.
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }
    }

    /** The logo, flat-scaled, for chrome use — the {@link HeroPanel#LOGO} drawn small. */
    private static final class MiniLogo extends JComponent {
        private final int size;
        MiniLogo(int size) {
            this.size = size;
            setPreferredSize(new Dimension(size, size));
        }
        @Override protected void paintComponent(Graphics g) {
            // Guards against a missing logo even though TitleBar adds this component only when
            // LOGO is present.
            if (HeroPanel.LOGO == null) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(HeroPanel.LOGO, 0, 0, size, size, null);
            g2.dispose();
        }
    }

    /** A flat title-bar button; the close button takes the danger colour on hover. */
    private static final class WindowButton extends JComponent {
        /**
         * Chooses both the glyph (cross or dash) and whether hover turns it the danger colour.
         */
        private final boolean close;
        private boolean hovered;

        WindowButton(boolean close, Runnable action) {
            this.close = close;
            setPreferredSize(new Dimension(34, 24));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }
                @Override public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
                // mouseClicked fires only when press and release happen at the same spot, so
                // dragging off the button does not run the action.
                @Override public void mouseClicked(MouseEvent e) {
                    action.run();
                }
            });
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            // A flat, rounded fill behind the glyph — a hover cue, not a 3D button.
            if (hovered) {
                // The close button tints with DANGER at alpha 40 of 255; the minimise button uses
                // white at alpha 18.
                g2.setColor(close ? withAlpha(Palette.DANGER, 40) : new Color(255, 255, 255, 18));
                g2.fillRoundRect(4, 3, w - 8, h - 6, 6, 6);
            }
            g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(hovered && close ? Palette.DANGER : Palette.TEXT_MUTED);
            // The glyph is centred: at the preferred 34x24, cx is 17 and cy is 12, so the cross
            // spans x 13 to 21 and y 8 to 16.
            int cx = w / 2;
            int cy = h / 2;
            int r = 4;
            if (close) {
                g2.drawLine(cx - r, cy - r, cx + r, cy + r);
                g2.drawLine(cx - r, cy + r, cx + r, cy - r);
            } else {
                g2.drawLine(cx - r, cy, cx + r, cy);
            }
            g2.dispose();
        }
    }

    /**
     * Keeps the RGB of base and replaces its alpha, which must lie in 0..255 or Color throws; the
     * callers here stay within that, at most 160.
     */
    private static Color withAlpha(Color base, int alpha) {
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    // ---------------------------------------------------------------- hero

    private static final class HeroPanel extends JPanel {
        private static final double TWO_PI = Math.PI * 2;
        private static final TexturePaint GRAIN = buildGrain();
        /** The logo loaded from {@code /logo.png}, or null when it is missing or unreadable. */
        private static final BufferedImage LOGO = loadLogo();

        /**
         * Yields null both when the resource is absent and when reading fails; ImageIO.read also
         * returns null for data no reader recognises.
         */
        private static BufferedImage loadLogo() {
            try (InputStream in = HeroPanel.class.getResourceAsStream("/logo.png")) {
                return in == null ? null : ImageIO.read(in);
            } catch (IOException e) {
                return null;
            }
        }
        /**
         * Phase in radians, advanced 0.012 per tick and wrapped into [0, 2π); one full breath
         * takes about 524 ticks, roughly 17 seconds at 33 ms.
         */
        private double glow;

        private static final int EMBER_COUNT = 15;
        private final Ember[] embers = new Ember[EMBER_COUNT];

        HeroPanel() {
            setBackground(Palette.BASE);
            // The fixed seed gives the same starting ember layout every run; the same generator
            // then feeds every later respawn from the timer.
            Random random = new Random(23);
            for (int i = 0; i < EMBER_COUNT; i++) {
                embers[i] = new Ember();
                embers[i].respawn(random);
                // scatter their life so they never rise in lockstep
                embers[i].life = random.nextDouble() * embers[i].maxLife;
            }
            // The Swing Timer fires on the event thread, so ember state is changed on the same
            // thread that paints it, at about 30 frames per second.
            Timer breathe = new Timer(33, e -> {
                // Once the window is disposed the timer stops, so the event thread can end.
                if (!isDisplayable()) ((Timer) e.getSource()).stop();
                glow = (glow + 0.012) % TWO_PI;
                for (Ember ember : embers) {
                    ember.advance(random);
                }
                repaint();
            });
            breathe.start();
        }

        /**
         * Builds a 96x96 transparent tile with 420 random dots at alpha 3 to 11; seed 7 makes the
         * tile identical every run, and repeated positions overwrite each other.
         */
        private static TexturePaint buildGrain() {
            int size = 96;
            BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Random random = new Random(7);
            for (int i = 0; i < 420; i++) {
                int x = random.nextInt(size);
                int y = random.nextInt(size);
                int alpha = 3 + random.nextInt(9);
                // Alpha goes in the top byte and colour in the low 24 bits, the layout
                // TYPE_INT_ARGB expects.
                tile.setRGB(x, y, (alpha << 24) | 0xE8D8B0);
            }
            return new TexturePaint(tile, new Rectangle(0, 0, size, size));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The opaque panel clears to its background first; each later layer covers the
            // previous ones in the order written.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int w = getWidth();
            int h = getHeight();

            // warm night sky
            g2.setPaint(new GradientPaint(0, h, new Color(0x2A, 0x16, 0x0E), w, 0, new Color(0x0D, 0x09, 0x06)));
            g2.fillRect(0, 0, w, h);

            // two soft glows that breathe with the timer
            double breath = (Math.sin(glow) + 1) / 2;
            // breath maps the sine into 0..1, so this glow's alpha swings between 16 and 26 and
            // the gold one below between 10 and 18.
            g2.setColor(withAlpha(Palette.ACCENT, (int) (16 + breath * 10)));
            // Ovals placed partly off the canvas anchor one glow at the bottom-left and the other
            // at the top-right.
            g2.fillOval(-100, h - 220, 400, 400);
            g2.setColor(withAlpha(Palette.GOLD, (int) (10 + breath * 8)));
            g2.fillOval(w - 250, -160, 360, 360);

            // paper grain
            g2.setPaint(GRAIN);
            g2.fillRect(0, 0, w, h);

            // rising embers
            for (Ember ember : embers) {
                ember.paint(g2, w, h);
            }

            // vignette
            float radius = (float) Math.max(1, Math.hypot(w, h) / 2);
            // Half the diagonal makes the gradient reach the corners, and Math.max keeps the
            // radius positive for a zero-size panel; the centre stays clear to 62%, then darkens
            // to alpha 130 at the edge.
            g2.setPaint(new RadialGradientPaint(new Point2D.Float(w / 2f, h / 2f), radius,
                    new float[] {0f, 0.62f, 1f},
                    new Color[] {new Color(0, 0, 0, 0), new Color(0, 0, 0, 0), new Color(0x0A, 0x05, 0x02, 130)}));
            g2.fillRect(0, 0, w, h);

            // gilt corner brackets
            drawCornerBrackets(g2, w, h);

            // hero lockup
            int cx = w / 2;
            // The logo is fixed at 214 pixels and its top is placed so its centre sits 26 pixels
            // above the panel centre: with h = 400, logoTop = 200 - 107 - 26 = 67.
            int logoSize = 214;
            int logoTop = h / 2 - logoSize / 2 - 26;
            if (LOGO != null) {
                // a faint warm bloom behind the mark
                g2.setColor(withAlpha(Palette.ACCENT, (int) (26 + breath * 16)));
                // The bloom extends 28 pixels past the logo on every side and breathes between
                // alpha 26 and 42.
                g2.fillOval(cx - logoSize / 2 - 28, logoTop - 28, logoSize + 56, logoSize + 56);
                g2.drawImage(LOGO, cx - logoSize / 2, logoTop, logoSize, logoSize, null);
            }

            g2.setFont(Palette.ui(Font.BOLD, 12.5f));
            String tag = "RUNESCAPE  •  REVISION 592";
            float tagTracking = 1.8f;
            // Measured with the same font and tracking that drawTracked uses, so the centring
            // matches what is drawn.
            float tagWidth = trackedWidth(g2, tag, tagTracking);
            // The baseline sits 36 pixels below the logo's bottom, and this position is used even
            // when no logo is drawn.
            float tagY = logoTop + logoSize + 36;
            g2.setColor(Palette.GOLD);
            drawTracked(g2, tag, cx - tagWidth / 2f, tagY, tagTracking);

            // rules flanking the tag
            g2.setStroke(new BasicStroke(1.2f));
            g2.setColor(withAlpha(Palette.GOLD, 130));
            // Each rule is 20 pixels long, starts 10 pixels clear of the text and sits 4 pixels
            // above the baseline.
            g2.drawLine((int) (cx - tagWidth / 2f - 30), (int) tagY - 4, (int) (cx - tagWidth / 2f - 10), (int) tagY - 4);
            g2.drawLine((int) (cx + tagWidth / 2f + 10), (int) tagY - 4, (int) (cx + tagWidth / 2f + 30), (int) tagY - 4);

            g2.dispose();
        }

        /**
         * Sums the character widths plus tracking between characters but not after the last: three
         * 7-pixel characters with 1.8 tracking measure 21 + 3.6 = 24.6; an empty string gives 0.
         */
        private static float trackedWidth(Graphics2D g2, String text, float tracking) {
            FontMetrics fm = g2.getFontMetrics();
            float width = 0;
            for (int i = 0; i < text.length(); i++) {
                width += fm.charWidth(text.charAt(i));
                if (i < text.length() - 1) {
                    width += tracking;
                }
            }
            return width;
        }

        /**
         * Draws one character at a time, advancing by its width plus tracking, so the drawn extent
         * equals trackedWidth; kerning between pairs is not applied.
         */
        private static void drawTracked(Graphics2D g2, String text, float x, float y, float tracking) {
            FontMetrics fm = g2.getFontMetrics();
            float cursor = x;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                g2.drawString(String.valueOf(ch), cursor, y);
                cursor += fm.charWidth(ch) + tracking;
            }
        }

        private void drawCornerBrackets(Graphics2D g2, int w, int h) {
            int margin = 18;
            int len = 22;
            g2.setColor(withAlpha(Palette.GOLD, 70));
            g2.setStroke(new BasicStroke(1.2f));
            // Each row holds a corner's x and y and the signs that point its two arms inward; the
            // top-right row {w-18, 18, -1, 1} draws arms to the left and downward.
            int[][] corners = {{margin, margin, 1, 1}, {w - margin, margin, -1, 1},
                               {margin, h - margin, 1, -1}, {w - margin, h - margin, -1, -1}};
            for (int[] corner : corners) {
                int x = corner[0];
                int y = corner[1];
                int dx = corner[2];
                int dy = corner[3];
                g2.drawLine(x, y, x + len * dx, y);
                g2.drawLine(x, y, x, y + len * dy);
                drawDiamondStud(g2, x, y, 3);
            }
        }

        /**
         * Fills a diamond whose points lie r pixels from the centre along each axis, so r = 3
         * spans 6 pixels.
         */
        private static void drawDiamondStud(Graphics2D g2, int cx, int cy, int r) {
            Path2D.Double d = new Path2D.Double();
            d.moveTo(cx, cy - r);
            d.lineTo(cx + r, cy);
            d.lineTo(cx, cy + r);
            d.lineTo(cx - r, cy);
            d.closePath();
            g2.fill(d);
        }
    }

    /** A single rising ember: a tiny warm dot that drifts up, sways, and fades. */
    private static final class Ember {
        private static final double TWO_PI = Math.PI * 2;
        private double x;          // 0..1 across the panel
        private double y;          // rises from bottom (1) toward top (0)
        /**
         * Fraction of the panel height climbed per tick, between 0.0016 and 0.0036.
         */
        private double speed;
        private double sway;
        private double swayPhase;
        private double swaySpeed;
        private double life;       // 0 → maxLife, resets into a respawn
        private double maxLife;
        /**
         * Diameter in pixels, between 1.4 and 3.4 before truncation.
         */
        private double size;

        void respawn(Random r) {
            x = r.nextDouble();
            // New embers start between 1.08 and 1.26 of the height, below the bottom edge, and
            // rise into view.
            y = 1 + 0.08 + r.nextDouble() * 0.18;   // start just below the bottom edge
            speed = 0.0016 + r.nextDouble() * 0.0020;
            sway = 0.008 + r.nextDouble() * 0.014;
            swayPhase = r.nextDouble() * TWO_PI;
            swaySpeed = 0.015 + r.nextDouble() * 0.02;
            // opacity() fades against the fixed span 0..1, so it depends on maxLife being 1.
            maxLife = 1.0;
            life = 0;
            size = 1.4 + r.nextDouble() * 2.0;
        }

        /**
         * life grows 0.0055 per tick, so a life lasts about 182 ticks; at the top speed an ember
         * climbs at most about 0.66 of the height in that time, so the lifetime check is what
         * respawns it.
         */
        void advance(Random r) {
            y -= speed;
            swayPhase += swaySpeed;
            life += 0.0055;
            if (y < -0.06 || life > maxLife) {
                respawn(r);
            }
        }

        /** 0..1 opacity over the ember's life — fades in, holds, then fades out near its end. */
        private double opacity() {
            // Fade-in over the first 0.12 of life: at life 0.06 the opacity is 0.5.
            if (life < 0.12) {
                return life / 0.12;
            }
            if (life > 0.7) {
                // Fade-out from 0.7 to 1: at life 0.85 the opacity is 0.5, and Math.max keeps it
                // from going negative past 1.
                return Math.max(0, (1 - life) / 0.3);
            }
            return 1;
        }

        void paint(Graphics2D g2, int w, int h) {
            double op = opacity();
            // Invisible embers are skipped, which also covers the first tick of a fresh life at
            // opacity 0.
            if (op <= 0) {
                return;
            }
            // Sway amplitude is a fraction of the width: sway 0.02 on an 800-pixel panel moves the
            // ember up to 16 pixels each side.
            double ex = x * w + Math.sin(swayPhase) * sway * w;
            double ey = y * h;
            // Full opacity maps to alpha 160, so embers never paint fully solid.
            g2.setColor(withAlpha(Palette.GOLD_BRIGHT, (int) (op * 160)));
            // The size is truncated to whole pixels, at least 1, and the oval is centred on the
            // ember's position.
            int s = Math.max(1, (int) size);
            g2.fillOval((int) (ex - s / 2.0), (int) (ey - s / 2.0), s, s);
        }
    }

    // ---------------------------------------------------------------- status

    private static final class StatusBar extends JPanel {
        private final JLabel label = new JLabel();
        /**
         * Shared with the inner Dot, which reads it on every paint; set updates it together with
         * the label.
         */
        private Color dot = Palette.TEXT_MUTED;

        StatusBar() {
            setOpaque(false);
            setLayout(new BorderLayout(10, 0));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            label.setFont(Palette.ui(Font.PLAIN, 12.5f));
            label.setForeground(Palette.TEXT);
            add(new Dot(), BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
            // The 20-pixel maximum height keeps the vertical BoxLayout from stretching the row,
            // while the width stays unbounded.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        }

        /**
         * Every caller shown runs on the event thread: the constructor, worker done() methods and
         * invokeLater blocks.
         */
        void set(String text, Color colour) {
            label.setText(text);
            label.setForeground(colour);
            dot = colour;
            repaint();
        }

        /**
         * A non-static inner class, so each paint reads the enclosing bar's current dot colour.
         */
        private final class Dot extends JComponent {
            Dot() {
                setPreferredSize(new Dimension(8, 8));
            }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(dot);
                // An 8-pixel circle, vertically centred on the row.
                g2.fillOval(0, getHeight() / 2 - 4, 8, 8);
                g2.dispose();
            }
        }
    }

    /**
     * A pill-shaped loading bar that eases toward the reported fraction. Until a fraction is
     * reported it shows a sweeping highlight instead of sitting still.
     */
    private static final class LoadingBar extends JComponent {
        private static final double TWO_PI = Math.PI * 2;
        /**
         * A 16 ms tick drives both the easing and the sweep; start() runs it, and it stops through
         * stop() or once a finished bar nears full.
         */
        private final Timer timer = new Timer(16, e -> tick());
        private double shown;        // 0..1 currently displayed
        private double target = -1;  // -1 = indeterminate sweep, otherwise the desired fraction
        /**
         * Sweep phase in radians, wrapped into [0, 2π).
         */
        private double sweep;
        /**
         * While false nothing is painted, so the bar is invisible before the first start and after
         * stop.
         */
        private boolean active;
        /**
         * Set only by finish, and tells tick when it may stop the timer.
         */
        private boolean complete;

        LoadingBar() {
            // A preferred width of Integer.MAX_VALUE lets the vertical BoxLayout give the bar the
            // full row width at 6 pixels tall.
            setPreferredSize(new Dimension(Integer.MAX_VALUE, 6));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
            setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        /**
         * Resets to an empty sweeping bar, so a retry after a failed launch begins from zero.
         */
        void start() {
            active = true;
            complete = false;
            shown = 0;
            target = -1;
            if (!timer.isRunning()) {
                timer.start();
            }
        }

        /**
         * Only stores the target; tick eases toward it, and the first call switches painting from
         * sweep to fill, with values expected in 0..1.
         */
        void setFraction(double fraction) {
            target = fraction;
        }

        /**
         * Does not stop the timer itself; tick stops it once the shown value passes 0.995.
         */
        void finish() {
            target = 1;
            complete = true;
        }

        /**
         * shown and target keep their values until the next start resets them.
         */
        void stop() {
            active = false;
            complete = false;
            timer.stop();
            repaint();
        }

        private void tick() {
            sweep = (sweep + 0.02) % TWO_PI;
            if (target >= 0) {
                // Each tick closes 18% of the remaining gap: from 0 toward 1 it shows 0.18, then
                // 0.33, and passes 0.995 after about 27 ticks, roughly 0.43 seconds.
                shown += (target - shown) * 0.18; // ease, so updates glide rather than jump
            }
            if (complete && shown > 0.995) {
                timer.stop();
            }
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            if (!active) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            // track
            g2.setColor(Palette.SURFACE);
            // An arc equal to the height makes both ends fully round.
            g2.fillRoundRect(0, 0, w, h, h, h);

            if (target >= 0) {
                // determinate: a warm fill easing to the reported fraction
                int fillWidth = (int) Math.round(w * Math.min(1, Math.max(0, shown)));
                // A zero width is skipped, since a fill with no extent would draw nothing useful.
                if (fillWidth > 0) {
                    g2.setPaint(new GradientPaint(0, 0, Palette.ACCENT, fillWidth, 0, Palette.GOLD));
                    g2.fillRoundRect(0, 0, fillWidth, h, h, h);
                }
            } else {
                // indeterminate: a soft highlight travelling back and forth
                double phase = (Math.sin(sweep) + 1) / 2;
                // The highlight is a quarter of the width, but at least 40 pixels.
                int segment = Math.max(40, w / 4);
                // left runs from -segment at phase 0 to w at phase 1, so the highlight fully
                // enters and leaves the track; w = 400, segment 100 and phase 0.5 give left = 150.
                int left = (int) ((w + segment) * phase) - segment;
                g2.setColor(Palette.HOVER);
                // In sweep mode the whole track is covered with HOVER before the highlight is
                // drawn.
                g2.fillRoundRect(0, 0, w, h, h, h);
                // The two halves fade from transparent to ACCENT and back again, giving a
                // soft-edged highlight.
                g2.setPaint(new GradientPaint(left, 0, new Color(0, 0, 0, 0), left + segment / 2f, 0, Palette.ACCENT));
                g2.fillRoundRect(Math.max(0, left), 0, segment / 2, h, h, h);
                g2.setPaint(new GradientPaint(left + segment / 2f, 0, Palette.ACCENT, left + segment, 0, new Color(0, 0, 0, 0)));
                g2.fillRoundRect(left + segment / 2, 0, segment / 2, h, h, h);
            }
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- play

    /** A flat call-to-action: a warm, rounded pill with a triangle mark and a label. */
    private static final class PlayButton extends JComponent {
        /**
         * A no-op default, so a release before setAction does nothing.
         */
        private Runnable action = () -> { };
        private boolean hovered;
        private boolean pressed;
        /**
         * Kept apart from the component's own enabled state: setEnabled stores only this flag, so
         * mouse events keep arriving and hover still updates while the action is gated.
         */
        private boolean enabled = true;

        PlayButton() {
            setPreferredSize(new Dimension(190, 56));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }
                @Override public void mouseExited(MouseEvent e) {
                    hovered = false;
                    // Leaving the button clears pressed as well as hovered, so releasing outside
                    // it never fires the action.
                    pressed = false;
                    repaint();
                }
                @Override public void mousePressed(MouseEvent e) {
                    pressed = true;
                    repaint();
                }
                @Override public void mouseReleased(MouseEvent e) {
                    pressed = false;
                    repaint();
                    // The action runs on release, and only while enabled and with the pointer
                    // still over the button.
                    if (enabled && hovered) {
                        action.run();
                    }
                }
            });
        }

        void setAction(Runnable action) {
            this.action = action;
        }

        @Override public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // A soft warm bloom behind the button — a flat rounded rectangle, not a blur.
            if (enabled) {
                g2.setColor(withAlpha(Palette.ACCENT, hovered ? 46 : 30));
                // Painted first; once the pill is drawn over it, only the area outside the pill's
                // rounded corners stays visible.
                g2.fillRoundRect(-6, -6, getWidth() + 12, getHeight() + 12, 20, 20);
            }

            // Priority order: disabled first, then pressed, then hovered, then the base colour.
            Color fill = !enabled ? Palette.SURFACE
                    : pressed ? Palette.ACCENT_DIM
                    : hovered ? Palette.ACCENT.brighter()
                    : Palette.ACCENT;
            // solid warm pill
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
            // a pale inner outline
            if (enabled) {
                g2.setColor(withAlpha(Palette.GOLD_BRIGHT, pressed ? 90 : hovered ? 150 : 110));
                // Inset by 1 and shrunk by 3 so the stroke stays inside the pill's edge.
                g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 13, 13);
            }

            g2.setFont(Palette.ui(Font.BOLD, 16f));
            String text = enabled ? "PLAY ELISE" : "STARTING…";
            Color ink = enabled ? Palette.TEXT : Palette.TEXT_MUTED;
            FontMetrics fm = g2.getFontMetrics();
            int textWidth = fm.stringWidth(text);
            // The baseline is approximated as the centre plus half the ascent, raised 2 pixels.
            int baseline = getHeight() / 2 + fm.getAscent() / 2 - 2;

            if (enabled) {
                // triangle icon + text, centered as a group
                int triangle = 11;
                int gap = 10;
                // Triangle, gap and text are centred as one group: a 100-pixel text in a 190-pixel
                // button gives contentWidth 121 and startX 34.
                int contentWidth = triangle + gap + textWidth;
                int startX = (getWidth() - contentWidth) / 2;
                int midY = getHeight() / 2;

                Path2D.Double tri = new Path2D.Double();
                // A right-pointing triangle 14 pixels tall and 11 wide, centred on midY.
                tri.moveTo(startX, midY - 7);
                tri.lineTo(startX, midY + 7);
                tri.lineTo(startX + triangle, midY);
                tri.closePath();
                g2.setColor(ink);
                g2.fill(tri);

                g2.drawString(text, startX + triangle + gap, baseline);
            } else {
                g2.setColor(ink);
                g2.drawString(text, (getWidth() - textWidth) / 2, baseline);
            }
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- combo boxes

    /** Renders dropdown rows in the launcher's palette. */
    private static final class EliseComboRenderer extends DefaultListCellRenderer {
        @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Only popup rows paint their own background; the combo's display area (index -1) is
            // painted by the UI instead.
            label.setOpaque(index >= 0);
            // Selected popup rows use HOVER, and all other rows use SURFACE.
            label.setBackground(isSelected ? Palette.HOVER : Palette.SURFACE);
            label.setForeground(Palette.TEXT);
            label.setFont(Palette.ui(Font.PLAIN, 12.5f));
            // The padding applies to popup rows and to the value shown in the display area.
            label.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            return label;
        }
    }

    private static final class EliseComboUI extends BasicComboBoxUI {
        /**
         * Each combo gets its own UI instance from comboBox(), so hover state is never shared
         * between the two combos.
         */
        private boolean hovered;

        @Override public void installUI(JComponent c) {
            super.installUI(c);
            // comboBox is assigned by super.installUI, so the listener can only be added after
            // that call.
            comboBox.addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    comboBox.repaint();
                }
                @Override public void mouseExited(MouseEvent e) {
                    hovered = false;
                    comboBox.repaint();
                }
            });
        }

        /**
         * A transparent arrow button whose only visible content is the chevron icon.
         */
        @Override protected JButton createArrowButton() {
            JButton button = new JButton();
            button.setOpaque(false);
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setIcon(new Icon() {
                @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(Palette.TEXT_MUTED);
                    g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The chevron is 8 pixels wide and 4 tall inside the 10x10 icon.
                    g2.drawLine(x + 1, y + 3, x + 5, y + 7);
                    g2.drawLine(x + 5, y + 7, x + 9, y + 3);
                    g2.dispose();
                }
                @Override public int getIconWidth() {
                    return 10;
                }
                @Override public int getIconHeight() {
                    return 10;
                }
            });
            return button;
        }

        /**
         * Replaces the basic background with a rounded fill that changes on hover and an outline
         * that turns ACCENT on focus.
         */
        @Override public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(hovered ? Palette.HOVER : Palette.SURFACE);
            g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            g2.setColor(hasFocus ? Palette.ACCENT : Palette.DIVIDER);
            // Width and height minus 1 keep the outline's right and bottom edges inside the
            // bounds.
            g2.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 8, 8);
            g2.dispose();
        }

        @Override protected ComboPopup createPopup() {
            BasicComboPopup popup = new BasicComboPopup(comboBox) {
                @Override protected void configureList() {
                    // The basic configuration runs first, so these colours and the font are
                    // applied last and are the ones kept.
                    super.configureList();
                    list.setBackground(Palette.SURFACE);
                    list.setForeground(Palette.TEXT);
                    list.setSelectionBackground(Palette.HOVER);
                    list.setSelectionForeground(Palette.TEXT);
                    list.setFont(Palette.ui(Font.PLAIN, 12.5f));
                }
                @Override protected void configureScroller() {
                    super.configureScroller();
                    // Removing the scroller border leaves only the popup's own 1-pixel divider
                    // border around the list.
                    scroller.setBorder(BorderFactory.createEmptyBorder());
                    scroller.getViewport().setBackground(Palette.SURFACE);
                }
            };
            popup.setBackground(Palette.SURFACE);
            popup.setBorder(BorderFactory.createLineBorder(Palette.DIVIDER, 1));
            return popup;
        }
    }
}
