/*
 * Hides the given window each time it is shown, but only while the adapter's activeWindow field
 * still refers to that same window; the hide is queued on the Swing event thread.
 */
package com.raldanor.servers.roatpkz.adapter;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

final
class RoatPkzEmbeddedAdapter$1 extends ComponentAdapter {

    private Window window;
    private RoatPkzEmbeddedAdapter adapter;

    RoatPkzEmbeddedAdapter$1(RoatPkzEmbeddedAdapter adapter, Window window) {
        super();
        this.adapter = adapter;
        this.window = window;
    }

    @Override
    public final void componentShown(ComponentEvent ev) {
        // Compared by identity, so a window that is no longer the adapter's active one stays
        // visible.
        if (this.adapter.activeWindow == this.window) {
            final Window w = this.window;
            SwingUtilities.invokeLater(() -> {
                w.setVisible(false);
            });
        }
    }
}
