/*
 * Mouse handling for one server row: every click focuses the row and selects its profile, and a
 * double click also activates it unless the row is in maintenance.
 */
package com.raldanor.ui;

import com.raldanor.core.ServerProfile;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowMouseListener extends MouseAdapter {
    final ServerProfile profile;
    final ServerListPanel.ServerRow row;
    final ServerListPanel panel;

    RowMouseListener(ServerListPanel panel, ServerListPanel.ServerRow row, ServerProfile profile) {
        this.panel = panel;
        this.row = row;
        this.profile = profile;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        row.requestFocusInWindow();
        panel.onSelect.accept(profile);
        // Counts above 2, as in a triple click, activate again.
        if (e.getClickCount() >= 2 && !row.isMaintenance()) {
            panel.onActivate.run();
        }
    }
}
