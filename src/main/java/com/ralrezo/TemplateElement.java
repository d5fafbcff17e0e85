package com.ralrezo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import com.zenveza.tuple.FillPattern;
import com.zenveza.tuple.Triple;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * Elemento de una plantilla.
 */
public final class TemplateElement implements Cloneable {
    private int index = 0;
    private String name = null;
    private float posX = 0;
    private float posY = 0;
    private float width = 0;
    private float height = 0;
    private float rotation = 0;
    private String text = "";
    private Triple color = null;
    private String fontName;
    private double fontHeight;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    /**
     * The default 0x1000000 matches neither value that getTextAlignment tests for, so a new
     * element renders centred.
     */
    private int alignment = 0x1000000;
    private boolean multiline = false;
    private boolean shrink = false;
    private boolean transparent = false;
    private double spacing;
    private boolean visible = true;
    private FillPattern fillStyle = null;
    /**
     * Only 0x100 and 0x200 ever reach this field, because setMode drops any other value and copy
     * goes through setMode.
     */
    private int mode = 0x100;
    private String source = null;
    private BufferedImage image = null;
    /**
     * fileNames and files are rebuilt together by setFileList, so entry i of one matches entry i
     * of the other. copy shares both Vector references rather than duplicating them.
     */
    private Vector fileNames = null;
    private Vector files = null;
    private String tag = null;
    private int maxLength = 0;
    private int maxLines = 0;
    private int cropX = 0; // Posición X del recorte
    private int cropY = 0; // Posición Y del recorte
    private int cropWidth = 0; // Anchura del recorte
    private int cropHeight = 0; // Altura del recorte
    private CurvedText font = null;
    private ImagePane fontRef;
    private double scaleX = 0;
    private double scaleY = 0;
    private double opacity = 0;
    private String language = "ES";

    private int barWidth = 0;
    private int barHeight = 0;
    private int barSpacing = 0;

    private float letterSpacing = 0;
    private float leading = 0;
    private String textCase = "lowercase";

    private Triple fillColor = null;
    private Triple strokeColor = null;
    private FillPattern fillPattern = null;
    private int bgColorCode = 0x1000000;
    private float lineThickness = 0;
    private Triple textColor = null;
    private Triple highlightColor = null;
    private FillPattern gradient = null;
    private float opacityLevel = 0;
    private String caseFilter = "lowercase";
    private Triple outlineColor = null;
    private Triple shadowColor = null;
    private FillPattern outlineStyle = null;
    private Triple lineColor = null;
    private Triple errorColor = null;
    private Triple highlightFill = null;
    private FillPattern maskPattern = null;

    // Claves de las propiedades:
    public static String[] propertyNames() {
        // A new array is built on each call, so a caller may change the returned array without
        // affecting later calls.
        String[] names = {
                "crop_x",
                "crop_y",
                "crop_width",
                "crop_height",
                "rotation",
                "fontName",
                "fontHeight",
                "fontStyle",
                "fontColor",
                "text",
                "files"
        };
        return names;
    }

    /**
     * A null property throws NullPointerException here. Unknown names fall through to group 3.
     */
    public static int propertyGroup(String property) {
        // The checks run in order and the first match wins. "rotation" matches ignoring case here,
        // but setProperty only accepts the exact lower-case key.
        if (property.startsWith("crop_") || property.equalsIgnoreCase("rotation"))
            return 0; // Crop.

        // Any name starting with "font" lands in group 1, including "fontAlign", which
        // setFontProperty handles even though propertyNames does not list it.
        if (property.startsWith("font") || property.equalsIgnoreCase("text"))
            return 1; // Fuentes.

        // Only the exact key "files" maps to group 2. Neither setProperty nor setFontProperty
        // handles it; the list is filled through setFileList.
        if (property.equals("files"))
            return 2; // Imágenes

        return 3; // Otros ámbitos.
    }

    /**
     * Inicializa el elemento con su nombre y su geometría.
     *
     * @param name Nombre del elemento.
     * @param x    Posición X.
     * @param y    Posición Y.
     * @param w    Anchura.
     * @param h    Altura.
     * @param r    Rotación.
     */
    public TemplateElement(String name, float x, float y, float w, float h, float r) {
        // A null name is accepted. getName reports it as "", while toString prints it as null.
        this.name = name;
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        this.rotation = r;
    }

