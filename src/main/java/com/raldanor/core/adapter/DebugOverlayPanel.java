/*
 * Paints debug overlays from a snapshot provider, both on this panel and straight onto a tracked
 * component's Graphics. Refreshes come from a repeating 16 ms Swing timer and from toolkit-wide
 * paint events of the tracked component. Both routes end in `refreshTrackedComponent`, which
 * repaints this panel and redraws the overlay onto the tracked component, because that component's
 * own painting would otherwise cover it. Each paint asks the provider for a fresh snapshot, then
 * draws element shapes with translucent fills, centred labels and stacked info boxes in the
 * top-left corner. Each setter ends with `updateTimer`, so the timer runs only while it has
 * something to draw.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.debug.DebugElement;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.debug.DebugPoint;
import com.raldanor.core.debug.DebugSettings;
import com.raldanor.core.debug.DebugSnapshot;
import com.raldanor.core.debug.DebugSnapshotProvider;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.PaintEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/// Transparent, non-input component that paints debug scene overlays over a tracked component.
final class DebugOverlayPanel extends JComponent {
    private static final Stroke outlineStroke = new BasicStroke(2.0f);
    private static final Color labelBackground = new Color(0, 0, 0, 168);
    private static final Color labelText = new Color(238, 243, 232);
    private static final Color panelBackground = new Color(0, 0, 0, 132);
    private static final Color panelText = new Color(214, 219, 211);

    /**
     * 16 ms gives roughly 60 refreshes per second while the timer is running.
     */
    private final Timer repaintTimer = new Timer(16, event -> refreshTrackedComponent());
    /**
     * The listener is held in a field so the same instance can later be removed from the toolkit.
     */
    private final AWTEventListener eventListener = this::onAwtEvent;

    private volatile DebugSnapshotProvider snapshotProvider;
    /**
     * Holds the defaults until `setSettings` is called, and `setSettings` turns null back into the
     * defaults.
     */
    private volatile DebugSettings settings = DebugSettings.defaults();
    private volatile Component trackedComponent;
    private volatile boolean listening;

    DebugOverlayPanel() {
        setOpaque(false);
        setVisible(false);
        repaintTimer.setRepeats(true);
    }

    final void setSnapshotProvider(DebugSnapshotProvider snapshotProvider) {
        this.snapshotProvider = snapshotProvider;
        updateTimer();
        refreshTrackedComponent();
    }

    final void setTrackedComponent(Component trackedComponent) {
        // The old registration is removed first, so this panel never has its listener registered
        // more than once.
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            listening = false;
        }
        this.trackedComponent = trackedComponent;
        if (trackedComponent != null) {
            // The toolkit listener sees paint events from every component; `onAwtEvent` keeps only
            // those from the tracked one.
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.PAINT_EVENT_MASK);
            listening = true;
        }
        updateTimer();
        refreshTrackedComponent();
    }

    final void setSettings(DebugSettings settings) {
        this.settings = settings == null ? DebugSettings.defaults() : settings;
        setVisible(this.settings.enabled());
        updateTimer();
        if (this.settings.enabled()) {
            refreshTrackedComponent();
        } else {
            // When disabled, both components are repainted so the overlay previously drawn onto
            // the tracked component is wiped by its own paint.
            repaint();
            Component tracked = trackedComponent;
            if (tracked != null) {
                tracked.repaint();
            }
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return false;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        paintOverlay(graphics);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        updateTimer();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (repaintTimer.isRunning()) {
            repaintTimer.stop();
        }
    }

    private void paintOverlay(Graphics graphics) {
        paintDebugOverlay(graphics, settings, snapshotProvider);
    }

    private static void paintDebugOverlay(
            Graphics graphics,
            DebugSettings requestedSettings,
            DebugSnapshotProvider provider
    ) {
        DebugSettings currentSettings = requestedSettings == null ? DebugSettings.defaults() : requestedSettings;
        if (!currentSettings.enabled() || provider == null) {
            return;
        }
        // Works on a copy, so the antialiasing hint and font do not leak into the caller's
        // Graphics; the copy is disposed in `finally` even if the provider throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            // The provider gets the prepared Graphics2D, with its font already set, for each
            // snapshot.
            DebugSnapshot snapshot = provider.snapshot(currentSettings, g);
            paintElements(g, snapshot.elements());
            paintInfoLines(g, snapshot.infoLines(), snapshot.unsupportedOverlays());
        } finally {
            g.dispose();
        }
    }

    private void updateTimer() {
        // `&&` binds tighter than `||`: the timer stops when disabled, when there is no provider,
        // or when there is neither a tracked component nor a showing panel. With a tracked
        // component set, it keeps running even while this panel is hidden.
        if (!settings.enabled() || snapshotProvider == null || trackedComponent == null && !isShowing()) {
            if (repaintTimer.isRunning()) {
                repaintTimer.stop();
            }
            return;
        }
        if (!repaintTimer.isRunning()) {
            repaintTimer.start();
        }
    }

    private void onAwtEvent(AWTEvent event) {
        Component tracked = trackedComponent;
        if (tracked == null || event.getSource() != tracked) {
            return;
        }
        int id = event.getID();
        if (id == PaintEvent.PAINT || id == PaintEvent.UPDATE) {
            // The listener runs while the tracked component's paint event is being dispatched, so
            // the redraw is queued to run after that dispatch.
            EventQueue.invokeLater(this::refreshTrackedComponent);
        }
    }

    private void refreshTrackedComponent() {
        if (!settings.enabled() || snapshotProvider == null) {
            return;
        }
        repaint();
        Component tracked = trackedComponent;
        // Settings and provider are re-read because these volatile fields can change between the
        // first check and here.
        if (tracked == null || !tracked.isShowing() || !settings.enabled() || snapshotProvider == null) {
            return;
        }
        // Drawing straight onto the tracked component lasts only until its next paint, which is
        // why both the timer and paint events call this method. `getGraphics` can return null, for
        // example when the component is not displayable.
        Graphics graphics = tracked.getGraphics();
        if (graphics == null) {
            return;
        }
        try {
            graphics.setClip(0, 0, tracked.getWidth(), tracked.getHeight());
            paintOverlay(graphics);
        } finally {
            graphics.dispose();
        }
    }

    private static void paintElements(Graphics2D g, List<DebugElement> elements) {
        for (DebugElement element : elements) {
            Color color = colorFor(element.type());
            g.setStroke(outlineStroke);
            for (Shape shape : element.shapes()) {
                if (shape == null) {
                    continue;
                }
                // Each shape is filled with its colour at alpha 0x30 (48 of 255) and then outlined
                // at full opacity with a 2 px stroke.
                g.setColor(fillColorFor(color));
                g.fill(shape);
                g.setColor(color);
                g.draw(shape);
            }
            if (!element.label().isBlank()) {
                paintLabel(g, element.labelPosition(), element.label(), color);
            }
        }
    }

    private static void paintInfoLines(Graphics2D g, List<String> lines, List<String> unsupported) {
        // Boxes stack downward from y 8, with a 6 px gap after each. Example: a one-line box with
        // a 15 px line height is 25 tall, so the next starts at 8 + 25 + 6 = 39.
        int y = 8;
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            y = paintTextBox(g, y, line) + 6;
        }
        if (!unsupported.isEmpty()) {
            paintTextBox(g, y, "Unsupported: " + String.join(", ", unsupported));
        }
    }

    private static int paintTextBox(Graphics2D g, int y, String text) {
        // `\R` splits on any line-break sequence, so one info entry can become a multi-line box.
        String[] lines = text.split("\\R");
        FontMetrics metrics = g.getFontMetrics();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        int lineHeight = metrics.getHeight();
        int height = lineHeight * lines.length + 10;
        g.setColor(panelBackground);
        // The box sits at x 8 and is 14 px wider than the widest line, leaving 7 px on each side
        // of text drawn at x 15 and 5 px above and below.
        g.fillRoundRect(8, y, width + 14, height, 6, 6);
        g.setColor(panelText);
        int textY = y + 5 + metrics.getAscent();
        for (String line : lines) {
            g.drawString(line, 15, textY);
            textY += lineHeight;
        }
        return y + height;
    }

    private static void paintLabel(Graphics2D g, DebugPoint point, String text, Color color) {
        // Labels whose anchor point is marked not visible are skipped entirely.
        if (!point.visible()) {
            return;
        }
        FontMetrics metrics = g.getFontMetrics();
        int width = (int) Math.ceil(metrics.getStringBounds(text, g).getWidth()) + 10;
        int height = metrics.getHeight() + 6;
        // The label box is centred on the point. Example: text 40 px wide with a 15 px font height
        // at (100, 50) gives a 50 by 21 box at x 75, y 40.
        int x = point.x() - width / 2;
        int y = point.y() - height / 2;
        g.setColor(labelBackground);
        g.fillRoundRect(x, y, width, height, 6, 6);
        g.setColor(color);
        g.drawRoundRect(x, y, width, height, 6, 6);
        g.setColor(labelText);
        g.drawString(text, x + 5, y + metrics.getAscent() + 3);
    }

    private static Color colorFor(DebugOverlayType type) {
        // Each call builds a new Color for the element's overlay type; types not listed here fall
        // back to light grey.
        return switch (type) {
            case PLAYERS -> new Color(0x58D68D);
            case NPCS -> new Color(0xF4D03F);
            case GROUND_ITEMS -> new Color(0x5DADE2);
            case GROUND_OBJECTS -> new Color(0xAF7AC5);
            case GAME_OBJECTS -> new Color(0xEC7063);
            case GRAPHICS_OBJECTS -> new Color(0x48C9B0);
            case WALLS -> new Color(0xF39C12);
            case DECORATIONS -> new Color(0x85C1E9);
            case PROJECTILES -> new Color(0xFF66CC);
            case TILE_LOCATION, LOCATION, WORLD_MAP_LOCATION -> new Color(0xEAECEE);
            case VALID_MOVEMENT -> new Color(0x2ECC71);
            case MOVEMENT_FLAGS, TILE_FLAGS -> new Color(0xE67E22);
            case LINE_OF_SIGHT -> new Color(0x3498DB);
            case INTERACTING -> new Color(0xFFFFFF);
            case MENUS, WIDGET_INSPECTOR, VAR_INSPECTOR, INVENTORY_INSPECTOR -> new Color(0xBFC9CA);
            default -> new Color(0xD0D3D4);
        };
    }

    private static Color fillColorFor(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), 0x30);
    }
}
