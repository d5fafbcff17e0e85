/*
 * Shows an editable text either flat or bent along a circular arc, with red guide shapes drawn
 * around it. The Text node holds font, fill, underline, alignment and content. In curved mode
 * layoutCharsOnArc copies each character into charGroup at its own angle, and updateGuides redraws
 * the guides into the content group from the same bounds and angles. The setters change the Text,
 * re-run the arc layout when curved, and then rebuild the guides. That order matters because the
 * guides use the translation that the layout leaves on arcGroup.
 */
package com.ralrezo;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Rotate;
import com.fx.thumbnail.FxProgressDialog;

public final class CurvedText extends SelectableGroup {
	/**
	 * Holds every text property; when curved it is hidden, but its bounds still drive the arc
	 * layout and the guides.
	 */
	private Text text;
	private boolean pendingUpdate = false;
	/**
	 * charGroup holds one Text per character in curved mode; arcGroup holds the curved guides and
	 * sits in the content group only while curved.
	 */
	private Group charGroup;
	private Group arcGroup;

	private boolean curved = false;
	/**
	 * Radius in pixels of the inner guide arc; characters sit at this radius plus a baseline
	 * offset.
	 */
	private double radius = 120;    // radio
	/**
	 * In degrees, converted to radians wherever it is used.
	 */
	private double arcAngle = 270;  // 270 grados
	private boolean clockwise = true;
	
	public CurvedText(){
		super();

		// inicialización
		text = new Text();
		text.setText("Texto");
		
		charGroup = new Group();
		arcGroup = new Group();
		// Hidden until setCurved(true) swaps it with the flat text.
		charGroup.setVisible(false);
		
		// contenido del objeto
		getChildren().addAll(text, charGroup);
		// Must be a Group before updateGuides runs, because updateGuides casts getContent() to
		// Group.
		setContent(new Group());
		
		// encuadres

		updateGuides();
		setActive(false);

		// Eventos
		attachMouseHandlers(text);
				
		// Key presses go through getClickHandlers in order and stop as soon as one handler
		// consumes the event.
		text.setOnKeyPressed(event -> {
			for(EventHandler<KeyEvent> onKeyPressed : getClickHandlers()){
				onKeyPressed.handle(event);
				if(event.isConsumed()) break;
			}
		});
		
	}
	
