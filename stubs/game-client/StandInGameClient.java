/*
 * Stand-in game client for the RaldaNor dashboard. The real game clients are outside programs
 * that are not part of this source; this one plays their part for tries and tests: it prints a
 * few output lines, opens a window with a drawing canvas, and ends when its window is closed.
 * It never calls System.exit: run as its own process, the JVM ends when its last window is
 * disposed; run embedded (roatpkz), closing it must not end the dashboard. JDK only.
 *
 * Build its client.jar (from the repository root):
 *   javac -d /tmp/stand-in-client stubs/game-client/StandInGameClient.java
 *   jar --create --file client.jar --main-class StandInGameClient -C /tmp/stand-in-client .
 */

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class StandInGameClient {
    private StandInGameClient() {
    }

    public static void main(String[] args) {
        System.out.println("Stand-in game client starting");
        System.out.println("Working directory: " + Path.of("").toAbsolutePath());
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Stand-in game client");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(new GameCanvas(), BorderLayout.CENTER);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            System.out.println("Window opened");
        });
    }

    /**
     * The game's drawing surface: a green field with a square in the middle.
     */
    static final class GameCanvas extends JPanel {
        GameCanvas() {
            setPreferredSize(new Dimension(480, 320));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            graphics.setColor(new Color(46, 92, 52));
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(new Color(214, 188, 96));
            graphics.fillRect(getWidth() / 2 - 20, getHeight() / 2 - 20, 40, 40);
            graphics.drawString("Stand-in game client", 12, 20);
        }
    }
}
