/*
 * Shows a short notice box, a gold title line over pale body lines on a dark rounded panel, both
 * as a transparent Swing component and painted straight onto a separately chosen target component.
 * A BotAction is parsed into a Notice record, which configure hands to the event thread. There
 * applyNotice stores the active flag, title and text in volatile fields that every later paint
 * reads. Once a target is set, an AWT paint-event listener and a 16 ms Swing timer both call
 * refreshOverlay, which repaints this component and also draws onto the target's own Graphics, so
 * the box reappears after the target paints. Each literal string comes from a stringN helper that
 * links a call site through StringBootstrap once per cell index and caches either the CallSite or
 * the linkage error in a shared atomic array.
 */
package app.client;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.security.StringBootstrap;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.PaintEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Non-opaque and hidden until a notice is applied. It never claims mouse hits, so it can sit over
 * other components without taking their input.
 */
final class NoticeOverlay extends JComponent {
    private static final long serialVersionUID = 1L;
    /**
     * Translucent fill (alpha 156 of 255) keeps the target partly visible under the box. The
     * border is also translucent, at 190.
     */
    private static final Color shadowColor = new Color(0, 0, 0, 156);
    private static final Color borderColor = new Color(245, 191, 66, 190);
    /**
     * Used for whichever line ends up first in the box. textColor is used for every following
     * line.
     */
    private static final Color titleColor = new Color(255, 218, 112);
    private static final Color textColor = new Color(238, 243, 232);

    /**
     * Fires on the event thread about every 16 ms, roughly 60 times a second, while running.
     * updateTimer is the only place it is started, and removeNotify also stops it.
     */
    private final Timer repaintTimer = new Timer(16, event -> refreshOverlay());
    /**
     * Kept in a field because removeAWTEventListener needs the same instance that was added. A
     * fresh this::onAwtEvent would be a different object and would not be removed.
     */
    private final AWTEventListener eventListener = this::onAwtEvent;

    /**
     * Component the overlay draws onto directly. It is volatile because the AWT listener and the
     * painting code read it, and each reader copies it to a local before checking for null.
     */
    private volatile Component target;
    /**
     * True while eventListener is registered with the toolkit, so the listener is never added
     * twice or removed when absent.
     */
    private volatile boolean listening;
    /**
     * True only when the applied notice is enabled and has non-blank text. It gates the timer,
     * refreshOverlay and paintOnTarget.
     */
    private volatile boolean active;
    /**
     * These defaults from string0 and string1 hold until the first notice is applied.
     */
    private volatile String title = string0();
    private volatile String text = string1();

    NoticeOverlay() {
        setOpaque(false);
        setVisible(false);
        // Repeats is set explicitly so the timer keeps firing until updateTimer stops it.
        repaintTimer.setRepeats(true);
    }

    ActionResult configure(BotAction action) {
        // Parses the action and hands the resulting Notice to the overload below.
        return configure(parseNotice(action));
    }

    ActionResult configure(Notice notice) {
        // applyNotice changes Swing state, so it runs later on the event thread. The result below
        // is returned at once, before the notice is shown.
        SwingUtilities.invokeLater(() -> applyNotice(notice));
        // The message depends only on notice.enabled(). A notice with blank text still gets the
        // string2 message, even though applyNotice leaves it inactive.
        return ActionResult.accepted(notice.enabled() ? string2() : string3());
    }

    /**
     * Reads the enabled flag from the attribute keyed by string4, defaulting to true. It trims the
     * action target as the payload and forces enabled off when the payload matches one of three
     * words, ignoring case. Example: target "  X " becomes payload "X", which also becomes the
     * title unless the string9 attribute is present.
     */
    static Notice parseNotice(BotAction action) {
        Map<String, String> attrs = action.attributes();
        boolean enabled = readBoolean(attrs, string4(), true);
        // A null target falls back to string5, so the comparisons and the default title below
        // never see null.
        String payload = action.target() == null ? string5() : action.target().trim();
        if (payload.equalsIgnoreCase(string6()) || payload.equalsIgnoreCase(string7()) || payload.equalsIgnoreCase(string8())) {
            enabled = false;
        }
        String noticeTitle = attrs.getOrDefault(string9(), payload);
        // Text comes only from the string10 attribute, else string11. The payload is never used as
        // text.
        String noticeText = attrs.getOrDefault(string10(), string11());
        return new Notice(enabled, noticeTitle, noticeText);
    }

    /**
     * Any existing listener is removed first, then a new one is registered only for a non-null
     * component. Passing null therefore detaches completely and stops the timer. Unlike configure,
     * this method does not move its work onto the event thread itself.
     */
    void setDirectPaintTarget(Component component) {
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            listening = false;
        }

