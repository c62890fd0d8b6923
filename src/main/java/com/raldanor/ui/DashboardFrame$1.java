package com.raldanor.ui;

import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * JTable that uses a combo box editor for value cells that offer choices and a checkbox editor for boolean rows.
 */
final class DashboardFrame$1 extends JTable {
    private final DashboardFrame frame;

    DashboardFrame$1(DashboardFrame frame, ConfigTableModel model) {
        super(model);
        this.frame = frame;
    }

    @Override
    public final TableCellEditor getCellEditor(final int row, final int column) {
        // Editors are chosen by model row, so a sorted or filtered view still gets the editor of
        // the row it shows.
        final int modelRow = this.convertRowIndexToModel(row);
        final ConfigTableModel settings = this.frame.settingsModel;
        // Rows outside the key list fall back to the empty key.
        final String key = modelRow >= 0 && modelRow < settings.visibleKeys.size() ? (String) settings.visibleKeys.get(modelRow) : "";
        // A key with no choice list yields an empty list, which skips the combo editor below.
        final List<?> choices = settings.choices.getOrDefault(key, List.of());
        // In the value column, a choice list takes precedence over the boolean check; other
        // columns keep the default editor.
        if (column == 1 && !choices.isEmpty()) {
            final JComboBox<String> combo = new JComboBox<String>(choices.toArray(String[]::new));
            combo.setBackground(ModernTheme.fieldBackground);
            combo.setForeground(ModernTheme.textPrimary);
            combo.setFont(ModernTheme.font(1, 12));
            return new DefaultCellEditor(combo);
        }
        if (column == 1 && this.frame.settingsModel.isBooleanRow(modelRow)) {
            return this.getDefaultEditor(Boolean.class);
        }
        return super.getCellEditor(row, column);
    }
}