    /**
     * Determina si el elemento es igual a otro cuyo nombre y ubicación coincidan.
     *
     * @param obj Elemento con el que hay que comparar el actual.
     * @return Verdadero o falso.
     */
    @Override
    public final boolean equals(Object obj) {
        // Two elements are equal when their names match ignoring case and all five geometry values
        // match exactly. Text, colours and every other property are ignored.
        if (obj instanceof TemplateElement) {
            var element = (TemplateElement) obj;

            // getName maps a null name to "", so a null name and an empty name compare as equal.
            if (element.getName().equalsIgnoreCase(this.getName())
                    && element.posX == this.posX && element.posY == this.posY
                    && element.width == this.width && element.height == this.height
                    && element.rotation == this.rotation)
                return true;
        }

        return false;
    }

    /**
     * Código hash coherente con equals: depende solo de la ubicación del elemento.
     *
     * @return Código hash.
     */
    @Override
    public final int hashCode() {
        // The name is left out because equals compares it ignoring case. Elements that differ only
        // in name therefore share a hash code.
        return java.util.Objects.hash(this.posX, this.posY, this.width, this.height, this.rotation);
    }

    /**
     * Devuelve la descripción del elemento.
     *
     * @return Texto descriptivo.
     */
    @Override
    public final String toString() {
        return "Elemento '" + this.name + "'";
    }

    /**
     * Devuelve una copia del componente actual.
     *
     * @return Copia.
     */
    public final TemplateElement copy() {
        // The copy is shallow. Colours, patterns, the image, both file Vectors and the font
        // objects are shared with the original, so changing one of those objects in place shows in
        // both elements. A new field must be copied here as well, because clone relies on this
        // method.
        var element = new TemplateElement(this.name, this.posX, this.posY, this.width, this.height, this.rotation);
        element.index = this.index;
        element.text = this.text;
        element.color = this.color;
        // The style is rebuilt as text, for example "BOLDITALIC". setFontDetails finds each flag
        // by substring, so no separator is needed.
        String style = "";
        style += this.bold ? "BOLD" : "";
        style += this.italic ? "ITALIC" : "";
        style += this.underline ? "UNDERLINE" : "";
        // fontHeight is always whole by this point, so a value of 12.0 goes out as "12.0" and is
        // parsed back to 12 unchanged.
        element.setFontDetails(this.fontName, Double.toString(this.fontHeight), style);
        element.alignment = this.alignment;
        element.multiline = this.multiline;
        element.shrink = this.shrink;
        element.transparent = this.transparent;
        element.spacing = this.spacing;
        element.visible = this.visible;
        element.fillStyle = this.fillStyle;
        // Passing through setMode is harmless here, because this.mode already holds one of the two
        // accepted values.
        element.setMode(this.mode);
        element.source = this.source;
        element.image = this.image;

        // The list itself is shared, so adding a file to either element's Vector changes both.
        element.files = this.files;

        element.tag = this.tag;
        element.maxLength = this.maxLength;
        element.maxLines = this.maxLines;
        element.fileNames = this.fileNames;

        // Copia los datos de rotación y posición del recorte:
        element.setCropRotation(this.rotation, this.cropX, this.cropY, this.cropWidth, this.cropHeight);

        element.font = this.font;
        element.fontRef = this.fontRef;
        element.scaleX = this.scaleX;
        element.scaleY = this.scaleY;
        element.opacity = this.opacity;

        element.language = this.language;

        element.barWidth = this.barWidth;
        element.barHeight = this.barHeight;
        element.barSpacing = this.barSpacing;

        element.letterSpacing = this.letterSpacing;
        element.leading = this.leading;
        element.textCase = this.textCase;

        element.bgColorCode = this.bgColorCode;
        element.lineThickness = this.lineThickness;
        element.fillColor = this.fillColor;
        element.strokeColor = this.strokeColor;
        element.fillPattern = this.fillPattern;
        element.opacityLevel = this.opacityLevel;

        element.caseFilter = this.caseFilter;
        element.textColor = this.textColor;
        element.highlightColor = this.highlightColor;
        element.gradient = this.gradient;

        element.outlineColor = this.outlineColor;
        element.shadowColor = this.shadowColor;
        element.outlineStyle = this.outlineStyle;
        element.lineColor = this.lineColor;
        element.errorColor = this.errorColor;
        element.highlightFill = this.highlightFill;
        element.maskPattern = this.maskPattern;

        return element;
    }

