/*
 * Tabbed pane with a flat look built from ModernTheme colors, whose tab strip can be hidden so
 * that it works as a plain card switcher. Selecting a tab or rebuilding the UI makes every tab
 * component invisible except the selected one. The private UI delegate keeps its own copy of the
 * show-tabs flag from construction; with the flag off, the tab area takes no space and no content
 * border is drawn.
 */
package com.raldanor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

final class ThemedTabbedPane extends JTabbedPane {
  private static final long serialVersionUID = 1L;

  /**
   * Passed to each new UI delegate created in updateUI.
   */
  private boolean showTabs;

  ThemedTabbedPane() {
    this(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT, true);
  }

  ThemedTabbedPane(int tabPlacement, int tabLayoutPolicy) {
    this(tabPlacement, tabLayoutPolicy, true);
  }

  ThemedTabbedPane(int tabPlacement, int tabLayoutPolicy, boolean showTabs) {
    super(tabPlacement, tabLayoutPolicy);
    this.showTabs = showTabs;
    // JTabbedPane's constructor already calls updateUI while showTabs is still false, so the
    // delegate is rebuilt here with the real value.
    updateUI();
  }

  @Override
  public void updateUI() {
    // The selection is read before setUI and applied again afterwards, so component visibility
    // matches it under the new delegate.
    int selectedIndex = getSelectedIndex();
    setUI(new ThemedTabbedPaneUI(showTabs));
    showOnlyTab(selectedIndex);
  }

  @Override
  public void setSelectedIndex(int index) {
    super.setSelectedIndex(index);
    showOnlyTab(index);
  }

  /**
   * An index of -1 (no selection) hides every component; tabs without a component are skipped.
   */
  private void showOnlyTab(int index) {
    for (int i = 0; i < getTabCount(); i++) {
      Component component = getComponentAt(i);
      if (component != null) {
        component.setVisible(i == index);
      }
    }
  }

  private static final class ThemedTabbedPaneUI extends BasicTabbedPaneUI {
    private final boolean showTabs;

    private ThemedTabbedPaneUI(boolean showTabs) {
      this.showTabs = showTabs;
    }

    @Override
    protected void installDefaults() {
      super.installDefaults();
      // Tight insets, no selected-tab padding and a tabRunOverlay of 0, so wrapped tab rows sit
      // next to each other instead of overlapping; the border colors come from the theme.
      tabAreaInsets = new Insets(3, 5, 0, 5);
      tabInsets = new Insets(5, 9, 5, 9);
      selectedTabPadInsets = new Insets(0, 0, 0, 0);
      contentBorderInsets = new Insets(1, 0, 0, 0);
      tabRunOverlay = 0;
      focus = ModernTheme.accentColor;
      lightHighlight = ModernTheme.gridColor;
      shadow = ModernTheme.borderColor;
      darkShadow = ModernTheme.borderColor;
    }

    @Override
    protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
      // Returning 0 when tabs are hidden collapses the strip so the selected component fills the
      // pane; the width override does the same for left or right placement.
      return showTabs ? super.calculateTabAreaHeight(tabPlacement, horizRunCount, maxTabHeight) : 0;
    }

    @Override
    protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
      return showTabs ? super.calculateTabAreaWidth(tabPlacement, vertRunCount, maxTabWidth) : 0;
    }

    @Override
    protected void paintTabBackground(
        Graphics graphics,
        int tabPlacement,
        int tabIndex,
        int x,
        int y,
        int w,
        int h,
        boolean isSelected
    ) {
      // A flat fill replaces the raised tab shape, using the selection background for the selected
      // tab.
      graphics.setColor(isSelected ? ModernTheme.selectionBackground : ModernTheme.darkBackground);
      graphics.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(
        Graphics graphics,
        int tabPlacement,
        int tabIndex,
        int x,
        int y,
        int w,
        int h,
        boolean isSelected
    ) {
      graphics.setColor(isSelected ? ModernTheme.accentColor : ModernTheme.gridColor);
      // Only a one-pixel line along the tab's bottom edge is drawn, accent-colored when the tab is
      // selected.
      graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    @Override
    protected void paintText(
        Graphics graphics,
        int tabPlacement,
        Font font,
        FontMetrics metrics,
        int tabIndex,
        String title,
        Rectangle textRect,
        boolean isSelected
    ) {
      if (graphics instanceof Graphics2D g2) {
        // Antialiasing is set on a copy so the hint does not leak into later painting, and the
        // copy is disposed in finally even if painting throws; contexts that are not Graphics2D
        // paint without the hint.
        Graphics2D copy = (Graphics2D) g2.create();
        try {
          copy.setRenderingHint(
              RenderingHints.KEY_TEXT_ANTIALIASING,
              RenderingHints.VALUE_TEXT_ANTIALIAS_ON
          );
          super.paintText(copy, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
        } finally {
          copy.dispose();
        }
        return;
      }
      super.paintText(graphics, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
    }

    /**
     * Left empty so that no focus rectangle is drawn around the focused tab.
     */
    @Override
    protected void paintFocusIndicator(
        Graphics graphics,
        int tabPlacement,
        Rectangle[] rects,
        int tabIndex,
        Rectangle iconRect,
        Rectangle textRect,
        boolean isSelected
    ) {
    }

    @Override
    protected void paintContentBorder(Graphics graphics, int tabPlacement, int selectedIndex) {
      if (!showTabs) {
        return;
      }
      Color color = graphics.getColor();
      graphics.setColor(ModernTheme.gridColor);
      // Only top placement gets a separator: one grid-colored line across the full width at y
      // equal to the tab area height; other placements draw nothing, and the previous color is
      // restored afterwards.
      if (tabPlacement == TOP) {
        graphics.drawLine(
            0,
            calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight),
            tabPane.getWidth(),
            calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight)
        );
      }
      graphics.setColor(color);
    }
  }
}