        target = component;
        if (component != null) {
            // PAINT_EVENT_MASK limits callbacks to paint events. onAwtEvent still filters by
            // source because the listener sees every component's paint events.
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.PAINT_EVENT_MASK);
            listening = true;
        }
        // Timer state is rechecked before the first refresh, so the timer runs only if a notice is
        // already active.
        updateTimer();
        refreshOverlay();
    }

    void disableOverlay() {
        // Applies a disabled notice synchronously on the calling thread. This hides the component
        // and repaints the target over the earlier drawing.
        applyNotice(Notice.disabled());
    }

    @Override
    public boolean contains(int x, int y) {
        // Reporting no point as inside makes Swing's hit testing skip this component, so mouse
        // events reach whatever lies beneath the overlay.
        return false;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Calling super first lets the non-opaque component do its default painting before the box
        // is drawn over it.
        super.paintComponent(graphics);
        paintOverlay(graphics);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // After joining a hierarchy, this restarts the timer that removeNotify stopped, if a
        // notice is active and a target is set.
        updateTimer();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Stops repaints while the component is detached. The target listener stays registered.
        if (repaintTimer.isRunning()) {
            repaintTimer.stop();
        }
    }

    private void applyNotice(Notice notice) {
        // A notice counts as active only when it is enabled and its text is non-null and
        // non-blank. An enabled notice with blank text therefore hides the overlay.
        active = notice.enabled() && notice.text() != null && !notice.text().isBlank();
        // The title is trimmed but the text is stripped. Null values fall back to string12 and
        // string13, so the fields are never null.
        title = notice.title() == null ? string12() : notice.title().trim();
        text = notice.text() == null ? string13() : notice.text().strip();
        // Fields are set before setVisible and updateTimer because updateTimer and refreshOverlay
        // read active.
        setVisible(active);
        updateTimer();
        if (active) {
            refreshOverlay();
        } else {
            // When turning off, both this component and the target are repainted, so the box drawn
            // earlier onto the target's graphics is painted over.
            repaint();
            Component component = target;
            if (component != null) {
                component.repaint();
            }
        }
    }

    private void updateTimer() {
        // The timer runs exactly when there is something to draw and a target to draw it on. Start
        // and stop are guarded, so repeated calls are harmless.
        if (active && target != null) {
            if (!repaintTimer.isRunning()) {
                repaintTimer.start();
            }
            return;
        }
        if (repaintTimer.isRunning()) {
            repaintTimer.stop();
        }
    }

    /**
     * Called for every paint event the toolkit dispatches. Only PAINT and UPDATE events from the
     * current target trigger a redraw.
     */
    private void onAwtEvent(AWTEvent event) {
        Component component = target;
        // Compares by identity against a local copy, because the target may change between reads.
        if (component == null || event.getSource() != component) {
            return;
        }
        int id = event.getID();
        if (id == PaintEvent.PAINT || id == PaintEvent.UPDATE) {
            // Queued rather than run inline, so the redraw comes after the target has processed
            // this paint event.
            EventQueue.invokeLater(this::refreshOverlay);
        }
    }

    /**
     * Shared by the timer, the listener and state changes. It does nothing while inactive;
     * otherwise it schedules this component's own repaint and draws onto the target immediately.
     */
    private void refreshOverlay() {
        if (!active) {
            return;
        }
        repaint();
        paintOnTarget();
    }

    // Draws the overlay straight onto the target component's graphics.
    private void paintOnTarget() {
        Component component = target;
        // Skips a target that is not on screen. It rechecks active because the notice may have
        // been turned off since the caller's check.
        if (component == null || !component.isShowing() || !active) {
            return;
        }
        // getGraphics can return null, for example when the component is not displayable. The
        // Graphics it returns is owned here and must be disposed.
        Graphics graphics = component.getGraphics();
        if (graphics == null) {
            return;
        }
        try {
            // Clipping to the target's bounds keeps the box inside the target even when the box is
            // wider.
            graphics.setClip(0, 0, component.getWidth(), component.getHeight());
            paintOverlay(graphics);
        } finally {
            graphics.dispose();
        }
    }

    void paintOverlay(Graphics graphics) {
        // Builds a Notice from the three volatile fields, so the static painter applies the same
        // rules to live state. The box always lands at 4,4 in the given graphics.
        paintNotice(graphics, new Notice(active, title, text));
    }

    /**
     * Static, so it can paint any Notice. It returns without drawing for a null, disabled or
     * blank-text notice, mirroring the active test in applyNotice.
     */
    static void paintNotice(Graphics graphics, Notice notice) {
        if (notice == null || !notice.enabled() || notice.text() == null || notice.text().isBlank()) {
            return;
        }
        // Works on a copy, so the antialias hint and font set here do not leak into the caller's
        // Graphics. The copy is disposed in finally, including on the early return.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The font family comes from string14. Bold at 11 points sets the line height and
            // widths that drawBox measures.
            g.setFont(new java.awt.Font(string14(), java.awt.Font.BOLD, 11));
            List<String> lines = splitLines(notice);
            if (lines.isEmpty()) {
                return;
            }
            drawBox(g, 4, 4, lines);
        } finally {
            g.dispose();
        }
    }

    /**
     * Builds the box lines: the trimmed title if non-blank, then each non-blank piece of the
     * stripped text. Example: title "A" and a text that splits into "b", "" and "c" give the lines
     * A, b, c.
     */
    private static List<String> splitLines(Notice notice) {
        List<String> lines = new ArrayList<>();
        String heading = notice.title() == null ? string15() : notice.title().trim();
        // A blank title adds no line, so the first body line then takes the title colour in
        // drawBox.
        if (!heading.isBlank()) {
            lines.add(heading);
        }
        String body = notice.text() == null ? string17() : notice.text().strip();
        // String.split treats the string16 value as a regular expression and drops trailing empty
        // pieces. The loop below also skips blank pieces anywhere.
        String[] rawLines = body.split(string16());
        for (String rawLine : rawLines) {
            if (!rawLine.isBlank()) {
                lines.add(rawLine);
            }
        }
        return lines;
    }

    /**
     * Sizes the box from the widest line and the font's line height, fills and outlines it with
     * 6-pixel rounded corners, then draws each line on its baseline. Example: widths 80 and 120,
     * height 14, ascent 11, at 4,4 give a box 132 by 36 with baselines at y 19 and 33.
     */
    private static void drawBox(Graphics2D g, int x, int y, List<String> lines) {
        java.awt.FontMetrics metrics = g.getFontMetrics();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        int lineHeight = metrics.getHeight();
        int paddingX = 6;
        int paddingY = 4;
        int height = lines.size() * lineHeight + paddingY * 2;
        g.setColor(shadowColor);
        g.fillRoundRect(x, y, width + paddingX * 2, height, 6, 6);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width + paddingX * 2, height, 6, 6);
        // Adding the ascent turns the top padding edge into the first text baseline, which is the
        // y that drawString expects.
        int currentY = y + paddingY + metrics.getAscent();
        for (int i = 0; i < lines.size(); i++) {
            // Index 0 gets titleColor whether or not it came from the title.
            g.setColor(i == 0 ? titleColor : textColor);
            g.drawString(lines.get(i), x + paddingX, currentY);
            currentY += lineHeight;
        }
    }

    private static boolean readBoolean(Map<String, String> attrs, String key, boolean fallback) {
        String value = attrs.get(key);
        // A missing key returns the fallback. Any present value other than "true" (case ignored)
        // parses as false, so an empty or misspelled value disables.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    // Each stringN() links a call site through StringBootstrap once and caches it in its cell.
    private static String string0() {
        // A null cell means no thread has linked this site yet.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // site calls the bootstrap with a lookup, a name, the no-argument String type, a
                // string and an int. Sibling helpers differ only in their cell index and that int.
                linked = CallSiteCell.keep(0,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1922153978),
                        null);
            } catch (LinkageError error) {
                // A linkage failure, including one rethrown from bootstrapHandle, is cached in the
                // cell. Later calls then rethrow the same error instead of retrying.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // The String cast with no arguments matches stringType exactly, as invokeExact
            // requires. site has already checked the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged. The throw keyword only satisfies the
            // compiler.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method in StringBootstrap once and caches the handle in cell 1.
     * All outer stringN helpers share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become the matching LinkageError before caching, so
                // callers see only one kind of error.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order must match the arguments site passes: lookup, name, method type,
        // string and int, returning a CallSite.
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType stringType() {
        Class<?>[] params = new Class<?>[]{};
        // No-argument String type. site compares the returned target's type against this value.
        return MethodType.methodType(String.class, params);
    }

    /**
     * Initial body text for the text field; uses cell 2.
     */
    private static String string1() {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1872327486),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Message configure returns for an enabled notice; uses cell 3.
     */
    private static String string2() {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", -1979013346), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Message configure returns for a disabled notice; uses cell 4.
     */
    private static String string3() {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 1097572707), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Attribute key read by parseNotice for the enabled flag; uses cell 5.
     */
    private static String string4() {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", -1570644358), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Payload used when the action has no target; uses cell 6.
     */
    private static String string5() {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -140625406),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * First payload that forces a notice off, compared ignoring case; uses cell 7.
     */
    private static String string6() {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 1989910791), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Second payload that forces a notice off; uses cell 8.
     */
    private static String string7() {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 468643528), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Third payload that forces a notice off; uses cell 9.
     */
    private static String string8() {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 1268489002), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Attribute key for the title; uses cell 10.
     */
    private static String string9() {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        1887436083), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Attribute key for the text; uses cell 11.
     */
    private static String string10() {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        1541266328), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Text used when the text attribute is absent; uses cell 12.
     */
    private static String string11() {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -994017096),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Title stored by applyNotice for a null title; uses cell 13.
     */
    private static String string12() {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 959525258),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Text stored by applyNotice for null text; uses cell 14.
     */
    private static String string13() {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -918323378),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Font family name for the box; uses cell 15.
     */
    private static String string14() {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", -1621334051), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Heading used by splitLines for a null title; uses cell 16.
     */
    private static String string15() {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 111119275),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Split pattern for the body; uses cell 17.
     */
    private static String string16() {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        720519576), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Body used by splitLines for null text; uses cell 18.
     */
    private static String string17() {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(18,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1867900979),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Immutable request passed from parsing to applyNotice, and built from the live fields for
     * painting. Fields may be null, and each reader supplies its own fallback.
     */
    record Notice(boolean enabled, String title, String text) {
        static Notice disabled() {
            // Used by disableOverlay. Since enabled is false, the title and text only matter as
            // the values stored in the fields.
            return new Notice(false, string18(), string19());
        }

        /**
         * Uses cell 19 and its own bootstrap handle in cell 20, following the same link-once
         * pattern as the outer helpers.
         */
        private static String string18() {
            CallSiteCell linked = CallSiteCell.cells.get(19);
            if (linked == null) {
                try {
                    linked = CallSiteCell.keep(19,
                            CallSiteCell.site(noticeBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noticeStringType(), "",
                            576341231), null);
                } catch (LinkageError error) {
                    linked = CallSiteCell.keep(19, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact();
            } catch (Throwable thrown) {
                throw CallSiteCell.pass(thrown);
            }
        }

        /**
         * Same lookup as bootstrapHandle, but cached separately in cell 20.
         */
        private static MethodHandle noticeBootstrapHandle() {
            CallSiteCell linked = CallSiteCell.cells.get(20);
            if (linked == null) {
                try {
                    linked = CallSiteCell.keep(20,
                            MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", noticeBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = CallSiteCell.keep(20, null, CallSiteCell.failure(error));
                } catch (LinkageError error) {
                    linked = CallSiteCell.keep(20, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType noticeBootstrapType() {
            Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
            return MethodType.methodType(CallSite.class, params);
        }

        private static MethodType noticeStringType() {
            Class<?>[] params = new Class<?>[]{};
            return MethodType.methodType(String.class, params);
        }

        /**
         * Uses cell 21, the last slot of the 22-cell array.
         */
        private static String string19() {
            CallSiteCell linked = CallSiteCell.cells.get(21);
            if (linked == null) {
                try {
                    linked = CallSiteCell.keep(21,
                            CallSiteCell.site(noticeBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noticeStringType(), "",
                            -446221730), null);
                } catch (LinkageError error) {
                    linked = CallSiteCell.keep(21, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact();
            } catch (Throwable thrown) {
                throw CallSiteCell.pass(thrown);
            }
        }
    }

    // Holds a linked value or the linkage error, once per cell index.
    private static final class CallSiteCell {
        /**
         * One slot per call site or handle, indexes 0 to 21. A helper using an index past 21 would
         * get IndexOutOfBoundsException from the array.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(22);

        /**
         * At most one of value and error is meaningful; a non-null error means the link failed.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // Only the first writer for an index wins. A losing thread discards its own cell and
            // returns the winner's, so all threads share one CallSite or one error per index even
            // if two link at once.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // Rethrows a cached failure on every call, so a broken link keeps failing the same
                // way.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and checks that it returned a CallSite
         * whose target type equals extra[2], the requested MethodType. Errors pass through
         * unchanged. Any other throwable, including the two check failures here, is wrapped in
         * BootstrapMethodError, a LinkageError the callers cache.
         */
        static Object site(MethodHandle bootstrap, Object... extra) {
            try {
                Object site = bootstrap.invokeWithArguments(extra);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(extra[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... extra) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) extra[2])
                        .invoke(bootstrap.invokeWithArguments(extra));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise access, method and field lookups map to their Error
         * counterparts, and anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError rethrow = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                rethrow = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                rethrow = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                rethrow = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original's own cause when present, else the original exception
            // itself.
            rethrow.initCause(error.getCause() == null ? error : error.getCause());
            return rethrow;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
