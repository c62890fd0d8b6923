/*
 * Holds the shared colour constants and builds fonts on demand. Everything is static, and the
 * private constructor keeps the class from being instantiated.
 */
package com.raldanor.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * The program's colours and fonts: a dark theme with an amber accent. Fonts use the JDK's logical
 * sans-serif family, so nothing has to be installed.
 */
final class ModernTheme {
    static final Color darkBackground = new Color(0x111111);
    static final Color windowBackground = new Color(0x1E1E1E);
    static final Color titleBarBackground = new Color(0x282828);
    static final Color fieldBackground = new Color(0x171717);
    static final Color fieldDisabled = new Color(0x111111);
    static final Color fieldBorder = new Color(0x4D4D4D);
    /**
     * Focus border, accent and link share one amber value but are separate constants, so changing
     * one leaves the others as they are.
     */
    static final Color fieldFocusBorder = new Color(0xDC8A00);
    static final Color borderColor = new Color(0x4D4D4D);
    static final Color gridColor = new Color(0x171717);
    static final Color textPrimary = new Color(0xC6C6C6);
    static final Color textSecondary = new Color(0xA5A5A5);
    static final Color labelColor = new Color(0xA5A5A5);
    static final Color mutedText = new Color(0x777777);
    static final Color accentColor = new Color(0xDC8A00);
    static final Color linkColor = new Color(0xDC8A00);
    static final Color selectionBackground = new Color(0x3A2A12);

    private ModernTheme() {
    }

    static Font font(int size) {
        // The one-argument form is always bold; plain text needs the two-argument form with
        // Font.PLAIN.
        return font(Font.BOLD, size);
    }

    static Font font(int style, int size) {
        // Each call builds a new Font; style is a Font constant such as Font.BOLD (1) or
        // Font.PLAIN (0).
        return new Font(Font.SANS_SERIF, style, size);
    }
}