	/**
	 * Rebuilds the guides from scratch: two radial lines and two arcs around the text's angular
	 * span when curved, otherwise four lines around its local bounds.
	 */
	private void updateGuides(){
		Group content = (Group) getContent();
		content.getChildren().clear();
		
		if (isCurved()) {
			
			
			arcGroup.getChildren().clear();
			final ObservableList children = arcGroup.getChildren();
			
			int direction = clockwise ? 1 : -1;
			// The flat width is taken as the arc length, so the span in radians is width / radius;
			// width 60 at radius 120 gives 0.5 rad.
			double arcLength = text.getBoundsInLocal().getWidth();
			double arcAngleDiff = arcLength / radius;
			
			// ángulo inicial
			double startAngle = Math.PI / 2 + direction * arcAngle * Math.PI / 180 - arcAngleDiff / 2;
			// With arcAngle 270, clockwise and span 0.5, the start is π/2 + 4.712 − 0.25 ≈ 6.033
			// rad when centred; LEFT gives 6.283 and RIGHT gives 5.783.
			if (text.getTextAlignment() == TextAlignment.LEFT) {
				startAngle += arcAngleDiff / 2;
			} else if (text.getTextAlignment() == TextAlignment.RIGHT) {
				startAngle -= arcAngleDiff / 2;				
			}

			// ángulo de inicio de los arcos guía
			double arcStartAngle = -arcAngle * Math.PI / 180;
			// Guide arcs start at −arcAngle, pulled back half a span for CENTER, or a full span
			// for LEFT clockwise and RIGHT counter-clockwise.
			if (text.getTextAlignment() == TextAlignment.CENTER) {
				arcStartAngle -= arcAngleDiff / 2;
			} else if (text.getTextAlignment() == TextAlignment.LEFT  && clockwise) {
				arcStartAngle -= arcAngleDiff;				
			} else if (text.getTextAlignment() == TextAlignment.RIGHT  && !clockwise) {
				arcStartAngle -= arcAngleDiff;				
			}

			// obtiene el alto del texto, equivale al grosor del arco
			double thickness = text.getBoundsInLocal().getHeight();

			// cuatro líneas que enmarcan el arco
			Line p1 = new Line();
			// p1 is the radial edge at the start angle, from the radius out to radius plus text
			// height; p2 does the same at the start angle plus the span.
			p1.setStartX(this.radius * Math.sin(startAngle));
			p1.setStartY(- direction * this.radius * Math.cos(startAngle));
			p1.setEndX((this.radius + thickness) * Math.sin(startAngle));
			p1.setEndY(- direction * (this.radius + thickness) * Math.cos(startAngle));
			p1.setStroke(Color.RED);

			Line p2 = new Line();
			p2.setStartX(this.radius * Math.sin(startAngle + arcAngleDiff));
			p2.setStartY(- direction * this.radius * Math.cos(startAngle + arcAngleDiff));
			p2.setEndX((this.radius + thickness) * Math.sin(startAngle + arcAngleDiff));
			p2.setEndY(- direction * (this.radius + thickness) * Math.cos(startAngle + arcAngleDiff));
			p2.setStroke(Color.RED);
			
			Arc innerArc = new Arc();
			innerArc.setRadiusX(this.radius);
			innerArc.setRadiusY(this.radius);
			// Arc takes degrees, so the radian values are converted here.
			innerArc.setStartAngle(arcStartAngle * 180 / Math.PI);
			innerArc.setLength(arcAngleDiff * 180 / Math.PI);
			innerArc.setType(ArcType.OPEN);
			innerArc.setFill(null);
			innerArc.setStroke(Color.RED);

			Arc outerArc = new Arc();
			outerArc.setRadiusX(this.radius + thickness);
			outerArc.setRadiusY(this.radius + thickness);
			outerArc.setStartAngle(arcStartAngle * 180 / Math.PI);
			outerArc.setLength(arcAngleDiff * 180 / Math.PI);
			outerArc.setType(ArcType.OPEN);
			outerArc.setFill(null);
			outerArc.setStroke(Color.RED);

			ArrayList<Node> guidesList = new ArrayList<>();
			guidesList.add(p1);
			guidesList.add(p2);
			guidesList.add(innerArc);
			guidesList.add(outerArc);
			
			children.addAll(guidesList);
			// arcGroup keeps the translation set by the last layoutCharsOnArc.
			content.getChildren().add(arcGroup);
		} else {
			ObservableList children = content.getChildren();
		
			// Flat guides trace the local bounds; bounds (0, −15, 60, 20) give lines at y −15 and
			// 5 and at x 0 and 60.
			Bounds bounds = this.text.getBoundsInLocal();
			double x = bounds.getMinX();
			double y = bounds.getMinY();
			double width = bounds.getWidth();
			double height = bounds.getHeight();
			
			Line line1 = new Line(x, y, x + width, y);
			Line line2 = new Line(x, y + height, x + width, y + height);
			Line line3 = new Line(x, y, x, y + height);
			Line line4 = new Line(x + width, y, x + width, y + height);

			ArrayList<Node> guidesList = new ArrayList<>();
			guidesList.add(line1);
			guidesList.add(line2);
			guidesList.add(line3);
			guidesList.add(line4);
			
			children.addAll(guidesList);
			
		}
		
		setActive(content.isVisible());		
	}
	
	public final Bounds getTextBounds(){ return this.text.getBoundsInLocal(); }
	
	private void attachMouseHandlers(Node node){
		// Hover activates the object; leaving deactivates it only when it is not selected.
		node.setOnMouseEntered(event -> setActive(true));
		node.setOnMouseExited(event -> {
			if(!isSelected()) setActive(false);
		});
		
		// Press, release and drag each go through their handler list in order, stopping at the
		// first handler that consumes the event.
		node.setOnMousePressed(event -> {
			for(EventHandler<MouseEvent> onEnter : getEnterHandlers()){
				onEnter.handle(event);
				if(event.isConsumed()) break;
			}			
		});
		
		node.setOnMouseReleased(event -> {
			for(EventHandler<MouseEvent> onExit : getExitHandlers()){
				onExit.handle(event);
				if(event.isConsumed()) break;
			}
		});
		
		node.setOnMouseDragged(event -> {
			for(EventHandler<MouseEvent> onDrag : getDragHandlers()){
				onDrag.handle(event);
				if(event.isConsumed()) break;
			}
		});
				
	}
	