    /**
     * Devuelve el nombre del campo.
     *
     * @return Nombre.
     */
    public final String getName() {
        // Returning "" instead of null lets equals call equalsIgnoreCase without a null check.
        if (this.name == null)
            return "";

        return this.name;
    }

    /**
     * Devuelve la posición X del campo.
     *
     * @return Posición.
     */
    public final float getPosX() {
        return this.posX;
    }

    /**
     * Establece la posición X del campo.
     *
     * @param p Posición.
     */
    public final void setPosX(float p) {
        this.posX = p;
    }

    /**
     * Devuelve la posición Y del campo.
     *
     * @return Posición.
     */
    public final float getPosY() {
        return this.posY;
    }

    /**
     * Establece la posición Y del campo.
     *
     * @param p Posición.
     */
    public final void setPosY(float p) {
        this.posY = p;
    }

    /**
     * Devuelve la anchura del campo.
     *
     * @return Anchura.
     */
    public final float getWidth() {
        return this.width;
    }

    /**
     * Establece la anchura del campo.
     *
     * @param w Anchura.
     */
    public final void setWidth(float w) {
        this.width = w;
    }

    /**
     * Devuelve la altura del campo.
     *
     * @return Altura.
     */
    public final float getHeight() {
        return this.height;
    }

    /**
     * Establece la altura del campo.
     *
     * @param h Altura.
     */
    public final void setHeight(float h) {
        this.height = h;
    }

    /**
     * Devuelve la rotación del campo.
     *
     * @return Rotación.
     */
    public final float getRotation() {
        return this.rotation;
    }

    /**
     * Establece la rotación del campo.
     *
     * @param r Rotación.
     */
    public final void setRotation(float r) {
        this.rotation = r;
    }

    /**
     * Devuelve la marca asociada al objeto.
     *
     * @return Marca.
     */
    public final String getTag() {
        return this.tag;
    }

    /**
     * Asigna una nueva marca al objeto.
     *
     * @param tag Marca.
     */
    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Establece la alineación del texto.
     *
     * @param a Alineación.
     */
    public final void setAlignment(int a) {
        this.alignment = a;
    }

    /**
     * Establece información sobre la fuente tipográfica del texto.
     *
     * @param name Nombre de la fuente.
     * @param size Tamaño de la fuente.
     * @param s    Estilo de la fuente.
     */
    public final void setFontDetails(String name, String size, String s) {
        // A null name is stored as is. getFontName returns it unless a curved font is set.
        this.fontName = name;

        // An unparsable or null size is caught here and becomes 0; no exception reaches the
        // caller.
        try {
            this.fontHeight = Double.parseDouble(size);
        } catch (final Exception e) {
            this.fontHeight = 0;
        }

        // Estilo de texto:
        var style = 0;

        // A null style clears bold and italic through the final step, and leaves underline
        // unchanged.
        if (s != null) {
            // A digits-only style is read as a bit mask: 1 is bold and 2 is italic, so "3" gives
            // both. This branch never changes underline.
            if (s.matches("\\d+")) // Numérico.
            {
                try {
                    // A digit string too long for an int fails here and is swallowed. style stays
                    // 0, so bold and italic both end up cleared.
                    style = Integer.parseInt(s);
                } catch (final NumberFormatException nfe) {
                }
            } else // Cadenas.
            {
                // Text styles match ignoring case and anywhere in the string. "Bold Underline"
                // sets bold and underline, and the mask then becomes 1.
                this.bold = s.toLowerCase().contains("bold");
                this.italic = s.toLowerCase().contains("italic");
                this.underline = s.toLowerCase().contains("underline");
                style = (this.bold ? 1 : 0) | (this.italic ? 2 : 0);
            }
        }

        // Redondea el tamaño y aplica el estilo:
        this.fontHeight = (int) Math.round(this.fontHeight);
        // Bold and italic always come from the mask, whichever branch built it. With size "10.6"
        // and style "3" the result is height 11, bold and italic.
        this.bold = (style & 1) != 0;
        this.italic = (style & 2) != 0;
    }

    /**
     * Determina si el texto tiene negrita.
     *
     * @return Verdadero o falso.
     */
    public final boolean isBold() {
        return this.bold;
    }

    /**
     * Determina si el texto tiene cursiva.
     *
     * @return Verdadero o falso.
     */
    public final boolean isItalic() {
        return this.italic;
    }

    /**
     * Determina si el texto está subrayado.
     *
     * @return Verdadero o falso.
     */
    public final boolean isUnderline() {
        return this.underline;
    }

