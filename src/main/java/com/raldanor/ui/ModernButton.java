/*
 * Paints a flat rounded button itself and lets JButton draw only the label. The constructor turns
 * off Swing's own fill, border and focus painting, and paintComponent fills and outlines the shape
 * before handing over to the superclass.
 */
package com.raldanor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Flat rounded button: PRIMARY is filled with the accent colour, SECONDARY with a dark fill.
 */
final class ModernButton extends JButton {
    enum Kind {
        PRIMARY,
        SECONDARY
    }

    private final Kind kind;

    ModernButton(String text, Kind kind) {
        super(text);
        this.kind = kind;
        this.setContentAreaFilled(false);
        this.setFocusPainted(false);
        this.setBorderPainted(false);
        this.setOpaque(false);
        this.setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 14));
        this.setFont(ModernTheme.font(12));
        // Primary text is dark because its fill is the bright accent.
        this.setForeground(kind == Kind.PRIMARY ? ModernTheme.darkBackground : ModernTheme.textPrimary);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = this.kind == Kind.PRIMARY ? ModernTheme.accentColor : ModernTheme.titleBarBackground;
        // A disabled button ignores rollover, so it keeps the flat disabled fill even under the
        // mouse.
        if (!this.isEnabled()) {
            fill = ModernTheme.fieldDisabled;
        } else if (this.getModel().isRollover()) {
            fill = fill.brighter();
        }
        g2.setColor(fill);
        // Width and height minus one keep the outline's right and bottom edges inside the
        // component.
        g2.fillRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 10, 10);
        g2.setColor(ModernTheme.borderColor);
        g2.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 10, 10);
        g2.dispose();
        // Called last so the text lands on top of the painted shape; drawing it first would let
        // the fill cover it.
        super.paintComponent(graphics);
    }
}
