package com.ralrezo;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

/**
 * Representa un grupo de primitivos, los cuales se comportan juntos y
 * responden a eventos de ratón como uno solo.
 */
public abstract class SelectableGroup extends Group {
	
	/**
	 * Outline colours: red while selected, black otherwise.
	 */
	private static final Color STROKE_NORMAL = Color.BLACK;
	private static final Color STROKE_SELECTED = Color.RED;
	private Group content;
	private boolean selected;
	/**
	 * Raw lists of handlers; ImagePane runs the drag and scroll ones before its own handling, and
	 * any of them can stop it by consuming the event.
	 */
	private ArrayList enterHandlers = new ArrayList<>(); 
	private ArrayList exitHandlers = new ArrayList<>();
	private ArrayList dragHandlers = new ArrayList<>();
	private ArrayList scrollHandlers = new ArrayList<>();
	private ArrayList clickHandlers = new ArrayList<>();

	protected final void setContent(Group group) {
		content = group;
	}
	
	public final Node getContent() {
		return content;
	}
	
	/**
	 * Hace visible o invisible el contenido del grupo.
	 */
	public final void setActive(boolean active) {
		// Does nothing until setContent has been called.
		if (content != null) {
			content.setVisible(active);
			applyStroke(selected ? STROKE_SELECTED : STROKE_NORMAL);
		}
	}
	
	private void applyStroke(Color color) {
		for (Node node : content.getChildren()) {
			if (node instanceof Shape) {
				((Shape) node).setStroke(color);
			}
		}
	}
	
	/**
	 * Devuelve true si el grupo está seleccionado.
	 */
	public final boolean isSelected() {
		return selected;
	}
	
	/**
	 * Selecciona o deselecciona el grupo.
	 */
	public final void setSelected(boolean selected) {
		this.selected = selected;
		if (content != null) {
			applyStroke(selected ? STROKE_SELECTED : STROKE_NORMAL);
			// Deselecting hides the outline even while the pointer is still over the group.
			content.setVisible(selected);
		}
	}
	
	/**
	 * Establece la posición del grupo.
	 */
	public final void setPosition(double x, double y) {
		// Each transform goes to both this group and content, so the outline stays aligned with
		// it.
		setTranslateX(x);
		setTranslateY(y);
		content.setTranslateX(x);
		content.setTranslateY(y);
	}
	
	/**
	 * Escala el grupo.
	 */
	public void setScale(double ratio) {
		// Multiplies the current scale, so ratios compound: 2 and then 0.5 restore the size.
		setScaleX(getScaleX() * ratio);
		setScaleY(getScaleY() * ratio);
		content.setScaleX(content.getScaleX() * ratio);
		content.setScaleY(content.getScaleY() * ratio);
	}
	
	/**
	 * Rota el grupo.
	 */
	public final void setAngle(double rotate) {
		setRotate(rotate);
		content.setRotate(rotate);
	}
	
	/**
	 * Añade un manejador mouse entered
	 */
	public final void addEnterHandler(EventHandler handler) {
		// Null handlers are ignored.
		if (handler != null) {
			enterHandlers.add(handler);
		}
	}
	
	/**
	 * Returns the list itself, not a copy; changes made through it affect the group.
	 */
	public final ArrayList<EventHandler> getEnterHandlers() {
		return enterHandlers;
	}
	
	/**
	 * Añade un manejador mouse exit
	 */
	public final void addExitHandler(EventHandler handler) {
		if (handler != null) {
			exitHandlers.add(handler);
		}
	}
	
	public final ArrayList<EventHandler> getExitHandlers() {
		return exitHandlers;
	}
	
	/**
	 * Añade un manejador mouse drag
	 */
	public final void addDragHandler(EventHandler handler) {
		if (handler != null) {
			dragHandlers.add(handler);
		}
	}
	
	public final ArrayList<EventHandler> getDragHandlers() {
		return dragHandlers;
	}

	/**
	 * Añade un manejador mouse scroll
	 */
	public final void addScrollHandler(EventHandler handler) {
		if (handler != null) {
			scrollHandlers.add(handler);
		}
	}
	
	public final ArrayList<EventHandler> getScrollHandlers() {
		return scrollHandlers;
	}

	public final ArrayList<EventHandler> getClickHandlers() {
		return clickHandlers;
	}
}