    /**
     * Devuelve el color del texto.
     *
     * @return Color.
     */
    public final Triple getColor() {
        return this.color;
    }

    /**
     * Asigna un nuevo color al texto.
     *
     * @param c Color.
     */
    public final void setColor(Triple c) {
        this.color = c;
    }

    /**
     * Indica si el texto se debe reducir para que quepa en el campo.
     *
     * @return Verdadero o falso.
     */
    public final boolean isShrink() {
        return this.shrink;
    }

    /**
     * Establece si hay que reducir el tamaño de la fuente o no.
     *
     * @param shrink Reducir o no.
     */
    public final void setShrink(boolean shrink) {
        this.shrink = shrink;
    }

    /**
     * Indica si se permiten varias líneas de texto.
     *
     * @return Verdadero o falso.
     */
    public final boolean isMultiline() {
        return this.multiline;
    }

    /**
     * Establece si se permiten varias líneas de texto.
     *
     * @param multi Sí o no.
     */
    public final void setMultiline(boolean multi) {
        this.multiline = multi;
    }

    /**
     * Asigna nuevo texto.
     *
     * @param t Texto.
     */
    public final void setText(String t) {
        this.text = t;
    }

    /**
     * Devuelve el texto.
     *
     * @return Texto.
     */
    public final String getText() {
        return this.text;
    }

    /**
     * Devuelve el origen de datos.
     *
     * @return Origen de datos.
     */
    public final String getSource() {
        return this.source;
    }

    /**
     * Establece el origen de datos.
     *
     * @param s Origen de datos.
     */
    public final void setSource(String s) {
        this.source = s;
    }

    /**
     * Devuelve la lista de archivos.
     *
     * @return Archivos.
     */
    public final Vector getFiles() {
        return this.files;
    }

    /**
     * Establece la lista de archivos.
     *
     * @param files Archivos.
     */
    public final void setFiles(Vector files) {
        this.files = files;
    }

    /**
     * Devuelve el número máximo de líneas del bloque de texto.
     *
     * @return Máximo.
     */
    public final int getMaxLines() {
        return this.maxLines;
    }

    /**
     * Establece el número máximo de líneas del bloque de texto.
     *
     * @param m Máximo.
     */
    public final void setMaxLines(int m) {
        this.maxLines = m;
    }

    /**
     * Devuelve la longitud máxima de los textos.
     *
     * @return Longitud máxima.
     */
    public final int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Establece la longitud máxima de los textos.
     *
     * @param l Longitud máxima.
     */
    public final void setMaxLength(int l) {
        this.maxLength = l;
    }

    /**
     * Establece el índice del campo.
     *
     * @param index Índice.
     */
    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Devuelve el índice del campo.
     *
     * @return Índice del campo.
     */
    public final int getIndex() {
        return this.index;
    }

    /**
     * Permite asignar valores generales a propiedades.
     *
     * @param property Nombre de la propiedad.
     * @param value    Valor.
     */
    public final void setProperty(String property, String value) {
        try {
            // Only the crop keys and "rotation" are handled. Any other key is ignored without a
            // message.
            if (property.equals("crop_x"))
                this.cropX = Integer.parseInt(value);
            else if (property.equals("crop_y"))
                this.cropY = Integer.parseInt(value);
            else if (property.equals("crop_width"))
                this.cropWidth = Integer.parseInt(value);
            else if (property.equals("crop_height"))
                this.cropHeight = Integer.parseInt(value);
            else if (property.equals("rotation"))
                this.rotation = Float.parseFloat(value);
        } catch (final Exception ex) {
            // A bad number, or a null property or value, is only logged. The field keeps its
            // previous value.
            System.err.println("Error almacenando datos asociados a ítem de plantilla: " + ex.getMessage());
        }
    }