	/**
	 * Sobrecarga para aplicar un escalado propio
	 */
	@Override
	public final void setScale(double scale){
		// el objeto text necesita ser reescalado
		runPreservingAlignment(() -> FxProgressDialog.scaleFont(text, scale));

		// curved object
		if(isCurved()){
			// Multiplies the current radius, so two calls with 2 give four times the radius.
			radius = scale * radius;
			layoutCharsOnArc();
		}
		
		updateGuides();
	}
	
	// --- Propiedades del objeto texto
	
	public final void setFont(Font font){
		// An equal font returns early, which also skips the position shift.
		if(text.getFont().equals(font)) return;
		
	    runPreservingAlignment(() -> text.setFont(font));

		if(isCurved()){
			layoutCharsOnArc();
		}

		updateGuides();
	}
	
	public final Font getFont(){ return text.getFont(); }
	
	public final void setUnderline(boolean value){
		if(text.isUnderline() == value) return;

		text.setUnderline(value);
		
		if(isCurved()){
			layoutCharsOnArc();
		}

        updateGuides();
	}
	
	public final boolean isUnderline() { return text.isUnderline(); }
	
	public final void setFill(Paint fill){
		// Only the character copies need the new fill, so the guides are not rebuilt.
		if(text.getFill().equals(fill)) return;

		text.setFill(fill);
		if(isCurved()){
			layoutCharsOnArc();
		}
		
	}
	
	public final Paint getFill(){ return text.getFill(); }
	
	public final void setLineSpacing(double lineSpacing){
		if(text.getLineSpacing() == lineSpacing) return;

		text.setLineSpacing(lineSpacing);
		// Line spacing can change the bounds, so the guides are rebuilt, but the arc is not
		// re-laid.
		updateGuides();
	}
	
	public final double getLineSpacing(){ return text.getLineSpacing(); }
	
	public final void setTextAlignment(TextAlignment textAlignment){
		if(text.getTextAlignment() == textAlignment) return;

		text.setTextAlignment(textAlignment);
		if(isCurved()){
			layoutCharsOnArc();
			updateGuides();
		}
		
	}
	
	public final TextAlignment getTextAlignment(){ return text.getTextAlignment(); }

	public final void setText(String textString){
		if(text.getText().equals(textString)) return;

		if(isCurved()){
			// Curved text is set without the position shift used in flat mode.
			text.setText(textString);
			layoutCharsOnArc();
		} else {
		    runPreservingAlignment(() -> text.setText(textString));
		}

		updateGuides();
	}
	
	public final String getText(){ return text.getText(); }

	/**
	 * Ejecuta la expresión manteniendo las coordenadas de origen (x, y)
	 * del contenido principal
	 * 
	 * @param function
	 */
	private void runPreservingAlignment(Runnable function) {
		// Keeps the anchor in place. y moves by half the height change, and x moves by nothing for
		// LEFT, half the width change for CENTER and all of it for RIGHT. Width 40→60 and height
		// 20→30 move y up 5, and x left 10 for CENTER or 20 for RIGHT.
		double originalW = text.getBoundsInParent().getWidth();
	    double originalH = text.getBoundsInParent().getHeight();
	    function.run();
		double newW = text.getBoundsInParent().getWidth();
	    double newH = text.getBoundsInParent().getHeight();
	    
	    double diffW = newW - originalW;
	    double diffH = newH - originalH;

	    double x = getTranslateX();
	    double y = getTranslateY() - diffH / 2;
	    
	    if (text.getTextAlignment() == TextAlignment.CENTER) {
	    	x = getTranslateX() - diffW / 2;
	    } else if (text.getTextAlignment() == TextAlignment.RIGHT) {
	    	x = getTranslateX() - diffW;
	    }

	    setPosition(x, y);
	}


	public final boolean isCurved() {
		return curved;
	}

