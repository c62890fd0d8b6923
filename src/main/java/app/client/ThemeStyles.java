/*
 * Defines a dark palette of shared colors, plus helpers that build fonts and borders and style
 * Swing scroll panes and tables from it. Font family names, four font resource paths, the RGB
 * format string and three private strings are not literals. Each is produced by a call site that a
 * static `bootstrap` method of `StringBootstrap` returns, and that link is cached in one slot of a
 * 12-slot array. Class initialization runs in order: the colors, then the three private strings,
 * then registration of the four fonts. A link failure is stored and thrown again on every later
 * read of its slot.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

public final class ThemeStyles {

    /**
     * Each color is a 24-bit 0xRRGGBB value, so the one-argument constructor makes it fully
     * opaque; 0x111111 gives red, green and blue of 17 each.
     */
    public static final Color darkBackground = new Color(0x111111);
    /**
     * `panelBackground` and `surfaceBackground` share an RGB value but are separate `Color`
     * objects, as are `darkBackground` and `tableBackground`, so compare them with `equals` rather
     * than `==`.
     */
    static final Color panelBackground = new Color(0x1E1E1E);
    public static final Color inputBackground = new Color(0x171717);
    public static final Color surfaceBackground = new Color(0x1E1E1E);
    public static final Color headerBackground = new Color(0x282828);
    public static final Color hoverBackground = new Color(0x232323);
    public static final Color separatorColor = new Color(0x3C3C3C);
    public static final Color tableBackground = new Color(0x111111);
    public static final Color borderColor = new Color(0x4D4D4D);
    static final Color gridColor = new Color(0x171717);
    public static final Color primaryForeground = new Color(0xC6C6C6);
    public static final Color headerForeground = new Color(0xA5A5A5);
    public static final Color mutedForeground = new Color(0x777777);
    /**
     * `withAlpha` and `formatRgb` can derive translucent or text forms of any of these constants
     * without changing the constant itself.
     */
    static final Color accentColor = new Color(0xDC8A00);
    public static final Color warningColor = new Color(0x8A5700);
    static final Color selectionBackground = new Color(0x3A2A12);
    static final Color labelForeground = new Color(0xA5A5A5);
    static final Color successColor = new Color(0x37F046);
    static final Color pendingColor = new Color(0xE6961E);
    static final Color errorColor = new Color(0xE61E1E);
    static final Color successBackground = new Color(0x183A1B);
    static final Color cautionBackground = new Color(0x3A2D16);
    static final Color dangerBackground = new Color(0x3A1818);
    static final Color infoColor = new Color(0x32A0FA);

    /**
     * These three fields are read during class initialization, before the font block runs. Any
     * throwable out of their readers aborts initialization of `ThemeStyles`, and later uses of the
     * class then fail.
     */
    private static final String secretTextC = readSecretTextC();
    private static final String secretTextB = readSecretTextB();
    private static final String secretTextA = readSecretTextA();

    static {
        // Each font is registered once, when the class loads, and in this order. A path with no
        // resource or a broken font file is skipped silently, so the matching family may be
        // unregistered when the create methods ask for it.
        registerFont(readFontPath1());
        registerFont(readFontPath2());
        registerFont(readFontPath3());
        registerFont(readFontPath4());
    }

    /**
     * No instances; all members are static.
     */
    private ThemeStyles() {
    }

    /**
     * The family name comes from slot 8 on each call, though its call site is linked only on the
     * first. Style takes the `Font` PLAIN, BOLD and ITALIC bits and size is in points.
     */
    public static Font createUiFont(int style, int size) {
        return new Font(readUiFontFamily(), style, size);
    }

    /**
     * Same as `createUiFont`, with the family read from slot 9.
     */
    static Font createSecondaryFont(int style, int size) {
        return new Font(readSecondaryFontFamily(), style, size);
    }

    /**
     * Same as `createUiFont`, with the family read from slot 10.
     */
    static Font createDisplayFont(int style, int size) {
        return new Font(readDisplayFontFamily(), style, size);
    }

    /**
     * A null stream means no resource at that path, so the method returns without error.
     * `FontFormatException` and `IOException` are swallowed, and try-with-resources closes the
     * stream on every path.
     */
    private static void registerFont(String resourcePath) {
        try (InputStream stream = ThemeStyles.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return;
            }
            // `registerFont` returns false when a font of that name is already known, and that
            // result is ignored, so repeat registration is harmless.
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT, stream));
        } catch (FontFormatException | IOException ignored) {
        }
    }

    /**
     * Builds a new one-pixel line border in `borderColor` on every call rather than sharing one
     * instance.
     */
    static Border createOutlineBorder() {
        return BorderFactory.createLineBorder(borderColor);
    }

    static Border createGridBorder() {
        return BorderFactory.createLineBorder(gridColor);
    }

    /**
     * The outer line is one pixel and the empty border adds the given insets inside it. For (4, 8,
     * 4, 8), content starts 5 pixels from the top edge and 9 from the left.
     */
    static Border createPaddedBorder(int top, int left, int bottom, int right) {
        return BorderFactory.createCompoundBorder(
                createOutlineBorder(),
                BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    /**
     * Alpha must lie in 0–255, or the `Color` constructor throws `IllegalArgumentException`. For
     * example, `withAlpha(accentColor, 128)` gives (220, 138, 0, 128).
     */
    static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * The format comes from slot 11 and receives three int arguments in red, green, blue order. A
     * format that does not fit three ints makes `String.format` throw.
     */
    static String formatRgb(Color color) {
        return String.format(readRgbFormat(), color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * The border, viewport and both scroll bars are styled, but only the vertical bar gets a unit
     * increment of 14 pixels per arrow click or wheel step.
     */
    static void styleScrollPane(JScrollPane pane) {
        pane.setBorder(createGridBorder());
        pane.getViewport().setBackground(headerBackground);
        pane.getVerticalScrollBar().setBackground(headerBackground);
        pane.getHorizontalScrollBar().setBackground(headerBackground);
        pane.getVerticalScrollBar().setUnitIncrement(14);
    }

    /**
     * Fills the viewport so the table background covers the empty area below the last row. It uses
     * 30-pixel rows, horizontal grid lines only in `gridColor`, and zero intercell spacing so cell
     * backgrounds meet. The header gets a bold 11-point font and a one-pixel bottom line in
     * `borderColor`.
     */
    static void styleTable(JTable table) {
        table.setFillsViewportHeight(true);
        table.setRowHeight(30);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(true);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setBackground(tableBackground);
        table.setForeground(primaryForeground);
        table.setSelectionBackground(selectionBackground);
        table.setSelectionForeground(primaryForeground);
        table.setGridColor(gridColor);
        table.setFont(createUiFont(Font.PLAIN, 12));
        table.getTableHeader().setBackground(headerBackground);
        table.getTableHeader().setForeground(headerForeground);
        table.getTableHeader().setFont(createUiFont(Font.BOLD, 11));
        table.getTableHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor));
    }

    /**
     * Only clears opacity, so whatever the parent paints shows through the component's background.
     */
    static void makeTransparent(JComponent component) {
        component.setOpaque(false);
    }

    // Caches each resolved call site or bootstrap handle, or the linkage error raised while resolving it.
    private static final class LinkageCell {
        /**
         * Slot 1 holds the bootstrap handle; slots 0 and 2–11 each hold one reader's call site. A
         * null slot means not yet resolved.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(12);
        /**
         * Holds a `CallSite` or a `MethodHandle`. When `error` is set, `value` is null and is
         * never returned.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` only fills an empty slot, so when threads race, the first stored cell
         * wins and every caller gets that cell back. A later error never replaces an earlier
         * success.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same stored error instance on every read, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * `arguments` holds the lookup, name and expected `MethodType` at indexes 0–2, followed by
         * the extra bootstrap arguments. A result that is not a `CallSite`, or whose target type
         * differs from index 2, raises an exception that is not an `Error`, so it is wrapped in
         * `BootstrapMethodError`. `Error`s pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or whose first parameter is
         * not `Lookup`. Index 2 must be a `Class`, and the bootstrap result is passed through an
         * identity handle of that class, which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a `LinkageError` is returned as is. Otherwise
         * `IllegalAccessException`, `NoSuchMethodException` and `NoSuchFieldException` map to
         * their matching errors, and any other type becomes `IncompatibleClassChangeError`. The
         * new error's cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // At each call site `T` is inferred as `RuntimeException`, so no checked exception
            // needs declaring. The return type only lets callers write `throw pass(...)`, so their
            // methods type-check with no return after the catch.
            throw (T) thrown;
        }
    }

    /**
     * Each reader follows this pattern. The first call links a call site through `bootstrapHandle`
     * and keeps it in its slot, and every call then invokes the cached target. Concurrent first
     * calls may each link, but only one result is kept.
     */
    private static String readSecretTextC() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        0,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -1143926301),
                        null);
            } catch (LinkageError error) {
                // Stores the error, so every later call to this reader throws the same
                // `LinkageError`.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` needs the exact type ()String. `site` has already checked the target
            // against `stringSupplierType`, and the `(String)` cast fixes the call's return type
            // to match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, is rethrown unchanged.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Resolves the static `StringBootstrap.bootstrap` once into slot 1. Reflective lookup failures
     * are converted by `failure` and stored, so every reader then fails with the same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Gives (`Lookup`, `String`, `MethodType`, `String`, `int`) returning `CallSite`, in the same
     * order as the five arguments each reader passes to `site`.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class, int.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Gives a no-argument type returning `String`; each linked target must have exactly this type.
     */
    private static MethodType stringSupplierType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as `readSecretTextC`, using slot 2.
     */
    private static String readSecretTextB() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        2,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -1390771053),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, using slot 3.
     */
    private static String readSecretTextA() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        3,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -1872491408),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, using slot 4; gives the first font resource path passed to `registerFont`.
     */
    private static String readFontPath1() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        4,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -151582540),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 5, second font path.
     */
    private static String readFontPath2() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        5,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                716634590),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 6, third font path.
     */
    private static String readFontPath3() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        6,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -1876609094),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 7, fourth font path.
     */
    private static String readFontPath4() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        7,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                1604468182),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies the family name used by `createUiFont`.
     */
    private static String readUiFontFamily() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        8,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -80213058),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the family name used by `createSecondaryFont`.
     */
    private static String readSecondaryFontFamily() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        9,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                46734933),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 10; supplies the family name used by `createDisplayFont`.
     */
    private static String readDisplayFontFamily() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        10,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                2043113073),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 11, the last array slot; supplies the format string used by `formatRgb`.
     */
    private static String readRgbFormat() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                        11,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringSupplierType(),
                                "",
                                -497960836),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
}