    /**
     * Establece la rotación y la zona de recorte.
     *
     * @param rotation   Rotación.
     * @param cropLeft   Posición X izquierda del recorte.
     * @param cropTop    Posición Y superior del recorte.
     * @param cropWidth  Anchura del recorte.
     * @param cropHeight Altura del recorte.
     */
    public final void setCropRotation(double rotation, int cropLeft, int cropTop, int cropWidth, int cropHeight) {
        this.rotation = (float) rotation;
        this.cropX = cropLeft;
        this.cropY = cropTop;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    /**
     * Permite asignar valores de propiedades relacionadas con la fuente del texto.
     *
     * @param property Nombre de la propiedad.
     * @param value    Valor.
     */
    public final void setFontProperty(String property, String value) {
        try {
            // The fontHeight key goes through Integer.parseInt, so "12.5" is rejected and logged
            // here, although setFontDetails would accept it and round it to 13.
            if (property.equals("fontName"))
                this.fontName = value;
            else if (property.equals("fontHeight"))
                this.fontHeight = Integer.parseInt(value);
            else if (property.equals("fontStyle")) {
                // The style must be numeric: bit 1 sets bold and bit 2 sets italic. Underline is
                // not touched, and a text style such as "bold" is rejected and logged.
                var style = Integer.parseInt(value);
                this.bold = (style & 1) != 0;
                this.italic = (style & 2) != 0;
            } else if (property.equals("fontAlign"))
                this.alignment = Integer.parseInt(value);
            else if (property.equals("fontColor")) {
                String[] colors;

                // The colour is stored only when there are exactly three comma-separated parts, as
                // in "255,0,0". Any other count is ignored silently. Parts with spaces fail to
                // parse and are logged. The numbers are not range checked.
                if ((colors = value.split(",")).length == 3)
                    this.color = new Triple(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
            } else if (property.equals("text")) {
                this.text = value;
            }
        } catch (final Exception ex) {
            System.err.println("Error almacenando datos asociados a ítem de plantilla: " + ex.getMessage());
        }
    }

    /**
     * Crea de nuevo la lista de archivos a partir de identificadores separados por punto y coma.
     *
     * @param folder Prefijo de la ruta.
     * @param file   Ids. de los archivos separados por punto y coma.
     */
    public final void setFileList(String folder, String file) {
        // New Vectors replace the old ones instead of being cleared, so a copy that still holds
        // the previous lists keeps them.
        this.files = new Vector();
        this.fileNames = new Vector();

        // A null list throws NullPointerException, since there is no try here. split drops
        // trailing empty parts, so "3;7;" gives two entries, while "" gives one empty id and the
        // path folder + "_". With folder "img/p" and ids "3;7" the files are img/p_3 and img/p_7.
        for (String s : file.split(";")) {
            this.fileNames.add(s);
            this.files.add(new File(folder + "_" + s));
        }
    }

    /**
     * Devuelve información sobre la sección rectangular que hay que recortar de la imagen.
     *
     * @return Información.
     */
    public final Rectangle2D getCropRectangle() {
        // A negative crop width or height makes the JavaFX Rectangle2D constructor throw
        // IllegalArgumentException. The zero defaults give an empty rectangle at the origin.
        return new Rectangle2D(this.cropX, this.cropY, this.cropWidth, this.cropHeight);
    }

    /**
     * Devuelve la fuente curvada.
     *
     * @return Fuente.
     */
    public final CurvedText getFont() {
        return this.font;
    }

    /**
     * Establece la fuente curvada.
     *
     * @param font Fuente.
     */
    public final void setFont(CurvedText font) {
        this.font = font;
    }

    /**
     * Devuelve el grado de opacidad como decimal.
     *
     * @return Opacidad.
     */
    public final double getOpacity() {
        return this.opacity;
    }

    /**
     * Establece el grado de opacidad.
     *
     * @param d Opacidad.
     */
    public final void setOpacity(double d) {
        this.opacity = d;
    }

    /**
     * Devuelve la escala horizontal.
     *
     * @return Escala horizontal.
     */
    public final double getScaleX() {
        return this.scaleX;
    }

    /**
     * Establece la escala horizontal.
     *
     * @param d Escala horizontal.
     */
    public final void setScaleX(double d) {
        this.scaleX = d;
    }

    /**
     * Devuelve la escala vertical.
     *
     * @return Escala vertical.
     */
    public final double getScaleY() {
        return this.scaleY;
    }

    /**
     * Establece la escala vertical.
     *
     * @param d Escala vertical.
     */
    public final void setScaleY(double d) {
        this.scaleY = d;
    }

    /**
     * Devuelve el tamaño de la fuente.
     *
     * @return Tamaño de la fuente.
     */
    public final double getFontSize() {
        // When a curved font is set, its size wins over fontHeight. The same precedence applies to
        // getFontName.
        if (this.font != null)
            return this.font.getFont().getSize();
        else
            return this.fontHeight;
    }

    /**
     * Devuelve el nombre de la fuente asociada al texto.
     *
     * @return Nombre.
     */
    public final String getFontName() {
        if (this.font != null)
            return this.font.getFont().getName();
        else
            return this.fontName;
    }

    /**
     * Devuelve los valores del color como decimales (de 0.0 a 1.0).
     *
     * @return Valores del color.
     */
    public final double[] getColorComponents() {
        var r = 0.0d;
        var g = 0.0d;
        var b = 0.0d;

        // The fill is cast to Color, so any other kind of paint fails with ClassCastException.
        if (this.font != null) {
            var color = (Color) this.font.getFill();
            r = color.getRed();
            g = color.getGreen();
            b = color.getBlue();
        }

        // An explicit colour overrides the curved font's fill. With neither set the result is
        // black, {0, 0, 0}. Triple(255, 128, 0) gives about {1.0, 0.502, 0.0}.
        if (this.color != null) {
            r = this.color.first / 255.0;
            g = this.color.second / 255.0;
            b = this.color.third / 255.0;
        }

        return new double[]{r, g, b};
    }

    /**
     * Devuelve la configuración para las alineaciones.
     *
     * @return Configuración.
     */
    public final javafx.scene.text.TextAlignment getTextAlignment() {
        // Only the exact values 0x4000 and 0x20000 select left and right. Every other value,
        // including the default and any combination of bits, is centred.
        TextAlignment align = TextAlignment.CENTER;

        if (this.alignment == 0x4000)
            align = TextAlignment.LEFT;

        if (this.alignment == 0x20000)
            align = TextAlignment.RIGHT;

        return align;
    }

    /**
     * Devuelve el elemento de referencia para la fuente.
     *
     * @return Elemento de referencia para la fuente.
     */
    public final ImagePane getFontRef() {
        return this.fontRef;
    }

    /**
     * Establece el elemento de referencia para la fuente.
     *
     * @param fontRef Elemento de referencia para la fuente.
     */
    public final void setFontRef(ImagePane fontRef) {
        this.fontRef = fontRef;
    }

    /**
     * Devuelve la fuente curvada o, si no hay, el elemento de referencia.
     *
     * @return Grupo asociado o null.
     */
    public final SelectableGroup getResolvedFont() {
        // The curved font takes precedence over the reference element when both are set.
        if (this.font != null)
            return this.font;

        if (this.fontRef != null)
            return this.fontRef;

        return null;
    }

    /**
     * Determina si la imagen será transparente.
     *
     * @return Verdadero o falso.
     */
    public final boolean isTransparent() {
        return this.transparent;
    }

    /**
     * Establece si la imagen será transparente.
     *
     * @param transparent Verdadero o falso.
     */
    public final void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Devuelve el espaciado del elemento.
     *
     * @return Espaciado.
     */
    public final double getSpacing() {
        return this.spacing;
    }

    /**
     * Establece el espaciado del elemento.
     *
     * @param spacing Espaciado.
     */
    public final void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * Determina si el campo es visible.
     *
     * @return Verdadero o falso.
     */
    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Define si el campo es visible.
     *
     * @param visible Visible o no.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Devuelve la información relativa al espaciado entre caracteres.
     *
     * @return Espaciado entre caracteres.
     */
    public final float getLetterSpacing() {
        return this.letterSpacing;
    }

    /**
     * Establece la información relativa al espaciado entre los caracteres.
     *
     * @param letterSpacing Espaciado entre caracteres.
     */
    public final void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    /**
     * Devuelve la información relativa al espaciado entre las líneas.
     *
     * @return Espaciado entre las líneas.
     */
    public final float getLeading() {
        return this.leading;
    }

    /**
     * Establece la información relativa al espaciado entre las líneas del texto.
     *
     * @param leading Espaciado.
     */
    public final void setLeading(float leading) {
        this.leading = leading;
    }

    /**
     * Devuelve el código del idioma utilizado para los elementos del texto.
     *
     * @return Código.
     */
    public final String getLanguage() {
        // setLanguage accepts null, so the "ES" default is also applied here when the value is
        // read.
        if (this.language != null)
            return this.language;

        return "ES";
    }

    /**
     * Establece el código del idioma utilizado para los elementos del texto.
     *
     * @param str Código del idioma.
     */
    public final void setLanguage(String str) {
        this.language = str;
    }

    /**
     * Devuelve la anchura de las barras del código de barras.
     *
     * @return Anchura.
     */
    public final int getBarWidth() {
        return this.barWidth;
    }

    /**
     * Establece la anchura de las barras del código de barras.
     *
     * @param w Anchura.
     */
    public final void setBarWidth(int w) {
        this.barWidth = w;
    }

    /**
     * Devuelve la altura de las barras del código de barras.
     *
     * @return Altura.
     */
    public final int getBarHeight() {
        return this.barHeight;
    }

    /**
     * Establece la altura de las barras del código de barras.
     *
     * @param h Altura.
     */
    public final void setBarHeight(int h) {
        this.barHeight = h;
    }

    /**
     * Devuelve el espacio existente entre las barras.
     *
     * @return Espaciado.
     */
    public final int getBarSpacing() {
        return this.barSpacing;
    }

    /**
     * Establece el espacio existente entre las barras.
     *
     * @param spacing Espaciado.
     */
    public final void setBarSpacing(int spacing) {
        this.barSpacing = spacing;
    }

    /**
     * Devuelve el código del formato de las mayúsculas y minúsculas del texto.
     *
     * @return Código.
     */
    public final String getTextCase() {
        return this.textCase;
    }

    /**
     * Establece el código del formato de las mayúsculas y minúsculas del texto.
     *
     * @param textCase Formato de las mayúsculas y minúsculas del texto.
     */
    public final void setTextCase(String textCase) {
        this.textCase = textCase;
    }

    /**
     * Devuelve el color de relleno.
     *
     * @return Color.
     */
    public final Triple getFillColor() {
        if (this.fillColor != null)
            return this.fillColor;

        // A new black Triple is returned on each call while the field is unset. Changing that
        // Triple in place does not store it on the element.
        return new Triple(0, 0, 0);
    }

    /**
     * Define el color de relleno.
     *
     * @param fillColor Color de relleno.
     */
    public final void setFillColor(Triple fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Devuelve el color del trazado.
     *
     * @return Color del trazado.
     */
    public final Triple getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * Establece el color del trazado.
     *
     * @param strokeColor Color del trazado.
     */
    public final void setStrokeColor(Triple strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Devuelve el patrón de relleno del texto.
     *
     * @return Patrón de relleno del texto.
     */
    public final FillPattern getFillPattern() {
        return this.fillPattern;
    }

    /**
     * Establece el patrón de relleno del texto.
     *
     * @param fillPattern Patrón de relleno del texto.
     */
    public final void setFillPattern(FillPattern fillPattern) {
        this.fillPattern = fillPattern;
    }

    /**
     * Devuelve el código del color de fondo.
     *
     * @return Código del color de fondo.
     */
    public final int getBgColorCode() {
        return this.bgColorCode;
    }

    /**
     * Establece el código del color de fondo.
     *
     * @param bgColorCode Código del color de fondo.
     */
    public final void setBgColorCode(int bgColorCode) {
        this.bgColorCode = bgColorCode;
    }

    /**
     * Establece el grosor del trazado de los gráficos.
     *
     * @param lineThickness Grosor del trazado.
     */
    public final void setLineThickness(float lineThickness) {
        this.lineThickness = lineThickness;
    }

    /**
     * Devuelve el color del texto.
     *
     * @return Color del texto.
     */
    public final Triple getTextColor() {
        if (this.textColor != null)
            return this.textColor;

        // As with the fill colour, unset means a new black Triple on each call, never null.
        return new Triple(0, 0, 0);
    }

    /**
     * Establece el nuevo color del texto.
     *
     * @param textColor Nuevo color.
     */
    public final void setTextColor(Triple textColor) {
        this.textColor = textColor;
    }

    /**
     * Devuelve el color de resaltado.
     *
     * @return Color de resaltado.
     */
    public final Triple getHighlightColor() {
        return this.highlightColor;
    }

    /**
     * Establece un nuevo color de resaltado.
     *
     * @param highlightColor Nuevo color de resaltado.
     */
    public final void setHighlightColor(Triple highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Devuelve el patrón de gradiente.
     *
     * @return Patrón de gradiente.
     */
    public final FillPattern getGradient() {
        return this.gradient;
    }

    /**
     * Establece un nuevo patrón de gradiente.
     *
     * @param gradient Nuevo patrón de gradiente.
     */
    public final void setGradient(FillPattern gradient) {
        this.gradient = gradient;
    }

    /**
     * Devuelve el nivel de opacidad.
     *
     * @return Nivel de opacidad.
     */
    public final float getOpacityLevel() {
        return this.opacityLevel;
    }

    /**
     * Establece un nuevo nivel de opacidad.
     *
     * @param opacityLevel Nuevo nivel de opacidad.
     */
    public final void setOpacityLevel(float opacityLevel) {
        this.opacityLevel = opacityLevel;
    }

    /**
     * Devuelve el filtro de mayúsculas y minúsculas.
     *
     * @return Filtro de mayúsculas y minúsculas.
     */
    public final String getCaseFilter() {
        return this.caseFilter;
    }

    /**
     * Establece un nuevo filtro de mayúsculas y minúsculas.
     *
     * @param caseFilter Nuevo filtro de mayúsculas y minúsculas.
     */
    public final void setCaseFilter(String caseFilter) {
        this.caseFilter = caseFilter;
    }

    /**
     * Devuelve el color del contorno.
     *
     * @return Color del contorno.
     */
    public final Triple getOutlineColor() {
        if (this.outlineColor != null)
            return this.outlineColor;

        return new Triple(0, 0, 0);
    }

    /**
     * Configura un nuevo color de contorno.
     *
     * @param outlineColor Nuevo color de contorno.
     */
    public final void setOutlineColor(Triple outlineColor) {
        this.outlineColor = outlineColor;
    }

    /**
     * Devuelve el color de la sombra.
     *
     * @return Color de la sombra.
     */
    public final Triple getShadowColor() {
        return this.shadowColor;
    }

    /**
     * Define un nuevo color de sombra.
     *
     * @param shadowColor Nuevo color de sombra.
     */
    public final void setShadowColor(Triple shadowColor) {
        this.shadowColor = shadowColor;
    }

    /**
     * Devuelve el patrón del contorno.
     *
     * @return Patrón del contorno.
     */
    public final FillPattern getOutlineStyle() {
        return this.outlineStyle;
    }

    /**
     * Establece un nuevo patrón de contorno.
     *
     * @param outlineStyle Nuevo patrón de contorno.
     */
    public final void setOutlineStyle(FillPattern outlineStyle) {
        this.outlineStyle = outlineStyle;
    }

    /**
     * Devuelve el color de las líneas.
     *
     * @return Color de las líneas.
     */
    public final Triple getLineColor() {
        return this.lineColor;
    }

    /**
     * Estable un nuevo color de las líneas.
     *
     * @param lineColor Nuevo color de las líneas.
     */
    public final void setLineColor(Triple lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Devuelve el color de error.
     *
     * @return Color de error.
     */
    public final Triple getErrorColor() {
        if (this.errorColor != null)
            return this.errorColor;

        // The error colour defaults to red rather than black. Stroke, highlight, shadow and line
        // colours have no default and may return null.
        return new Triple(255, 0, 0);
    }

    /**
     * Configura un nuevo color de error.
     *
     * @param errorColor Nuevo color de error.
     */
    public final void setErrorColor(Triple errorColor) {
        this.errorColor = errorColor;
    }

    /**
     * Devuelve el color de fondo resaltado.
     *
     * @return Color de fondo resaltado.
     */
    public final Triple getHighlightFill() {
        return this.highlightFill;
    }

    /**
     * Configura un nuevo color de fondo resaltado.
     *
     * @param highlightFill Nuevo color de fondo resaltado.
     */
    public final void setHighlightFill(Triple highlightFill) {
        this.highlightFill = highlightFill;
    }

    /**
     * Configura la máscara de patrón.
     *
     * @param maskPattern Nuevo patrón de máscara.
     */
    public final void setMaskPattern(FillPattern maskPattern) {
        this.maskPattern = maskPattern;
    }

    /**
     * Devuelve el estilo de relleno.
     *
     * @return Estilo de relleno.
     */
    public final FillPattern getFillStyle() {
        return this.fillStyle;
    }

    /**
     * Establece un nuevo estilo de relleno.
     *
     * @param fillStyle Nuevo estilo de relleno.
     */
    public final void setFillStyle(FillPattern fillStyle) {
        this.fillStyle = fillStyle;
    }

    /**
     * Define el modo de trabajo; solo se aceptan 0x100 y 0x200.
     *
     * @param mode Modo.
     */
    public final void setMode(int mode) {
        // Any other value is ignored silently and the previous mode is kept.
        if (mode == 0x100 || mode == 0x200)
            this.mode = mode;
    }

    /**
     * Devuelve una copia del elemento.
     *
     * @return Copia.
     */
    @Override
    public final Object clone() {
        // This does not call super.clone, so the result is the same shallow copy that copy makes,
        // and no CloneNotSupportedException can arise.
        return copy();
    }
}
