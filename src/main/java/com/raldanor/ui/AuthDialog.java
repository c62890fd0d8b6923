package com.raldanor.ui;

import com.raldanor.auth.AuthClient;
import com.raldanor.auth.AuthException;
import com.raldanor.auth.AuthPreferences;
import com.raldanor.auth.AuthSession;
import com.raldanor.update.UpdateClient;
import com.raldanor.update.UpdateException;
import com.raldanor.update.RaldaNorVersion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class AuthDialog extends JFrame {

    private static final URI dashboardUrl = URI.create("https://portal.example/dashboard");

    final AuthClient authClient;
    final UpdateClient updateClient;
    private final RoundedTextField usernameField = new RoundedTextField();
    final RoundedPasswordField passwordField = new RoundedPasswordField();
    private final JCheckBox rememberUsernameBox = new JCheckBox("Remember username");
    private final JCheckBox rememberAuthBox = new JCheckBox("Remember auth");
    private final JButton getAuthCodeButton = new JButton("Get Auth Code");
    final JLabel statusLabel = new JLabel("Enter your RaldaNor account credentials.");
    private final ModernButton loginButton = new ModernButton("Login", ModernButton.Kind.PRIMARY);
    private final ModernButton cancelButton = new ModernButton("Cancel", ModernButton.Kind.SECONDARY);
    AuthSession session;
    SecondaryLoop modalLoop;
    private boolean roundedShapeEnabled = true;

    AuthDialog(AuthClient client, UpdateClient updates) {
        super("RaldaNor Login");
        this.authClient = client;
        this.updateClient = updates;
        this.setUndecorated(true);
        this.getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        this.getRootPane().putClientProperty("JRootPane.titleBarBackground", ModernTheme.titleBarBackground);
        this.getRootPane().putClientProperty("JRootPane.titleBarForeground", ModernTheme.textPrimary);
        if (UiAssets.appIcon() != null) {
            this.setIconImage(UiAssets.appIcon());
        }
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        final AuthDialog dialog = this;
        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(ModernTheme.windowBackground);
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        JPanel title = new JPanel(new GridBagLayout());
        title.setOpaque(false);
        JPanel logoRow = new JPanel(new BorderLayout(12, 0));
        logoRow.setOpaque(false);
        logoRow.add(new LogoMark(42), BorderLayout.WEST);

        JPanel titleText = new JPanel();
        titleText.setOpaque(false);
        titleText.setLayout(new BoxLayout(titleText, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel("RaldaNor");
        titleLabel.setForeground(ModernTheme.textPrimary);
        titleLabel.setFont(ModernTheme.font(28));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel versionLabel = new JLabel("v" + RaldaNorVersion.version());
        versionLabel.setForeground(ModernTheme.textSecondary.darker());
        versionLabel.setFont(ModernTheme.font(Font.PLAIN, 9));
        versionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titleText.add(titleLabel);
        titleText.add(versionLabel);
        logoRow.add(titleText, BorderLayout.CENTER);
        title.add(logoRow);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        AuthDialog.styleTextField(this.usernameField);
        AuthDialog.styleTextField(this.passwordField);
        AuthDialog.styleCheckBox(this.rememberUsernameBox);
        AuthDialog.styleCheckBox(this.rememberAuthBox);
        this.getAuthCodeButton.setOpaque(false);
        this.getAuthCodeButton.setContentAreaFilled(false);
        this.getAuthCodeButton.setBorderPainted(false);
        this.getAuthCodeButton.setFocusPainted(false);
        this.getAuthCodeButton.setForeground(ModernTheme.linkColor);
        this.getAuthCodeButton.setFont(ModernTheme.font(Font.BOLD, 11));
        this.getAuthCodeButton.setBorder(BorderFactory.createEmptyBorder());
        this.getAuthCodeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.getAuthCodeButton.setToolTipText("Open the RaldaNor dashboard");
        this.getAuthCodeButton.addActionListener(e -> AuthDialog.openDashboard(dialog));
        this.rememberUsernameBox.setSelected(AuthPreferences.isRememberUsername());
        this.rememberAuthBox.setSelected(AuthPreferences.isRememberAuth());
        this.usernameField.setText(AuthPreferences.getUsername());
        this.passwordField.setText(AuthPreferences.getAuthCode());
        AuthDialog.addFormRow(fields, 0, "Username", this.usernameField, null);
        AuthDialog.addFormRow(fields, 1, "Auth code", this.passwordField, this.getAuthCodeButton);
        AuthDialog.fixFormWidth(fields);

        JPanel preferences = new JPanel(new GridBagLayout());
        preferences.setOpaque(false);
        this.rememberUsernameBox.addActionListener(e -> {
            if (!dialog.rememberUsernameBox.isSelected()) {
                AuthPreferences.clearRememberUsername();
            }
        });
        this.rememberAuthBox.addActionListener(e -> {
            if (!dialog.rememberAuthBox.isSelected()) {
                AuthPreferences.clearRememberAuth();
            }
        });
        preferences.add(this.rememberUsernameBox, AuthDialog.createCellConstraints(0));
        preferences.add(this.rememberAuthBox, AuthDialog.createCellConstraints(1));
        AuthDialog.fixFormWidth(preferences);

        this.statusLabel.setForeground(ModernTheme.textSecondary);
        this.statusLabel.setFont(ModernTheme.font(Font.BOLD, 12));
        this.statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        Dimension messageSize = this.statusLabel.getPreferredSize();
        Dimension statusSize = new Dimension(340, messageSize.height);
        this.statusLabel.setPreferredSize(statusSize);
        this.statusLabel.setMaximumSize(statusSize);

        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.setOpaque(false);
        this.loginButton.setPreferredSize(new Dimension(116, 34));
        this.cancelButton.setPreferredSize(new Dimension(96, 34));
        this.loginButton.addActionListener(e -> {
            String username = dialog.usernameField.getText();
            char[] first = dialog.passwordField.getPassword();
            char[] second = dialog.rememberAuthBox.isSelected() ? Arrays.copyOf(first, first.length) : new char[0];
            boolean rememberUser = dialog.rememberUsernameBox.isSelected();
            boolean rememberAuth = dialog.rememberAuthBox.isSelected();
            dialog.setBusy(true, "Checking subscription...");
            SwingWorker<AuthSession, Void> worker = new SwingWorker<AuthSession, Void>(){

                @Override
                protected final AuthSession doInBackground() throws AuthException {
                    return dialog.authClient.login(username, first);
                }

                @Override
                protected final void done() {
                    try {
                        dialog.session = this.get();
                        AuthPreferences.save(dialog.session.username, second, rememberUser, rememberAuth);
                        dialog.dispose();
                    }
                    catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        dialog.setBusy(false, "Login interrupted.");
                    }
                    catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        dialog.setBusy(false, cause == null ? "Login failed." : cause.getMessage());
                        dialog.passwordField.setText("");
                        dialog.passwordField.requestFocusInWindow();
                    }
                    finally {
                        Arrays.fill(first, '\u0000');
                        Arrays.fill(second, '\u0000');
                    }
                }
            };
            worker.execute();
        });
        this.cancelButton.addActionListener(e -> dialog.dispose());
        buttons.add(this.cancelButton, AuthDialog.createCellConstraints(0));
        buttons.add(this.loginButton, AuthDialog.createCellConstraints(1));

        JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));
        this.statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
        footer.add(this.statusLabel);
        footer.add(Box.createVerticalStrut(12));
        footer.add(buttons);
        AuthDialog.fixFormWidth(footer);

        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        fields.setAlignmentX(Component.CENTER_ALIGNMENT);
        preferences.setAlignmentX(Component.CENTER_ALIGNMENT);
        footer.setAlignmentX(Component.CENTER_ALIGNMENT);
        form.add(title);
        form.add(Box.createVerticalStrut(18));
        form.add(fields);
        form.add(Box.createVerticalStrut(9));
        form.add(preferences);
        form.add(Box.createVerticalStrut(16));
        form.add(footer);
        AuthDialog.fixFormWidth(form);

        GridBagConstraints rootConstraints = new GridBagConstraints();
        rootConstraints.gridx = 0;
        rootConstraints.gridy = 0;
        rootConstraints.anchor = GridBagConstraints.CENTER;
        root.add(form, rootConstraints);

        this.getRootPane().setDefaultButton(this.loginButton);
        this.setContentPane(root);
        this.pack();
        this.setMinimumSize(new Dimension(420, 290));
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.addComponentListener(new ComponentAdapter(){

            @Override
            public final void componentResized(ComponentEvent event) {
                dialog.updateWindowShape();
            }
        });
        SwingUtilities.invokeLater(this::updateWindowShape);

        this.setBusy(true, "Checking for updates...");
        this.cancelButton.setEnabled(true);
        SwingWorker<UpdateClient.Result, Void> updateWorker = new SwingWorker<UpdateClient.Result, Void>(){

            @Override
            protected final UpdateClient.Result doInBackground() throws UpdateException {
                return dialog.updateClient.check(message -> SwingUtilities.invokeLater(() -> dialog.statusLabel.setText(message)));
            }

            @Override
            protected final void done() {
                try {
                    UpdateClient.Result result = this.get();
                    if (result == UpdateClient.Result.RESTART_REQUIRED) {
                        dialog.setBusy(true, "Update ready. Restarting RaldaNor...");
                        dialog.dispose();
                        dialog.updateClient.restart();
                        System.exit(0);
                        return;
                    }
                    String message = result == UpdateClient.Result.DEVELOPMENT ? "Development build. Enter your credentials." : "Enter your RaldaNor account credentials.";
                    dialog.setBusy(false, message);
                }
                catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    dialog.setBusy(false, "Update check interrupted. Login is still available.");
                }
                catch (ExecutionException ignored) {
                    dialog.setBusy(false, "Update check failed. Login is still available.");
                }
            }
        };
        updateWorker.execute();
    }

    @Override
    public final void dispose() {
        super.dispose();
        // release a caller that is waiting on this window's secondary loop
        SecondaryLoop loop = this.modalLoop;
        this.modalLoop = null;
        if (loop != null) {
            loop.exit();
        }
    }

    final void setBusy(boolean busy, String message) {
        this.loginButton.setEnabled(!busy);
        this.cancelButton.setEnabled(!busy);
        this.usernameField.setEnabled(!busy);
        this.passwordField.setEnabled(!busy);
        this.getAuthCodeButton.setEnabled(!busy);
        this.rememberUsernameBox.setEnabled(!busy);
        this.rememberAuthBox.setEnabled(!busy);
        this.statusLabel.setText(message);
    }

    private static void addFormRow(JPanel form, int row, String labelText, JTextField field, JButton action) {
        int y = row * 2;
        JLabel label = new JLabel(labelText);
        label.setForeground(ModernTheme.labelColor);
        label.setFont(ModernTheme.font(Font.BOLD, 12));
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = y;
        labelConstraints.weightx = 1.0;
        labelConstraints.anchor = GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(row == 0 ? 0 : 12, 0, 5, 0);
        form.add(label, labelConstraints);
        if (action != null) {
            GridBagConstraints actionConstraints = new GridBagConstraints();
            actionConstraints.gridx = 1;
            actionConstraints.gridy = y;
            actionConstraints.anchor = GridBagConstraints.EAST;
            actionConstraints.insets = new Insets(row == 0 ? 0 : 12, 8, 5, 0);
            form.add(action, actionConstraints);
        }
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 0;
        fieldConstraints.gridy = y + 1;
        fieldConstraints.gridwidth = 2;
        fieldConstraints.weightx = 1.0;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(0, 0, row == 0 ? 2 : 0, 0);
        form.add(field, fieldConstraints);
    }

    private static GridBagConstraints createCellConstraints(int gridx) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, gridx == 0 ? 0 : 8, 0, 0);
        return constraints;
    }

    private static void fixFormWidth(JPanel form) {
        Dimension preferred = form.getPreferredSize();
        Dimension fixed = new Dimension(340, preferred.height);
        form.setPreferredSize(fixed);
        form.setMaximumSize(fixed);
    }

    private static void styleTextField(JTextField field) {
        field.setBackground(ModernTheme.fieldBackground);
        field.setForeground(ModernTheme.textPrimary);
        field.setCaretColor(ModernTheme.textPrimary);
        field.setFont(ModernTheme.font(Font.BOLD, 13));
        field.setOpaque(false);
        field.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    }

    private static void styleCheckBox(JCheckBox box) {
        box.setOpaque(false);
        box.setForeground(ModernTheme.textSecondary);
        box.setFont(ModernTheme.font(Font.BOLD, 12));
        box.setFocusPainted(false);
        box.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    private static void openDashboard(AuthDialog dialog) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Browser integration is unavailable");
            }
            Desktop.getDesktop().browse(dashboardUrl);
        }
        catch (IOException | RuntimeException ex) {
            JOptionPane.showMessageDialog(dialog, "Open " + dashboardUrl + " to get your auth code.", "RaldaNor dashboard", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    final void updateWindowShape() {
        if (!this.roundedShapeEnabled || this.getWidth() <= 0 || this.getHeight() <= 0) {
            return;
        }
        try {
            this.setShape(new RoundRectangle2D.Double(0.0, 0.0, this.getWidth(), this.getHeight(), 18.0, 18.0));
        }
        catch (UnsupportedOperationException | IllegalComponentStateException ex) {
            this.roundedShapeEnabled = false;
            try {
                this.setShape(null);
            }
            catch (RuntimeException runtimeException) {
                // keep the current shape if it cannot be cleared
            }
        }
    }

    static void paintFieldBackground(JTextField field, Graphics graphics) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(field.isEnabled() ? ModernTheme.fieldBackground : ModernTheme.fieldDisabled);
        g2.fillRoundRect(0, 0, field.getWidth() - 1, field.getHeight() - 1, 8, 8);
        g2.dispose();
    }

    static void paintFieldBorder(JTextField field, Graphics graphics) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(field.isFocusOwner() ? ModernTheme.fieldFocusBorder : ModernTheme.fieldBorder);
        g2.drawRoundRect(0, 0, field.getWidth() - 1, field.getHeight() - 1, 8, 8);
        g2.dispose();
    }

    static final class RoundedTextField extends JTextField {

        @Override
        protected final void paintComponent(Graphics g) {
            AuthDialog.paintFieldBackground(this, g);
            super.paintComponent(g);
        }

        @Override
        protected final void paintBorder(Graphics g) {
            AuthDialog.paintFieldBorder(this, g);
        }
    }

    static final class RoundedPasswordField extends JPasswordField {

        @Override
        protected final void paintComponent(Graphics g) {
            AuthDialog.paintFieldBackground(this, g);
            super.paintComponent(g);
        }

        @Override
        protected final void paintBorder(Graphics g) {
            AuthDialog.paintFieldBorder(this, g);
        }
    }
}
