package com.ralrezo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import com.download.FileUtils;
import com.download.IniFile;
import com.zenveza.tuple.FillPattern;
import com.zenveza.tuple.Triple;
import javafx.geometry.Rectangle2D;

/**
 * Template definition read from and written to an INI-style file, holding mask size, margins,
 * preview area and the elements of each layer.
 */
public final class MaskTemplate {
  
  // Identificadores del tipo de elemento
  private static String[] layerTypes = {"IMAGE", "TEXT", "FILES" , "QRCODE" , "CALENDAR_YEAR" , "CALENDAR_MONTH"};
  // Las extensiones válidas para imágenes y para vídeos
  private static String[] imageExtensions = {"*.jpg", "*.jpeg"};
  private static String[] videoExtensions = {"*.avi", "*.mp4", "*.wmv"};
  
  static {
    // Ruta del directorio temporal de plantillas
    new StringBuilder(String.valueOf(System.getProperty("java.io.tmpdir"))).append(File.separator)
        .append(".atlm_templates").append(File.separator);
  }
  
  // Identificador de la plantilla
  public String maskId = null;
  // Ruta completa de la plantilla
  private String templatePath = null;
  // Fichero del definitorio de la plantilla
  private File templateFile = null;
  // El directorio en el que aparecen en acervo de elementos de la plantilla
  private String maskDir = null;
  // El identificador del tipo de máscara
  private String maskTypeId = null;
  // El nombre del tipo de plantilla
  private String maskTypeName = null;
  // El fichero de la máscara
  private File maskFile = null;
  // Indicador de máscara múltiple
  private boolean multi = false;
  /**
   * One vector per entry of layerTypes, in the same order. The layer index is the type index used
   * by loadLayer, save and isComplete.
   */
  private java.util.Vector layers = null;
  // Medidas de la región de interés indicadas en la plantilla
  private float maskWidth = 0.0f, maskHeight = 0.0f;
  // márgenes exteriores
  private float marginTop = 0.0f, marginRight = 0.0f;
  private float marginBottom = 0.0f, marginLeft = 0.0f;
  // áreas de previsualización (a veces difiere de la región de interés)
  private float previewX = 0.0f, previewY = 0.0f;
  private float previewW = 0.0f, previewH = 0.0f;
  // Nombre del fichero de la máscara
  private String maskName = null;
  // ¿Se puede teñir la máscara?
  private boolean tintable = false;
  // ¿Admite la máscara la adición de textos sobre la imagen?
  private boolean textsAllowed = true;
  // Nombre de la capa base
  private String baseLayer = null;
  // ¿Se admite la plantilla aunque falten imágenes?
  private boolean incompleteAllowed = false;
  
  public MaskTemplate(File f) {
    this(f, null);
  }
  
  /**
   * Builds six empty layers so the getters work before load. A .png with the template's name
   * becomes the mask file until MASK_NAME replaces it.
   */
  private MaskTemplate(File f, String id) {
    if(f == null) throw new IllegalArgumentException();
    templateFile = f;
    templatePath = f.getAbsolutePath();
    maskDir = null;
    // Puede existir un fichero con el mismo nombre que la plantilla terminado en .PNG
    File pf = new File(FileUtils.stripExtension(templateFile.getAbsolutePath()) + ".png");
    if(pf.isFile()) maskFile = pf;
        
    // Crear los vectores de los distintos tipos
    layers = new java.util.Vector();
    for (int i = 0; i < 6; i++) {
      layers.add(new java.util.Vector());
    }
  } // Fin del constructor
  
  /**
   * Returns false when the file is missing or parsing fails.
   */
  public final boolean load() {
    // Comprobar que existe el fichero de plantilla
    if(templateFile == null) return false;
    if(!templateFile.isFile()) {
      // Fichero de plantilla no encontrado
      return false;
    }
    return parseTemplate(templateFile.getAbsolutePath());
  }
  
