// Stand-in of the photo lab's server for local runs and tests, NOT the real server.
// Billing part: reads an order file (.lac, INI) and computes the /Bill XML that atlbilling.php
// and getBillingdoc.php answer, with the prices of stubs/data/prices.txt.
package labserver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

final class LabBilling {
  static final BigDecimal IVA = new BigDecimal("21");
  static final BigDecimal HUNDRED = new BigDecimal("100");
  static final String LAC_HEADER = ";Laboratorios ATL Colormatic";

  /** Result: the XML text, the total (net + IVA + delivery + its IVA, as BillingClient.calculateTotal) and the error count. */
  record Bill(String xml, BigDecimal total, int errors) { }

  private LabBilling() { }

  /** prices.txt: "productId=price[;description]" a line, '#' comments; key DELIVERY = delivery cost. */
  static Map<String, String> loadPrices(File file) throws IOException {
    Map<String, String> map = new LinkedHashMap<>();
    if (!file.isFile())
      return map;
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      line = line.trim();
      int eq = line.indexOf('=');
      if (line.isEmpty() || line.startsWith("#") || eq <= 0)
        continue;
      map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    return map;
  }

  /** Price of an entry of prices.txt (null if missing or not a number). */
  static BigDecimal price(Map<String, String> prices, String key) {
    String v = prices.get(key);
    if (v == null)
      return null;
    try {
      return new BigDecimal(v.split(";", 2)[0].trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /** Description of an entry of prices.txt (text after ';'), else the key itself. */
  static String description(Map<String, String> prices, String key) {
    String v = prices.get(key);
    String[] parts = v == null ? new String[0] : v.split(";", 2);
    return parts.length > 1 && !parts[1].isBlank() ? parts[1].trim() : key;
  }

  /** Text of a .lac file: UTF-8 when it starts with the ATL header (or a BOM), Cp1252 otherwise (model.md §15). */
  static String readLac(File file) throws IOException {
    byte[] data = Files.readAllBytes(file.toPath());
    String text = new String(data, StandardCharsets.UTF_8);
    if (text.startsWith("\uFEFF"))
      return text.substring(1);
    return text.startsWith(LAC_HEADER) ? text : new String(data, Charset.forName("windows-1252"));
  }

  /** INI parser: section -> (key -> value), in file order; section names are case-sensitive. */
  static Map<String, Map<String, String>> parseIni(String text) {
    Map<String, Map<String, String>> ini = new LinkedHashMap<>();
    Map<String, String> current = ini.computeIfAbsent("", k -> new LinkedHashMap<>());
    for (String line : text.split("\\R")) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith(";"))
        continue;
      if (line.startsWith("[") && line.endsWith("]")) {
        current = ini.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
        continue;
      }
      int eq = line.indexOf('=');
      if (eq > 0)
        current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    return ini;
  }

  /**
   * One bill line per product of [Products] ("index=productId"): Code = billing code, Quantity = UNITS of
   * [P<index>_Options] (default 1) times its copies (sum of "<n>_COPIES" of its [Files<P<index>_…>] sections,
   * when it lists any), UnitPrice from prices.txt by its size's billing code or else its product id, IVA 21;
   * a pack child (PARENT=n and listed in [P<n>_Contents]) gets packIndex=n, a complement (PARENT=n, not listed)
   * keeps its own line.
   * Products without price give an Errors/Error; promotion codes are unknown to the stand-in (error too).
   */
  static Bill compute(String lac, Map<String, String> prices) {
    Map<String, Map<String, String>> ini = parseIni(lac == null ? "" : lac);
    Map<String, String> products = ini.getOrDefault("Products", Map.of());
    StringBuilder errors = new StringBuilder(), lines = new StringBuilder();
    BigDecimal net = BigDecimal.ZERO;
    int errorCount = 0;

    for (Map.Entry<String, String> product : products.entrySet()) {
      String index = product.getKey(), id = product.getValue();
      int productIndex = toInt(index, 0);
      Map<String, String> options = ini.getOrDefault("P" + index + "_Options", Map.of());
      // billing code of the line's size (SIZE=SIZE_13x18 -> PRINT_13x18) when priced, else the product id
      String code = id + options.getOrDefault("SIZE", "").replaceFirst("^SIZE", "");
      if (price(prices, code) == null)
        code = id;
      BigDecimal unitPrice = price(prices, code);
      if (unitPrice == null) {
        errorCount++;
        errors.append("    <Error productIndex=\"").append(productIndex).append("\">")
              .append("<IdProduct>").append(esc(id)).append("</IdProduct>")
              .append("<Description>Producto sin precio</Description></Error>\n");
        continue;
      }
      int units = Math.max(1, toInt(options.get("UNITS"), 1)), copies = copies(ini, index);
      if (copies >= 0)
        units *= copies;
      int parent = toInt(options.get("PARENT"), 0);
      if (!ini.getOrDefault("P" + parent + "_Contents", Map.of()).containsValue(index))
        parent = 0; // a complement, not pack content
      lines.append("    <Line productIndex=\"").append(productIndex).append('"')
           .append(parent > 0 ? " packIndex=\"" + parent + "\"" : "").append('>')
           .append("<Code>").append(esc(code)).append("</Code>")
           .append("<Description>").append(esc(description(prices, code))).append("</Description>")
           .append("<Quantity>").append(units).append("</Quantity>")
           .append("<Discount>0</Discount>")
           .append("<UnitPrice>").append(unitPrice.toPlainString()).append("</UnitPrice>")
           .append("<IVA>").append(IVA).append("</IVA></Line>\n");
      net = net.add(unitPrice.multiply(BigDecimal.valueOf(units)));
    }

    String promo = ini.getOrDefault("Order Options", Map.of()).getOrDefault("PromotionCode", "");
    for (String code : promo.split(",")) {
      if (code.isBlank())
        continue;
      errorCount++;
      errors.append("    <Error productIndex=\"0\" promotionCode=\"").append(esc(code.trim())).append("\">")
            .append("<Description>Código promocional no válido</Description></Error>\n");
    }

    BigDecimal delivery = products.isEmpty() ? BigDecimal.ZERO : price(prices, "DELIVERY");
    if (delivery == null)
      delivery = BigDecimal.ZERO;
    BigDecimal total = net.add(delivery).multiply(IVA.add(HUNDRED)).divide(HUNDRED).setScale(2, RoundingMode.HALF_UP);

    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<Bill>\n"
        + "  <Errors>\n" + errors + "  </Errors>\n"
        + "  <Lines>\n" + lines + "  </Lines>\n"
        + "  <Promotions>\n  </Promotions>\n"
        + "  <Delivery>\n"
        + "    <DeliveryCost>" + delivery.toPlainString() + "</DeliveryCost>\n"
        + "    <DeliveryVAT>" + IVA + "</DeliveryVAT>\n"
        + "  </Delivery>\n"
        + "</Bill>\n";
    return new Bill(xml, total, errorCount);
  }

  /** Sum of the "<n>_COPIES" of the product's [Files<P<index>_…>] sections; -1 when it lists none. */
  private static int copies(Map<String, Map<String, String>> ini, String index) {
    int copies = -1;
    for (Map.Entry<String, Map<String, String>> section : ini.entrySet())
      if (section.getKey().startsWith("Files<P" + index + "_"))
        for (Map.Entry<String, String> e : section.getValue().entrySet())
          if (e.getKey().matches("\\d+_COPIES"))
            copies = Math.max(copies, 0) + Math.max(0, toInt(e.getValue(), 0));
    return copies;
  }

  static int toInt(String s, int def) {
    try {
      return s == null ? def : Integer.parseInt(s.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /** XML/HTML escape. */
  static String esc(String s) {
    if (s == null)
      return "";
    StringBuilder out = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&#39;");
        default -> {
          if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
            out.append(c);
        }
      }
    }
    return out.toString();
  }
}