	public final void setCurved(boolean curved) {
		if(curved == this.curved) return;
		
		this.curved = curved;
		
		if(curved){
			layoutCharsOnArc();
		} else {
			// Leaving curved mode resets the content group's translation to zero.
			getContent().setTranslateX(0.0d);
			getContent().setTranslateY(0.0d);			
		}
		
		text.setVisible(!curved);		
		charGroup.setVisible(curved);

		updateGuides();		
	}
	
	public final double getRadius() {
		return radius;
	}

	public final void setRadius(double radius) {
		if(this.radius == radius) return;
		
		this.radius = radius;
		// When flat, the value is only stored until setCurved(true).
		if(curved){
			layoutCharsOnArc();
			updateGuides();
		}
	}

	public final double getArcAngle() {
		return arcAngle;
	}

	public final void setArcAngle(double arcAngle) {
		if(this.arcAngle == arcAngle) return;

		this.arcAngle = arcAngle;
		if(curved){
			layoutCharsOnArc();
			updateGuides();
		}
	}

	public final boolean isClockwise() {
		return clockwise;
	}

	public final void setClockwise(boolean clockwise) {
		if(this.clockwise == clockwise) return;

		this.clockwise = clockwise;
		if(curved){
			layoutCharsOnArc();
			updateGuides();
		}
	}

	/**
	 * Distribuye texto en un arco
	 */
	private void layoutCharsOnArc() {

		// Rebuilt on each call, so old character nodes and their handlers are dropped.
		charGroup.getChildren().clear();

		// límites del texto
		Bounds bounds = text.getBoundsInLocal();
		double height = bounds.getHeight();
		double width = bounds.getWidth();		
		double bg = text.getBaselineOffset();
		// Clockwise glyphs sit at the radius plus the height below the baseline; counter-clockwise
		// glyphs sit at the radius plus the baseline offset.
		double y0 = clockwise ? height - bg : bg;

		int direction = clockwise ? 1 : -1;
		double totalAngleRad = direction * arcAngle * Math.PI / 180;

		double arcLength = width;
		double arcAngleDiff = arcLength / radius;
		
		// ángulo inicial
		double startAngle = Math.PI / 2 + totalAngleRad - arcAngleDiff / 2;
		if (text.getTextAlignment() == TextAlignment.LEFT) {
			startAngle += arcAngleDiff / 2;
		} else if (text.getTextAlignment() == TextAlignment.RIGHT) {
			startAngle -= arcAngleDiff / 2;				
		}

		// Obtiene el contenido original
		String textField = text.getText();

		// se recorren todos los caracteres que contiene el texto	
		for (int i=0; i < textField.length(); i++) {

			// se ignoran los retornos de carro
			String ch = textField.substring(i,i+1);
			// Newlines are skipped, so every line runs on as one arc.
			if (ch.equals("\n")) continue;

			// Crea el carácter
			Text cText = new Text(ch);
			cText.setFont(text.getFont());
			cText.setFill(text.getFill());
			cText.setUnderline(text.isUnderline());

			// ancho del carácter
			double ww = cText.getLayoutBounds().getWidth();

			// Coloca el carácter en el punto correcto
			double fx = (radius + y0) * Math.sin(startAngle);
			double fy = - direction * (radius + y0) * Math.cos(startAngle);

			cText.setTranslateX(fx);
			cText.setTranslateY(fy);

			// Rotulado del carácter
			cText.getTransforms().add(new Rotate(direction * startAngle * 180 / Math.PI, 0, 0));

			// Lo añade al grupo
			charGroup.getChildren().add(cText);
			// Copies get the same mouse handlers, so hover, press and drag also work on curved
			// glyphs.
			attachMouseHandlers(cText);

			// Siguiente ángulo para siguiente caracter
			startAngle += ww / radius;
		}
		
		// Recoloca el arco considerando su centro
		double centerX = -radius * Math.cos(arcAngle * Math.PI / 180);
		double centerY = -radius * Math.sin(arcAngle * Math.PI / 180);
		
		// Both groups shift by the negated point at arcAngle on the circle; at 270° that is about
		// (0, 120).
		charGroup.setTranslateX(centerX);
		charGroup.setTranslateY(centerY);

		arcGroup.setTranslateX(centerX);
		arcGroup.setTranslateY(centerY);

	}
}