  // Cargar los datos del templateFile, los metadatos del base-layer y de los items
  private boolean parseTemplate(String templateFN) {
    try {
      IniFile iniFile = new IniFile(templateFN);
      // Layers are rebuilt on every parse, so a reload replaces the elements instead of appending
      // to those of an earlier load. If parsing fails midway, the layers filled so far and any
      // MASK fields already read stay in place.
      layers = new java.util.Vector();
      for (int i = 0; i < 6; i++) {
        layers.add(new java.util.Vector());
      }
      
      // Cargar los elementos de cada tipo, en el orden de "layerTypes"
      loadLayer(iniFile, 0);
      loadLayer(iniFile, 1);
      loadLayer(iniFile, 2);
      loadLayer(iniFile, 3);
      loadLayer(iniFile, 4);
      loadLayer(iniFile, 5);
      // Must run after all six loadLayer calls. Item properties can be addressed by position, and
      // that position counts over getAllItems in layer order: IMAGE items first, then TEXT, FILES,
      // QRCODE, CALENDAR_YEAR and CALENDAR_MONTH.
      loadItemData(new File(getIniPath()));
      
      // Buscar una imagen de máscara, que por defecto se
      // supone que ha de ser un fichero en formato PNG
      maskId = iniFile.getValue("MASK", "MASK_ID");
      baseLayer = iniFile.getValue("MASK", "BASE_LAYER");
      if(maskId != null && maskDir != null) {
        if(maskId.isEmpty()) {
          maskId = null;
          maskFile = null;
        } else {
          maskFile = new File(maskDir + "/" + maskId + ".png");
        } // La máscara no está vacía
        if(baseLayer != null) {
          File baseLayerFile = new File(maskDir + "/" + baseLayer + ".png");
        }
      } // La definición o la colección de máscaras están disponibles
      
      // El nombre de la máscara se resuelve respecto al directorio de la plantilla
      maskName = iniFile.getValue("MASK", "MASK_NAME");
      // MASK_NAME is resolved against the template's folder and replaces any mask file found
      // before.
      if(maskName != null) {
        maskFile = new File(templateFile.getParent() + "/" + maskName);
      }
      
      maskTypeId = iniFile.getValue("MASK", "MASK_TYPEID");
      maskTypeName = iniFile.getValue("MASK", "MASK_TYPENAME");
      // Only the exact value 1 enables multi.
      multi = iniFile.getValueOrDefault("MASK", "MASK_MULTI", "0").equals("1");
      maskWidth = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_W", "0"));
      maskHeight = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_H", "0"));
      marginTop = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_MARGIN_TOP", "0"));
      marginRight = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_MARGIN_RIGHT", "0"));
      marginBottom = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_MARGIN_BOTTOM", "0"));
      marginLeft = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_MARGIN_LEFT", "0"));
      // Preview defaults are derived from the margins, so the margins must be read first. Example:
      // MASK_W=100, MASK_H=60, left and right margins of 5 and top and bottom of 0 give a preview
      // of x 5, y 0, w 90, h 60.
      previewX = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_PREVIEW_X", Float.toString(marginLeft)));
      previewY = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_PREVIEW_Y", Float.toString(marginTop)));
      previewW = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_PREVIEW_W", Float.toString(maskWidth - (marginLeft + marginRight))));
      previewH = Float.parseFloat(iniFile.getValueOrDefault("MASK", "MASK_PREVIEW_H", Float.toString(maskHeight - (marginTop + marginBottom))));
      
      // Zero width or height rejects the template. By now the layers, mask file, size, margins and
      // preview fields have already been overwritten. TINTABLE, TEXTS_ALLOWED and
      // INCOMPLETE_ALLOWED keep their earlier values.
      if((maskWidth == 0) || (maskHeight == 0)) {
        // No se ha especificado el tamaño de la máscara
        return false;
      } // Proporciones no especificadas
      tintable = Boolean.parseBoolean(iniFile.getValueOrDefault("MASK", "TINTABLE", "false"));
      textsAllowed = Boolean.parseBoolean(iniFile.getValueOrDefault("MASK", "TEXTS_ALLOWED", "true"));
      incompleteAllowed = Boolean.parseBoolean(iniFile.getValueOrDefault("MASK", "INCOMPLETE_ALLOWED", "false"));
      
      // Datos para identificar las plantillas
      iniFile.getValue("CLASS", "CLASS_NAME");
      iniFile.getValue("CLASS", "CLASS_ID");
      iniFile.getValue("CLASS", "CLASS_PREVIEW");
      return true;
    } catch (FileNotFoundException e) {
      // Fichero de plantilla no encontrado
    } catch (IOException e) {
      // Error de lectura del fichero de plantilla
    } // Error al leer plantilla
    catch (NumberFormatException e) {
      // Parámetro numérico incorrecto en la plantilla
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  } // Fin del método "parseTemplate"
  
  // Cargar los datos de los elementos de cada tipo
  private void loadLayer(IniFile iniFile, int itemType) {
    // Only indexes 0 to 5, the positions in layerTypes, are valid.
    if(itemType < 0 || itemType >= 6) {
      System.err.println("Tipo desconocido: " + itemType);
      return;
    } // Fin de la validación del tipo de elemento
    String type = layerTypes[itemType];
    // Leer de todas las secciones que se correspondan con el tipo
    java.util.Iterator iter = iniFile.getSectionNames();
    while(iter.hasNext()) {
      String section = (String)iter.next();
      // A substring match, not equality, so IMAGE1, IMAGE2 and so on all load. A section whose
      // name contains more than one type identifier is loaded into each matching layer.
      if(section.contains(type)) {
        checkCropKeys(iniFile, section);
        String name = getSetting(iniFile, section, "NAME", "");
        String fileType = getSetting(iniFile, section, "TYPE", null);
        String minFiles = getSetting(iniFile, section, "MINFILES", "0");
        String maxFiles = getSetting(iniFile, section, "MAXFILES", "0");
        // Coordenadas sobre máscara a tamaño real
        float px = Float.parseFloat(getSetting(iniFile, section, "X", "0"));
        float py = Float.parseFloat(getSetting(iniFile, section, "Y", "0"));
        float width = Float.parseFloat(getSetting(iniFile, section, "W", "0"));
        float height = Float.parseFloat(getSetting(iniFile, section, "H", "0"));
        // Parámetros de rotación e imagen
        String tmp = getSetting(iniFile, section, "IMAGE_ROTATION", null);
        double rotation = tmp != null ? Double.parseDouble(tmp) : 0.0;
        int cropX = Integer.parseInt(getSetting(iniFile, section, "CROP_X", "0"));
        int cropY = Integer.parseInt(getSetting(iniFile, section, "CROP_Y", "0"));
        int cropW = Integer.parseInt(getSetting(iniFile, section, "CROP_W", "0"));
        int cropH = Integer.parseInt(getSetting(iniFile, section, "CROP_H", "0"));
        // Parámetros propios del tipo de elemento
        String nameFont = getSetting(iniFile, section, "FONT", null);
        if(nameFont == null) nameFont = getSetting(iniFile, section, "FONT_NAME", null);
        String sizeFont = getSetting(iniFile, section, "SIZE", null);
        if(sizeFont == null) sizeFont = getSetting(iniFile, section, "FONT_SIZE", null);
        String styleFont = getSetting(iniFile, section, "STYLE", null);
        // Because the style defaults to "0", the font check below in effect needs only a name and
        // a size.
        if(styleFont == null) styleFont = getSetting(iniFile, section, "FONT_STYLE", "0");
        String fix = getSetting(iniFile, section, "FIXEDFONT", null);
        String tmpColor = getSetting(iniFile, section, "COLOR", null);
        String multiline = getSetting(iniFile, section, "FIXEDCOLOR", "false");
        String fontAlign = getSetting(iniFile, section, "FONTALIGN", null);
        float fit = Float.parseFloat(getSetting(iniFile, section, "ROTATION", "0"));
        String vertical = getSetting(iniFile, section, "ORIENTATION", "");
        boolean curved = Boolean.parseBoolean(getSetting(iniFile, section, "CURVED", "false"));
        // A curved text without CURVED_RADIUS gets a radius of 50.
        Double spacing = Double.parseDouble(getSetting(iniFile, section, "CURVED_RADIUS", "50"));
        boolean visible = Boolean.parseBoolean(getSetting(iniFile, section, "CURVED_CLOCKWISE", "true"));
        String sampleData = getSetting(iniFile, section, "SAMPLETEXT", null);
        String format = getSetting(iniFile, section, "TEXT", "");
        // Variables del calendario
        String language = getSetting(iniFile, section, "LANGUAGE", null);
        String start = getSetting(iniFile, section, "START", null);
        String rows = getSetting(iniFile, section, "ROWS", null);
        String cols = getSetting(iniFile, section, "COLS", null);
        String padding = getSetting(iniFile, section, "PADDING", null);
        // Variables de mes, cabecera y días del calendario
        String monthHeight = getSetting(iniFile, section, "MONTH_HEIGHT", null);
        String fgAlign = getSetting(iniFile, section, "MONTH_COLOR_FG", null);
        String bgAlign = getSetting(iniFile, section, "MONTH_COLOR_BG", null);
        String monthName = getSetting(iniFile, section, "MONTH_FONT_NAME", null);
        String monthSize = getSetting(iniFile, section, "MONTH_FONT_SIZE", null);
        String monthStyle = getSetting(iniFile, section, "MONTH_FONT_STYLE", null);
        String monthAlign = getSetting(iniFile, section, "MONTH_FONT_ALIGN", null);
        String monthLineThickness = getSetting(iniFile, section, "MONTH_FONT_MARGIN", null);
        String monthCase = getSetting(iniFile, section, "MONTH_CASE", null);
        String headerLeading = getSetting(iniFile, section, "HEADER_HEIGHT", null);
        String headerFg = getSetting(iniFile, section, "HEADER_COLOR_FG", null);
        String headerBg = getSetting(iniFile, section, "HEADER_COLOR_BG", null);
        String headerName = getSetting(iniFile, section, "HEADER_FONT_NAME", null);
        String headerSize = getSetting(iniFile, section, "HEADER_FONT_SIZE", null);
        String headerStyle = getSetting(iniFile, section, "HEADER_FONT_STYLE", null);
        String headerCase = getSetting(iniFile, section, "HEADER_CASE", null);
        String dayColorFg = getSetting(iniFile, section, "DAY_COLOR_FG", null);
        String dayColorBg = getSetting(iniFile, section, "DAY_COLOR_BG", null);
        String dayNameHeader = getSetting(iniFile, section, "DAY_FONT_NAME", null);
        String daySizeHeader = getSetting(iniFile, section, "DAY_FONT_SIZE", null);
        String dayStyleHeader = getSetting(iniFile, section, "DAY_FONT_STYLE", null);
        String dayGrid = getSetting(iniFile, section, "DAY_GRID", null);
        String dayColorOtherFg = getSetting(iniFile, section, "HOLYDAY_COLOR_FG", null);
        String dayColorOtherBg = getSetting(iniFile, section, "HOLYDAY_COLOR_BG", null);
        // Holiday fonts fall back to the day font name, size and style when not given.
        String dayNameOther = getSetting(iniFile, section, "HOLYDAY_FONT_NAME", dayNameHeader);
        String daySizeOther = getSetting(iniFile, section, "HOLYDAY_FONT_SIZE", daySizeHeader);
        String dayStyleOther = getSetting(iniFile, section, "HOLYDAY_FONT_STYLE", dayStyleHeader);
        
        // Rotación: la de la imagen si está indicada, si no la general
        float size = (tmp != null) ? (float)rotation : fit;
        // Construir el elemento
        String templateName = name;
        TemplateElement tmpl = new TemplateElement(templateName, px, py, width, height, size);
        tmpl.setIndex(itemType);
        tmpl.setTag(fileType);
        // MINFILES and MAXFILES are held by these two setters. save writes them back from
        // getMaxLength and getMaxLines under the same keys.
        tmpl.setMaxLength(Integer.parseInt(minFiles));
        tmpl.setMaxLines(Integer.parseInt(maxFiles));
        if(nameFont != null && sizeFont != null && styleFont != null) {
          tmpl.setFontDetails(nameFont, sizeFont, styleFont);
          try {
            // Sizes may be fractional and are rounded, e.g. 12.6 gives 13. A non-numeric size
            // leaves the font details set but no fill style.
            int sfh = (int)Math.round(Double.parseDouble(sizeFont));
            int sfs = parseFontStyle(styleFont);
            tmpl.setFillStyle(new FillPattern(nameFont, sfh, sfs));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // Fuente configurada
        if(fix != null) {tmpl.setShrink(Boolean.parseBoolean(fix));}
        // Procesar el color en formato R,G,B
        if(tmpColor != null) {
          // Expects R,G,B, such as 255,128,0. A non-numeric or space-padded component only skips
          // this color. Fewer than three components throws an index exception that this catch does
          // not handle, and parseTemplate then returns false. The same holds for every color key
          // below.
          String[] comps = tmpColor.split(",");
          try {
            tmpl.setColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        } // Hay un color especificado
        // Indicador de color fijo
        tmpl.setMultiline(Boolean.parseBoolean(multiline));
        // Orientación
        tmpl.setMode(parseOrientation(vertical));
        // Alineación
        if(fontAlign != null) {
          // Only LEFT and RIGHT change the alignment; any other value keeps the element's default.
          // The numbers are the same codes parseAlign uses.
          if(fontAlign.equalsIgnoreCase("LEFT")) tmpl.setAlignment(16384);
          if(fontAlign.equalsIgnoreCase("RIGHT")) tmpl.setAlignment(131072);
        }
        // Parámetros sobres textos curvos
        tmpl.setTransparent(curved);
        tmpl.setSpacing(spacing);
        tmpl.setVisible(visible);
        // Convertir las secuencias \n escritas en saltos de línea
        String txt = format.replaceAll("\\\\n", "\n").replaceAll("\\\\\n", "\\\\n");
        tmpl.setText(txt);
        // SAMPLETEXT, when present, replaces TEXT.
        if(sampleData != null) tmpl.setText(sampleData);
        // Información sobre recorte si existe
        tmpl.setCropRotation(rotation, cropX, cropY, cropW, cropH);
        tmpl.setOpacity((double)fit);
        
        String file;
        // Únicamente la primera imagen apropiada
        if((file = findLayerImage(name)) != null) {
          tmpl.setSource(file);
        } // La imagen de nombre especificado existe
        // Ficheros numerados asociados al elemento
        java.util.Vector v = null;
        // Only the IMAGE and VIDEO file types give a list, and an empty list is not set.
        if((v = findNumberedFiles(name, fileType)) != null) {
          if(v.size() > 0) tmpl.setFiles(v);
        }
        // Propiedades específicas de los elementos del calendario
        if(language != null) tmpl.setLanguage(language);
        // START, ROWS and COLS are stored in the bar width, height and spacing fields, and save
        // writes them back from those same fields.
        if(start != null) {
          try {
            tmpl.setBarWidth(Integer.parseInt(start));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(rows != null) {
          try {
            tmpl.setBarHeight(Integer.parseInt(rows));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(cols != null) {
          try {
            tmpl.setBarSpacing(Integer.parseInt(cols));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(padding != null) {
          try {
            tmpl.setLetterSpacing((float)Double.parseDouble(padding));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        
        // Configuración del nombre del mes
        if(fgAlign != null) {
          String[] comps = fgAlign.split(",");
          try {
            tmpl.setFillColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(bgAlign != null) {
          String[] comps = bgAlign.split(",");
          try {
            tmpl.setStrokeColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(monthName != null && monthSize != null) {
          try {
            int sfh = (int)Math.round(Double.parseDouble(monthSize));
            int sfs = parseFontStyle(monthStyle);
            tmpl.setFillPattern(new FillPattern(monthName, sfh, sfs));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // La fuente tiene más de un parámetro
        if(monthAlign != null) {
          tmpl.setBgColorCode(parseAlign(monthAlign));
        }
        if(monthLineThickness != null) {
          tmpl.setLineThickness((float)Double.parseDouble(monthLineThickness));
        }
        if(monthCase != null) {
          tmpl.setTextCase(monthCase);
        }
        if(monthHeight != null) {
          try {
            // MONTH_HEIGHT must be a whole number; 12.5 is printed and ignored. save writes the
            // leading rounded, so it reads back.
            tmpl.setLeading((float)Integer.parseInt(monthHeight));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // Altura de nombre del mes sobre calendario indicada
        
        // Configuración de la cabecera del calendario
        if(headerFg != null) {
          String[] comps = headerFg.split(",");
          try {
            tmpl.setTextColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(headerBg != null) {
          String[] comps = headerBg.split(",");
          try {
            tmpl.setHighlightColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        }
        if(headerName != null && headerSize != null) {
          try {
            int sfh = (int)Math.round(Double.parseDouble(headerSize));
            int sfs = parseFontStyle(headerStyle);
            tmpl.setGradient(new FillPattern(headerName, sfh, sfs));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // La fuente tiene más de un parámetro
        if(headerLeading != null) {
          try {
            // HEADER_HEIGHT follows the same whole-number rule and is also saved back rounded.
            tmpl.setOpacityLevel((float)Integer.parseInt(headerLeading));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // Altura de cabecera sobre calendario indicada
        if(headerCase != null) {tmpl.setCaseFilter(headerCase);}
        
        // Configuración de los días, de los festivos y de la rejilla
        if(dayColorFg != null) {
          String[] comps = dayColorFg.split(",");
          try {
            tmpl.setOutlineColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        } // Color de la fuente indicado
        if(dayColorBg != null) {
          String[] comps = dayColorBg.split(",");
          try {
            tmpl.setShadowColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        } // Color del fondo indicado
        if(dayNameHeader != null && daySizeHeader != null) {
          try {
            int sfh = (int)Math.round(Double.parseDouble(daySizeHeader));
            int sfs = parseFontStyle(dayStyleHeader);
            tmpl.setOutlineStyle(new FillPattern(dayNameHeader, sfh, sfs));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // La fuente tiene más de un parámetro
        if(dayGrid != null) {
          String[] comps = dayGrid.split(",");
          try {
            tmpl.setLineColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        } // Color de la rejilla indicado
        if(dayColorOtherFg != null) {
          String[] comps = dayColorOtherFg.split(",");
          try {
            tmpl.setErrorColor(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        } // Color de la fuente indicado
        if(dayColorOtherBg != null) {
          String[] comps = dayColorOtherBg.split(",");
          try {
            tmpl.setHighlightFill(new Triple(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2])));
          } catch (NumberFormatException nfe) {nfe.printStackTrace();}
        } // Color del fondo indicado
        if(dayNameOther != null && daySizeOther != null) {
          try {
            int sfh = (int)Math.round(Double.parseDouble(daySizeOther));
            int sfs = parseFontStyle(dayStyleOther);
            tmpl.setMaskPattern(new FillPattern(dayNameOther, sfh, sfs));
          } catch(NumberFormatException nfe) {nfe.printStackTrace();}
        } // La fuente tiene más de un parámetro
        
        ((java.util.Vector)layers.get(itemType)).add(tmpl);
      } // La sección es relevante
    }
  } // Fin de la subrutina "loadLayer"
  
  /**
   * The plain key is tried first, then the key prefixed with the section name. For example, key
   * NAME in section TEXT1 is also found as TEXT1_NAME. save writes prefixed keys for FILES,
   * QRCODE, IMAGE and TEXT and plain keys for the calendars, and both forms read back.
   */
  private static String getSetting(IniFile iniFile, String section, String name, String defaultValue) {
    String setting = iniFile.getValue(section, name);
    if(setting == null) {
      setting = iniFile.getValueOrDefault(section, section + "_" + name, defaultValue);
    }
    return setting;
  } // Fin del método "getSetting"
  
  // Estilos: 0 normal, 1 negrita, 2 cursiva, 3 negrita y cursiva
  public static int parseFontStyle(String style) {
    int defaultValue = 0;
    try {
      if(style == null || style.equalsIgnoreCase("NORMAL") || style.equalsIgnoreCase("PLAIN")) {
        defaultValue = 0;
      } else if(style.equalsIgnoreCase("BOLD")) {
        defaultValue = 1;
      } else if(style.equalsIgnoreCase("ITALIC")) {
        defaultValue = 2;
      } else if(style.equalsIgnoreCase("BOLDITALIC")) {
        defaultValue = 3;
      } else {
        defaultValue = (int)Math.round(Double.parseDouble(style));
        if(defaultValue < 0 || defaultValue > 3) {
          defaultValue = 0;
        }
      }
    } catch(Exception e) {defaultValue = 0;}
    return defaultValue;
  } // Fin del método "parseFontStyle"
  
  // Alineaciones: 16777216 centro, 16384 izquierda, 131072 derecha
  private static int parseAlign(String align) {
    int defaultValue = 16777216;
    try {
      if(align == null || align.equalsIgnoreCase("CENTER")) {
        defaultValue = 16777216;
      } else if(align.equalsIgnoreCase("LEFT") || align.equalsIgnoreCase("BEGINNING")) {
        defaultValue = 16384;
      } else if(align.equalsIgnoreCase("RIGHT") || align.equalsIgnoreCase("END")) {
        defaultValue = 131072;
      } else {
        defaultValue = (int)Math.round(Double.parseDouble(align));
        if(defaultValue != 16777216 && defaultValue != 16384 && defaultValue != 131072) {
          defaultValue = 16777216;
        }
      }
    } catch(Exception e) {defaultValue = 16777216;}
    return defaultValue;
  } // Fin del método "parseAlign"
  
  // Orientaciones: 256 horizontal, 512 vertical
  private static int parseOrientation(String setting) {
    int defaultValue = 256;
    try {
      if(setting != null && setting.equalsIgnoreCase("HORIZONTAL")) {
        defaultValue = 256;
      } else if(setting != null && setting.equalsIgnoreCase("VERTICAL")) {
        defaultValue = 512;
      } else {
        defaultValue = Integer.parseInt(setting);
        if(defaultValue != 256 && defaultValue != 512) {
          defaultValue = 256;
        }
      }
    } catch(Exception e) {defaultValue = 256;}
    return defaultValue;
  } // Fin del método "parseOrientation"
  
  // Cargar las propiedades de los ítems desde el fichero de datos de la plantilla
  private void loadItemData(File iniFile) {
    if(!iniFile.isFile()) return;
    java.util.Properties config = new java.util.Properties();
    try {
      InputStreamReader inputStream = new InputStreamReader(new FileInputStream(iniFile), "UTF-8");
      try {
        config.load(inputStream);
      } finally {
        inputStream.close();
      } // Cerrar siempre el fichero de configuración
    } catch (Exception e) {
      System.err.println("Error leyendo fichero de datos de ítems de plantilla (" + iniFile.getAbsolutePath() + "): " + e.getMessage());
      return;
    } // Error al leer el fichero de configuración
    // Ahora cargar los datos de los ítems
    java.util.Vector list = getAllItems();
    String[] pnames = TemplateElement.propertyNames();
    for(int i = 0; i < list.size(); i++) {
      String id = ((TemplateElement)list.get(i)).getName();
      for(String pname : pnames) {
        String value;
        // Se busca primero por nombre del ítem y después por posición
        if((value = config.getProperty("item_" + id + "_" + pname)) == null) {
          value = config.getProperty("item" + i + "_" + pname);
        } // Un valor para el elemento concreto no está disponible
        if(value != null && value.trim().length() > 0) {
          int group = TemplateElement.propertyGroup(pname);
          if(group == 2) {
            // Group 2 values are file lists resolved next to the data file, e.g. <data
            // folder>/<base name>_Foto for the item Foto.
            String path = iniFile.getParent() + "/" + getBaseName() + "_" + id;
            ((TemplateElement)list.get(i)).setFileList(path, value);
          } else if(group == 0) {
            ((TemplateElement)list.get(i)).setProperty(pname, value);
          } else if(group == 1) {
            ((TemplateElement)list.get(i)).setFontProperty(pname, value);
          }
        } // El valor está disponible
      } // Fin del bucle for
    } // Fin del bucle for
  } // Fin del método "loadItemData"
  
  /**
   * Looks next to the template for <base name>_<element name> with an image extension. Returns the
   * absolute path, or null when there is none.
   */
  private String findLayerImage(String name) {
    File file = new File(templatePath);
    String pathPrefix = file.getParent()  + "/" + FileUtils.stripExtension(file.getName());
    String namePrefix = pathPrefix  + "_" + name;
    File imageFile = null;
    String[] exts = {"jpg", "jpeg", "png"};
    for(String ext : exts) {
      // Comprobar si el fichero asociado existe
      if((imageFile = new File(namePrefix + "." + ext)).isFile() || 
      (imageFile = new File(namePrefix + "." + ext.toUpperCase())).isFile()) {
        break;
      } // El fichero existe
    } // Fin del bucle for
    // When nothing matched, imageFile still holds the last candidate, which is not a file, so null
    // is returned.
    if(imageFile.isFile()) return imageFile.getAbsolutePath();
    return null;
  } // Fin del método "findLayerImage"
  
  // Reunir los ficheros numerados asociados a un elemento
  private java.util.Vector findNumberedFiles(String name, String type) {
    java.util.Vector fileNames = new java.util.Vector();
    if(type == null) return null;
    // Los nombres se componen de la ruta completa, más el guión bajo y el nombre
    File file = new File(templatePath);
    String pathPrefix = file.getParent()  + "/" + FileUtils.stripExtension(file.getName());
    String namePrefix = pathPrefix  + "_" + name;
    String[] filter = null;
    if(type.equalsIgnoreCase("IMAGE")) {
      filter = imageExtensions;
    }
    if(type.equalsIgnoreCase("VIDEO")) {
      filter = videoExtensions;
    }
    // Extensiones no conocidas de ficheros a integrar
    if(filter == null) return null;
    // Una lista de ficheros es una serie de nombres que siguen una estricta norma,
    // por lo que debe iterarse todos los prefijos de las extensiones o hasta que
    // no exista un fichero con dicho sufijo, iterando sucesivas numeraciones.
    for(int i = 0; i < filter.length; i++) {
      int idx = 1;
      String curName = namePrefix + "-" + String.format("%03d", idx) + filter[i].replace("*.", ".");
      File imageFile = new File(curName);
      while(imageFile.exists()) {
        fileNames.add(imageFile);
        curName = namePrefix + "-" + String.format("%03d", ++idx) + filter[i].replace("*.", ".");
        imageFile = new File(curName);
      } // Hay más números de sufijo para este mismo nombre
    } // Fin del bucle for
    return fileNames;
  } // Fin del método "findNumberedFiles"
  
  
  /**
   * Returns the first item over all layers in layer order, or null when the template has no items.
   */
  public final TemplateElement getFirstItem(int layer) {
    // Obtener el primer ítem de la plantilla
    try {return (TemplateElement)getAllItems().get(0);} 
    catch (ArrayIndexOutOfBoundsException aioobe) {return null;}
  }
  
  /**
   * Returns null for an index outside 0 to 5.
   */
  public final java.util.Vector getLayer(int type) {
    java.util.Vector vec = null;
    try {vec = (java.util.Vector)layers.get(type);} catch (ArrayIndexOutOfBoundsException aioobe) {}
    return vec;
  }
  
  /**
   * The index must be 0 to 5. The caller's vector itself is stored, so the caller's later changes
   * to it show in the template.
   */
  public final void setLayer(int type, java.util.Vector elements) {
    layers.set(type, elements);
  } // End of the method "setLayer"
  
  // Reunir todos los ítems en un único vector y retornarlo
  public final java.util.Vector getAllItems() {
    // Componer el vector 
    java.util.Vector allItems = new java.util.Vector();
    for(java.util.Vector layer : (java.util.Vector<java.util.Vector>)layers) {
      allItems.addAll(layer);
    }
    return allItems;
  }
  
  public final File getTemplateFile() {
    return templateFile;
  }
  
  public final String getBaseName() {
    return FileUtils.stripExtension(templateFile.getName());
  }
  
  // Ficheros de la plantilla en su carpeta: los que empiezan por su nombre (ella, su hoja, su vista previa, sus fotos)
  public final File[] getFiles() {
    String base = getBaseName();
    File[] files = templateFile.getParentFile().listFiles((File f) -> f.getName().startsWith(base));
    return files != null ? files : new File[0];
  }
  
  public final String getJpgPath() {
    File file = new File(templatePath);
    return file.getParent()  + "/" + getBaseName() + ".jpg";
  }
  
  public final String getIniPath() {
    return FileUtils.stripExtension(templateFile.getAbsolutePath()) + ".ini";
  }
  
  public final String getPreviewPngPath() {
    File file = new File(templatePath);
    return file.getParent()  + "/" + getBaseName() + "__PREVIEW.png";
  }
  
  public final String getTextsLayerPath() {
    File file = new File(templatePath);
    return file.getParent()  + "/" + getBaseName() + "__TEXTS-LAYER.png";
  }
  
  public final String getMaskTypeName() {
    if(maskTypeName != null) return maskTypeName;
    return "";
  }
  
  public final File getMaskFile() {
    return maskFile;
  }
  
  public final String getMaskPath() {
    if(maskFile != null) return maskFile.getAbsolutePath();
    return "";
  }
  
  public final boolean isMulti() {
    return multi;
  }
  
  public final float getMaskWidth() {
    return maskWidth;
  }
  
  public final float getMaskHeight() {
    return maskHeight;
  }
  
  public final boolean isTintable() {
    return tintable;
  }
  
  public final boolean isTextsAllowed() {
    return textsAllowed;
  }
  
  public final boolean hasBaseLayer() {
    if(baseLayer != null) return true;
    return false;
  }
  
  @Override
  public final String toString() {
    return FileUtils.stripExtension(templateFile.getName())  + " (" + maskWidth + "x" + maskHeight + ")";
  }
  
  /**
   * Writes Cp1252 with CRLF line ends, numbering the sections from 1 within each type. The new
   * path is taken only after every section is written. On any exception it returns false, and the
   * file may be left partly written.
   */
  public final boolean save(File file) {
    try {
      BufferedWriter textOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "Cp1252"));
      try {
        // Volcar todas las propiedades accesibles de la máscara y de los elementos
        String NL = "\r\n";
        textOut.write("[MASK]" + NL);
        if(maskId != null) {
          textOut.write("MASK_ID=" + maskId + NL);
        }
        if(maskTypeId != null) {
          textOut.write("MASK_TYPEID=" + maskTypeId + NL);
        }
        if(maskName != null) {
          textOut.write("MASK_NAME=" + maskName + NL);
        }
        if(maskTypeName != null) {
          textOut.write("MASK_TYPENAME=" + maskTypeName + NL);
        }
        textOut.write("MASK_W=" + maskWidth + NL);
        textOut.write("MASK_H=" + maskHeight + NL);
        textOut.write("MASK_MARGIN_TOP=" + marginTop + NL);
        textOut.write("MASK_MARGIN_RIGHT=" + marginRight + NL);
        textOut.write("MASK_MARGIN_BOTTOM=" + marginBottom + NL);
        textOut.write("MASK_MARGIN_LEFT=" + marginLeft + NL);
        textOut.write("MASK_PREVIEW_X=" + previewX + NL);
        textOut.write("MASK_PREVIEW_Y=" + previewY + NL);
        textOut.write("MASK_PREVIEW_W=" + previewW + NL);
        textOut.write("MASK_PREVIEW_H=" + previewH + NL);
        if(tintable) textOut.write("TINTABLE=TRUE" + NL);
        if(!textsAllowed) textOut.write("TEXTS_ALLOWED=false" + NL);
        if(baseLayer != null) textOut.write("BASE_LAYER=" + baseLayer + NL);
        if(incompleteAllowed) textOut.write("INCOMPLETE_ALLOWED=true" + NL);
        if(multi) {
          textOut.write("MASK_MULTI=1" + NL);
        }
        textOut.write(NL);
        // Volcar los datos por cada tipo de elemento
        int i = 1;
        for(TemplateElement files : (java.util.Vector<TemplateElement>)getLayer(2)) {
          textOut.write("[FILES" + i + "]" + NL);
          textOut.write("FILES" + i + "_NAME=" + files.getName() + NL);
          textOut.write("FILES" + i + "_TYPE=" + files.getTag() + NL);
          textOut.write("FILES" + i + "_MINFILES=" + files.getMaxLength() + NL);
          textOut.write("FILES" + i + "_MAXFILES=" + files.getMaxLines() + NL);
          textOut.write(NL);
          i++;
        }
        i = 1;
        for(TemplateElement qr : (java.util.Vector<TemplateElement>)getLayer(3)) {
          textOut.write("[QRCODE" + i + "]" + NL);
          textOut.write("QRCODE" + i + "_NAME=" + qr.getName() + NL);
          textOut.write("QRCODE" + i + "_X=" + qr.getPosX() + NL);
          textOut.write("QRCODE" + i + "_Y=" + qr.getPosY() + NL);
          textOut.write("QRCODE" + i + "_W=" + qr.getWidth() + NL);
          textOut.write("QRCODE" + i + "_H=" + qr.getHeight() + NL);
          textOut.write(NL);
          i++;
        }
        i = 1;
        for(TemplateElement image : (java.util.Vector<TemplateElement>)getLayer(0)) {
          textOut.write("[IMAGE" + i + "]" + NL);
          textOut.write("IMAGE" + i + "_NAME=" + image.getName() + NL);
          textOut.write("IMAGE" + i + "_X=" + image.getPosX() + NL);
          textOut.write("IMAGE" + i + "_Y=" + image.getPosY() + NL);
          textOut.write("IMAGE" + i + "_W=" + image.getWidth() + NL);
          textOut.write("IMAGE" + i + "_H=" + image.getHeight() + NL);
          // Volcar información de recorte que se usará posteriormente
          String src = image.getSource();
          if(src != null) {
            textOut.write("IMAGE" + i + "_IMAGE_ROTATION=" + image.getRotation() + NL);
            Rectangle2D r = image.getCropRectangle();
            textOut.write("IMAGE" + i + "_CROP_X=" + (int)Math.round(r.getMinX()) + NL);
            textOut.write("IMAGE" + i + "_CROP_Y=" + (int)Math.round(r.getMinY()) + NL);
            textOut.write("IMAGE" + i + "_CROP_W=" + (int)Math.round(r.getWidth()) + NL);
            textOut.write("IMAGE" + i + "_CROP_H=" + (int)Math.round(r.getHeight()) + NL);
          }
          textOut.write(NL);
          i++;
        }
        i = 1;
        for(TemplateElement text : (java.util.Vector<TemplateElement>)getLayer(1)) {
          textOut.write("[TEXT" + i + "]" + NL);
          textOut.write("TEXT" + i + "_X=" + text.getPosX() + NL);
          textOut.write("TEXT" + i + "_Y=" + text.getPosY() + NL);
          textOut.write("TEXT" + i + "_W=" + text.getWidth() + NL);
          textOut.write("TEXT" + i + "_H=" + text.getHeight() + NL);
          textOut.write("TEXT" + i + "_NAME=" + text.getName() + NL);
          // Every text and year-calendar element needs a fill style. Without one this line throws
          // and save returns false.
          textOut.write("TEXT" + i + "_FONT=" + text.getFillStyle().getName() + NL);
          if(text.isShrink()) textOut.write("TEXT" + i + "_FIXEDFONT=true" + NL);
          textOut.write("TEXT" + i + "_COLOR=" + colorToString(text.getColor()) + NL);
          if(text.isMultiline()) textOut.write("TEXT" + i + "_FIXEDCOLOR=true" + NL);
          textOut.write("TEXT" + i + "_SIZE=" + text.getFillStyle().getSize() + NL);
          textOut.write("TEXT" + i + "_ROTATION=" + text.getRotation() + NL);
          // Alineación del texto
          textOut.write("TEXT" + i + "_FONTALIGN=" + text.getTextAlignment() + NL);
          // Datos para los textos curvos
          textOut.write("TEXT" + i + "_CURVED=" + (text.isTransparent() ? "true" : "false") + NL); 
          if(text.isTransparent()) {
            textOut.write("TEXT" + i + "_CURVED_RADIUS=" + text.getSpacing() + NL);
            textOut.write("TEXT" + i + "_CURVED_CLOCKWISE=" + (text.isVisible() ? "true" : "false") + NL);
          }
          // Inverse of the decoding in loadLayer. A literal backslash-n is doubled first, and only
          // then are real line breaks written as backslash-n. Swapping the two calls would double
          // the escapes just produced.
          textOut.write("TEXT" + i + "_TEXT=" + text.getText().replaceAll("\\\\n", "\\\\\\\\n").replaceAll("\n", "\\\\n") + NL);
          textOut.write(NL);
          i++;
        }
        i = 1;
        for(TemplateElement calendar : (java.util.Vector<TemplateElement>)getLayer(4)) {
          textOut.write("[CALENDAR_YEAR" + i + "]" + NL);
          textOut.write("X=" + calendar.getPosX() + NL);
          textOut.write("Y=" + calendar.getPosY() + NL);
          textOut.write("ROTATION=" + calendar.getRotation() + NL);
          textOut.write("COLOR=" + colorToString(calendar.getColor()) + NL);
          textOut.write("FONT_NAME=" + calendar.getFillStyle().getName() + NL);
          textOut.write("FONT_SIZE=" + calendar.getFillStyle().getSize() + NL);
          textOut.write("FONT_STYLE=" + calendar.getFillStyle().getStyle() + NL);
          textOut.write(NL);
          i++;
        }
        i = 1;
        for(TemplateElement monthCal : (java.util.Vector<TemplateElement>)getLayer(5)) {
          textOut.write("[CALENDAR_MONTH" + i + "]" + NL);
          textOut.write("LANGUAGE=" + monthCal.getLanguage() + NL);
          textOut.write("X=" + monthCal.getPosX() + NL);
          textOut.write("Y=" + monthCal.getPosY() + NL);
          textOut.write("W=" + monthCal.getWidth() + NL);
          textOut.write("H=" + monthCal.getHeight() + NL);
          textOut.write("START=" + monthCal.getBarWidth() + NL);
          textOut.write("ROWS=" + monthCal.getBarHeight() + NL);
          textOut.write("COLS=" + monthCal.getBarSpacing() + NL);
          textOut.write("PADDING=" + monthCal.getLetterSpacing() + NL);
          // Parámetros del nombre del mes
          if(monthCal.getFillColor() != null) textOut.write("MONTH_COLOR_FG=" + colorToString(monthCal.getFillColor()) + NL);
          if(monthCal.getStrokeColor() != null) textOut.write("MONTH_COLOR_BG=" + colorToString(monthCal.getStrokeColor()) + NL);
          if(monthCal.getFillPattern() != null) {
            textOut.write("MONTH_FONT_NAME=" + monthCal.getFillPattern().getName() + NL);
            textOut.write("MONTH_FONT_SIZE=" + monthCal.getFillPattern().getSize() + NL);
            textOut.write("MONTH_FONT_STYLE=" + monthCal.getFillPattern().getStyle() + NL);
          }
          if(monthCal.getTextCase() != null) textOut.write("MONTH_CASE=" + monthCal.getTextCase() + NL);
          textOut.write("MONTH_FONT_ALIGN=" + monthCal.getBgColorCode() + NL);
          textOut.write("MONTH_HEIGHT=" + Math.round(monthCal.getLeading()) + NL);
          // Parámetros para las propiedades de las cabeceras de los calendarios
          if(monthCal.getTextColor() != null) textOut.write("HEADER_COLOR_FG=" + colorToString(monthCal.getTextColor()) + NL);
          if(monthCal.getHighlightColor() != null) textOut.write("HEADER_COLOR_BG=" + colorToString(monthCal.getHighlightColor()) + NL);
          if(monthCal.getGradient() != null) {
            textOut.write("HEADER_FONT_NAME=" + monthCal.getGradient().getName() + NL);
            textOut.write("HEADER_FONT_SIZE=" + monthCal.getGradient().getSize() + NL);
            textOut.write("HEADER_FONT_STYLE=" + monthCal.getGradient().getStyle() + NL);
          }
          if(monthCal.getCaseFilter() != null) textOut.write("HEADER_CASE=" + monthCal.getCaseFilter() + NL);
          textOut.write("HEADER_HEIGHT=" + Math.round(monthCal.getOpacityLevel()) + NL);
          // Parámetros para la configuración de los días en el calendario
          if(monthCal.getOutlineColor() != null) textOut.write("DAY_COLOR_FG=" + colorToString(monthCal.getOutlineColor()) + NL);
          if(monthCal.getShadowColor() != null) textOut.write("DAY_COLOR_BG=" + colorToString(monthCal.getShadowColor()) + NL);
          if(monthCal.getOutlineStyle() != null) {
            textOut.write("DAY_FONT_NAME=" + monthCal.getOutlineStyle().getName() + NL);
            textOut.write("DAY_FONT_SIZE=" + monthCal.getOutlineStyle().getSize() + NL);
            textOut.write("DAY_FONT_STYLE=" + monthCal.getOutlineStyle().getStyle() + NL);
          }
          if(monthCal.getErrorColor() != null) textOut.write("HOLYDAY_COLOR_FG=" + colorToString(monthCal.getErrorColor()) + NL);
          if(monthCal.getHighlightFill() != null) textOut.write("HOLYDAY_COLOR_BG=" + colorToString(monthCal.getHighlightFill()) + NL);
          if(monthCal.getLineColor() != null) textOut.write("DAY_GRID=" + colorToString(monthCal.getLineColor()) + NL);
          textOut.write(NL);
          i++;
        }
        
        // Guardar la ruta de la plantilla
        templateFile = file;
        templatePath = file.getAbsolutePath();
      } finally {
        textOut.close();
      } // Terminar dejando cerrado el fichero
    } catch(Exception ex) {
      ex.printStackTrace();
      return false;
    } // Si hay excepción
    return true;
  } // End of the method "save"
  
  // Verificar si la plantilla es completa respecto a las imágenes que acepta
  // Es decir, si todos los elementos imagen de la máscara están provistos por archivos
  public final boolean isComplete() {
    if(incompleteAllowed) return true;
    String filename = null;
    File file = null;
    for(TemplateElement images : (java.util.Vector<TemplateElement>)getLayer(0)) {
      // Ver si hay un fichero de imagen
      if((filename = images.getSource()) == null) return false;
      // Comprobar que el fichero existe
      if(!(file = new File(filename)).isFile()) return false;
    } // Fin del bucle for
    return true;
  } // Fin del método "isComplete"
  
  // Verificar si la plantilla consta de una sola imagen que ocupa
  // al menos el 70% del área de la máscara
  public final boolean isFullImageMask() {
    // Solo una imagen, el resto de elementos han de estar vacíos
    if(getAllItems().size() != 1) return false;
    // The single item must be in the IMAGE layer (index 0) and cover at least 70% of the mask. On
    // a 100x100 mask, 90x80 (72%) passes and 80x80 (64%) fails.
    TemplateElement item;
    if((item = getFirstItem(0)).getIndex() != 0) return false;
    // La máscara
    double maskArea;
    if((maskArea = maskWidth * maskHeight) == 0) return false;
    // Y la imagen
    double picArea;
    if(((picArea = item.getWidth() * item.getHeight()) / maskArea) < 0.7f) return false;
    return true;
  } // Fin del método "isFullImageMask"
  
  /**
   * Writes a minimal template with one full-size image or text element. picture takes precedence
   * over text, and TINTABLE follows the text flag even when an image is written. Line ends follow
   * the platform, unlike in save.
   */
  public static boolean createTemplate(File tmpl, double maskWidth, double maskHeight, boolean picture, boolean text) {
    int mw = (int)Math.round(maskWidth), mh = (int)Math.round(maskHeight);
    // The text height is a tenth of the mask height, with 12 for masks under 120. A height of 100
    // gives 12 and 600 gives 60.
    int textHeight = mh < 120 ? 12 : mh / 10;
    String NL = System.getProperty("line.separator");
    try {
      BufferedWriter textOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpl), Charset.forName("Cp1252")));
      try {
        textOut.write("[MASK]" + NL);
        textOut.write("MASK_ID=CUSTOM" + (picture ? "IMAGE" : "TEXT") + NL);
        textOut.write("MASK_W=" + mw + NL);
        textOut.write("MASK_H=" + mh + NL);
        textOut.write("TINTABLE=" + (text ? "true" : "false") + NL);
        if(picture) {
          textOut.write(NL);
          textOut.write("[IMAGE" + 1 + "]" + NL);
          textOut.write("IMAGE" + 1 + "_NAME=Foto" + NL);
          textOut.write("IMAGE" + 1 + "_X=" + 0 + NL);
          textOut.write("IMAGE" + 1 + "_Y=" + 0 + NL);
          textOut.write("IMAGE" + 1 + "_W=" + mw + NL);
          textOut.write("IMAGE" + 1 + "_H=" + mh + NL);
        } else if(text) {
          textOut.write(NL);
          textOut.write("[TEXT" + 1 + "]" + NL);
          textOut.write("TEXT" + 1 + "_NAME=Texto" + NL);
          textOut.write("TEXT" + 1 + "_TEXT=Escribe aquí el texto" + NL);
          // Read back through the FONT_NAME and FONT_SIZE fallbacks in loadLayer.
          textOut.write("TEXT" + 1 + "_FONT_NAME=Arial" + NL);
          textOut.write("TEXT" + 1 + "_FONT_SIZE=" + textHeight + NL);
          textOut.write("TEXT" + 1 + "_X=" + 0 + NL);
          textOut.write("TEXT" + 1 + "_Y=" + 0 + NL);
          textOut.write("TEXT" + 1 + "_W=" + mw + NL);
          textOut.write("TEXT" + 1 + "_H=" + mh + NL);
        }
      } finally {
        textOut.close();
      } // Cerrar siempre el flujo
    } catch(Exception e) {
      System.err.println("No se puede guardar el fichero de plantilla: " + e.getMessage());
      return false;
    } // No se puede crear el fichero
    return true;
  } // End of the method "createTemplate"
  
  // Comprobar si la sección tiene claves de recorte con el prefijo de la sección
  private void checkCropKeys(IniFile iniFile, String section) {
    String[] keys = new String[]{"IMAGE_ROTATION","CROP_X","CROP_Y","CROP_W","CROP_H"};
    for(String key : keys) {
      if(iniFile.getValue(section, section + "_" + key) != null) {
        return;
      }
    }
  }
  
  /**
   * The same R,G,B form that the loader splits on commas.
   */
  private static String colorToString(Triple t) {
    return t.first + "," + t.second + "," + t.third;
  }
  
  // Accesores de la ruta y del fichero de plantilla
  public final String getTemplatePath() {return templatePath;}
  public final void setTemplatePath(String s) {templatePath = s;}
  public final void setTemplateFile(File file) {templateFile = file;}
  // Accesores del margen exterior (MASK_MARGIN_*), el mismo en los cuatro lados
  public final float getMargin() {return marginTop;}
  /**
   * Sets all four sides, while getMargin reports only the top.
   */
  public final void setMargin(float m) {marginTop = marginRight = marginBottom = marginLeft = m;}
} // End of the class "MaskTemplate"
