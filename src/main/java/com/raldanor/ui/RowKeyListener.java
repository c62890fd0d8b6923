/*
 * Keyboard handling for one server row: Space selects the row's profile, and Enter selects it and
 * then activates it unless the row is in maintenance.
 */
package com.raldanor.ui;

import com.raldanor.core.ServerProfile;

import java.awt.event.KeyAdapter;

class RowKeyListener extends KeyAdapter {
    final ServerProfile profile;
    final ServerListPanel.ServerRow row;
    final ServerListPanel panel;

    RowKeyListener(ServerListPanel panel, ServerProfile profile, ServerListPanel.ServerRow row) {
        this.panel = panel;
        this.profile = profile;
        this.row = row;
    }

    @Override
    public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE) {
            panel.onSelect.accept(profile);
        } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            panel.onSelect.accept(profile);
            // A maintenance row is still selected by Enter; only activation is skipped.
            if (!row.isMaintenance()) {
                panel.onActivate.run();
            }
        }
    }
}
