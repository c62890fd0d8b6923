/*
 * Builds the dashboard's vertical list of server rows, one focusable row per added profile. Each
 * row keeps its profile and gets key and mouse listeners that are handed this panel. The panel
 * wraps the caller's select callback so rows are recoloured before the caller is told. rows()
 * gives callers a snapshot rather than the live list.
 */
package com.raldanor.ui;

import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The dashboard's server list: one row per server of the session. Click or Space selects a row,
 * Enter selects and activates it, a double click activates it; a maintenance row is shown but
 * never activated.
 */
final class ServerListPanel extends JPanel {
    /**
     * Holds the wrapped callback built in the constructor, not the consumer that was passed in, so
     * whoever calls it also gets the highlight.
     */
    final Consumer<ServerProfile> onSelect;
    final Runnable onActivate;
    private final List<ServerRow> rows = new ArrayList<>();

    ServerListPanel(Consumer<ServerProfile> onSelect, Runnable onActivate) {
        // The highlight runs first, so the caller's consumer already sees the chosen row
        // recoloured.
        this.onSelect = profile -> {
            this.highlight(profile);
            onSelect.accept(profile);
        };
        this.onActivate = onActivate;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBackground(ModernTheme.darkBackground);
    }

    /**
     * Each server adds two children, the row and a 2-pixel strut, so the panel holds twice as many
     * components as rows. revalidate lets a list that is already on screen lay itself out again.
     * Adding an equal profile twice gives two rows that highlight together.
     */
    void addServer(ServerProfile profile, boolean maintenance) {
        ServerRow row = new ServerRow(this, profile, maintenance);
        this.rows.add(row);
        this.add(row);
        this.add(Box.createVerticalStrut(2));
        this.revalidate();
    }

    /**
     * An unmodifiable copy, so callers cannot add or remove rows behind the panel's back.
     */
    List<ServerRow> rows() {
        return List.copyOf(this.rows);
    }

    /**
     * Recolours every row. Any row whose profile equals the argument gets the selection colour,
     * and every other row goes back to the window colour. A null profile therefore clears all
     * highlights, and maintenance rows are highlighted like any other.
     */
    private void highlight(ServerProfile profile) {
        for (ServerRow row : this.rows) {
            row.setBackground(row.profile.equals(profile) ? ModernTheme.selectionBackground : ModernTheme.windowBackground);
        }
    }

    static final class ServerRow extends JPanel {
        final ServerProfile profile;
        private final boolean maintenance;

        ServerRow(ServerListPanel panel, ServerProfile profile, boolean maintenance) {
            super(new BorderLayout(8, 0));
            this.profile = profile;
            this.maintenance = maintenance;
            this.setFocusable(true);
            this.setBackground(ModernTheme.windowBackground);
            this.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            // An unbounded width with a 40-pixel cap lets the Y-axis BoxLayout stretch rows
            // sideways without growing them taller.
            this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            JLabel name = new JLabel(profile.displayName());
            name.setForeground(maintenance ? ModernTheme.mutedText : ModernTheme.textPrimary);
            name.setFont(ModernTheme.font(Font.BOLD, 13));
            this.add(name, BorderLayout.CENTER);
            if (maintenance) {
                JLabel status = new JLabel("Maintenance");
                status.setForeground(ModernTheme.accentColor);
                status.setFont(ModernTheme.font(Font.PLAIN, 11));
                this.add(status, BorderLayout.EAST);
            }
            // The listeners get the panel, profile and row so that they can act on this row's
            // server.
            this.addKeyListener(new RowKeyListener(panel, profile, this));
            this.addMouseListener(new RowMouseListener(panel, this, profile));
        }

        boolean isMaintenance() {
            return this.maintenance;
        }
    }
}
