package com.raldanor.core.adapter;

import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A client's surface in the dashboard: its output lines in a read-only text area, newest last.
 */
public final class ProcessSurfacePanel extends JPanel {
    private final JTextArea output = new JTextArea();

    public ProcessSurfacePanel(ServerProfile profile) {
        super(new BorderLayout());
        setName(profile.id());
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(output), BorderLayout.CENTER);
    }

    /**
     * Called on the EDT; scrolls to the added line.
     */
    public final void appendLine(String line) {
        output.append(line + "\n");
        output.setCaretPosition(output.getDocument().getLength());
    }
}
