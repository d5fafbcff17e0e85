/*
 * Label that shows the text for a selected key from a key-to-text map. When clicked, it opens an
 * auto-hiding popup that lists each entry as a clickable label. Choosing an entry updates the text
 * and the selected key, then notifies the ValueSelectionListener; showing and hiding the popup
 * notify the PopupVisibilityListener. The popup is built from the map when it opens and discarded
 * when it hides, so changes made with setOptions appear at the next opening.
 */
package com.app.templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.stage.Popup;
import javafx.stage.Stage;

public final class OptionLabel extends Label {

    /**
     * Map from key to display text; null maps are replaced with an empty one.
     */
    private Map options;

    /**
     * True from the moment the popup is shown until its hidden handler runs; it blocks a second
     * opening.
     */
    private boolean popupShowing = false;

    private Popup popup;
    private FlowPane flowPane;

    private String selectedKey;

    /**
     * The popup's entry labels, kept so the shown handler can size them into equal columns.
     */
    private List optionLabels;

    PopupVisibilityListener popupListener;
    ValueSelectionListener valueListener;

    public OptionLabel(final String _selectedKey, final Map _options) {
        super();

        Map options;

        // A local variable shadows the field here, so this null check covers both the stored map
        // and the lookup of the initial text.
        if (_options == null) {
            options = new HashMap();
        } else {
            options = _options;
        }

        getStyleClass().add("option-label");

        selectedKey = _selectedKey;
        this.options = options;

        // A null or unknown initial key shows empty text with the option-label-void style class.
        if (_selectedKey != null && options.get(_selectedKey) != null) {
            setText((String) options.get(_selectedKey));
        } else {
            setText("");
            getStyleClass().add("option-label-void");
        }

        setOnMouseClicked((event) -> {
            showPopup();
        });
    }

    public final void setOptions(final Map values) {
        options = values == null ? new HashMap() : values;
    }

    public final String getSelectedKey() {
        return selectedKey;
    }

    public final void setSelectedKey(final String key) {
        // A null or unknown key clears the selection; the void class is added only if it is
        // absent, so it is never listed twice.
        if (key == null || !options.containsKey(key)) {
            if (!getStyleClass().contains("option-label-void")) {
                getStyleClass().add("option-label-void");
            }

            selectedKey = null;
            setText("");
        } else {
            getStyleClass().remove("option-label-void");

            selectedKey = key;
            setText((String) options.get(key));
        }
    }

    public final boolean isPopupShowing() {
        return popupShowing;
    }

    public final void showPopup() {
        if (popupShowing) {
            return;
        } else if (options.size() == 0) {
            return;
        }

        if (popup == null) {
            popup = new Popup();
            final Popup realPopup = popup;
            popup.setAutoHide(true);

            // Start creating the labels
            flowPane = new FlowPane();
            flowPane.getStyleClass().add("popup-container");

            optionLabels = new ArrayList();

            for (final Map.Entry entry: (Set < Map.Entry >)options.entrySet()) {
                final String key = (String)entry.getKey();
                final String value = (String)entry.getValue();

                // Entries with a null key or value get no label, so the popup can hold fewer
                // labels than the map has entries.
                if (key == null || value == null) {
                    continue;
                }

                final Label label = new Label(value);
                label.setTooltip(new Tooltip(value));
                label.getStyleClass().add("popup-label");
                label.setMaxWidth(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER);

                // A click sets the selection before notifying the listener with its key, then
                // hides the popup, which runs the hidden handler below.
                label.setOnMouseClicked((event) -> {
                    getStyleClass().remove("option-label-void");
                    setText(value);
                    selectedKey = key;

                    if (valueListener != null) {
                        valueListener.onValueSelected(selectedKey);
                    }

                    realPopup.hide();
                });

                // The entry that matches the selection at build time gets the selected style.
                if (key.equals(selectedKey)) {
                    label.getStyleClass().add("selected");
                }

                optionLabels.add(label);
                flowPane.getChildren().add(label);
            }

            // More than 10 entries are wrapped in a scroll pane with an always-visible vertical
            // bar: 11 entries scroll, 10 do not.
            if (flowPane.getChildren().size() > 10) {
                final ScrollPane popupScroll = new ScrollPane(flowPane);
                popupScroll.getStyleClass().add("popup-scroll");
                popupScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                popupScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

                realPopup.getContent().add(popupScroll);

                flowPane.getStyleClass().add("scrolled");
            } else {
                realPopup.getContent().add(flowPane);
            }

            // Hiding resets the flag, notifies the listener and drops the popup, so the next
            // opening rebuilds it from the current map and selection.
            realPopup.setOnHidden((event) -> {
                popupShowing = false;
                notifyPopupVisible();
                popup = null;
            });
        }

        final double minX = this.localToScreen(this.getBoundsInLocal()).getMinX();
        final double minY = this.localToScreen(this.getBoundsInLocal()).getMinY();
        popup.setAnchorX(minX);
        popup.setAnchorY(minY);
        // If the popup's horizontal anchor drifts more than 1 pixel from the label's left edge,
        // Platform.runLater moves it back.
        popup.anchorXProperty().addListener((v, oldX, newX) -> {
            if (Math.abs(newX.doubleValue() - minX) > 1D) {
                Platform.runLater(() -> popup.setAnchorX(minX));
            }
        });

        // Once laid out, give every label the same column width
        popup.setOnShown((event) -> {
            final FlowPane pane = flowPane;
            final List labels = optionLabels;

            final double width = pane.getWidth();

            double maxLabelWidth = 0D;

            for (final Label l: (List<Label>)labels) {
                if (l.getWidth() > maxLabelWidth) {
                    maxLabelWidth = l.getWidth();
                }
            }

            // Each column takes the widest label plus 15 pixels. A 300-pixel pane with a widest
            // label of 85 fits floor(300 / 100) = 3 columns, capped at the label count.
            int columns = (int) Math.floor(width / (maxLabelWidth + 15D));

            if (columns > labels.size()) {
                columns = labels.size();
            }

            // Zero columns, from a pane narrower than one column or from no labels, becomes one.
            // Three columns for four labels becomes two, giving a 2 by 2 grid instead of rows of 3
            // and 1.
            if (columns == 0) {
                columns = 1;
            } else {
                if (columns == 3 && labels.size() == 4) {
                    columns = 2;
                }
            }

            // Column width is the pane width per column minus the 15-pixel gap. Continuing the
            // example with 2 columns, round(300 / 2 - 15) = 135, and every label gets that as its
            // fixed width.
            final int columnWidth = (int) Math.round(width / columns - 15D);

            for (final Label l: (List<Label>)labels) {
                l.setPrefWidth(columnWidth);
                l.setMinWidth(columnWidth);
                l.setMaxWidth(columnWidth);
            }
        });

        // The label must be in a scene whose window is a Stage, or this cast fails.
        final Stage parent = (Stage)getScene().getWindow();
        popup.show(parent);

        // The flag and the notification follow show, so the listener hears true only after the
        // popup has been shown.
        popupShowing = true;
        notifyPopupVisible();
    }

    private void notifyPopupVisible() {
        if (popupListener != null) {
            popupListener.onPopupVisible(popupShowing);
        }
    }

}
