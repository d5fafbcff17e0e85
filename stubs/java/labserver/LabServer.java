// Stand-in of the photo lab's server for local runs and tests, NOT the real server.
// It answers the lab's HTTP scripts (atl/*.php, info/login.php, a fake card payment page, version.txt,
// advert.html, any other file by name from stubs/data/files) with the JDK HttpServer and receives the order
// files with an Apache FtpServer.
// Users, prices and version come from stubs/data (or -Dlabserver.config=<dir>); orders and received
// files live in the data dir: <dataDir>/orders.properties and <dataDir>/ftp/<n>/<n>.lac.
package labserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class LabServer {
  static final String BAD_LOGIN = "[ERROR]:Usuario o contraseña no válidos";
  static final int PAGE_SIZE = 24;
  static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
  static final String TEXT = "text/plain; charset=UTF-8", XML = "text/xml; charset=UTF-8", HTML = "text/html; charset=UTF-8";
  // Order states (names shown by OrdersView)
  static final String NOT_RECEIVED = "No recibido", RECEIVED = "Recibido", PAY_PENDING = "Pago pendiente",
      PAID = "Pagado / No enviado";

  private record Reply(int status, String type, byte[] body) {
    Reply(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
  }
  private record Account(String code, String pass, String name, String route) { }

  private final File dataDir, ftpRoot, confDir, stateFile;
  private final Properties orders = new Properties(); // next, <n>.user/.reference/.description/.date/.state/.tracking
  private final String host;
  private HttpServer http;
  private ExecutorService pool;
  private FtpServer ftp;
  private int ftpPort;
  private volatile boolean paid = false;

  private LabServer(File dataDir) {
    this.dataDir = dataDir.getAbsoluteFile();
    this.ftpRoot = new File(this.dataDir, "ftp");
    this.stateFile = new File(this.dataDir, "orders.properties");
    this.confDir = configDir();
    this.host = System.getProperty("labserver.host", "127.0.0.1");
  }

  /** Usage: LabServer [httpPort=8080] [ftpPort=21] [dataDir=target/labserver] */
  public static void main(String[] args) throws InterruptedException {
    int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 21;
    File dir = new File(args.length > 2 ? args[2] : "target/labserver");
    LabServer server = start(httpPort, ftpPort, dir);
    CountDownLatch done = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { server.stop(); done.countDown(); }));
    System.out.println("Lab server stand-in: http://" + server.host + ":" + server.getHttpPort()
        + "/  ftp://" + server.host + ":" + server.getFtpPort() + "/  data " + server.dataDir
        + "  config " + server.confDir.getAbsolutePath() + "  (Ctrl+C to stop)");
    done.await();
  }

  /** Starts HTTP and FTP (port 0 = any free port, see getHttpPort/getFtpPort). Unchecked exception on failure. */
  public static LabServer start(int httpPort, int ftpPort, File dataDir) {
    LabServer s = new LabServer(dataDir);
    try {
      if (!s.ftpRoot.isDirectory() && !s.ftpRoot.mkdirs())
        throw new IOException("Cannot create " + s.ftpRoot);
      s.loadState();
      s.pool = Executors.newFixedThreadPool(4);
      s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(s.host), httpPort), 0);
      s.http.createContext("/", s::handle);
      s.http.setExecutor(s.pool);
      s.http.start();
      s.startFtp(ftpPort);
    } catch (IOException | FtpException | RuntimeException ex) { // e.g. port in use
      s.stop();
      throw new IllegalStateException("Lab server stand-in could not start: " + ex.getMessage(), ex);
    }
    return s;
  }

  public void stop() {
    if (http != null)
      http.stop(0);
    if (pool != null)
      pool.shutdownNow();
    if (ftp != null && !ftp.isStopped())
      ftp.stop();
  }

  public File getFtpRoot() { return ftpRoot; }

  public int getHttpPort() { return http.getAddress().getPort(); }

  public int getFtpPort() { return ftpPort; }

  /** Only way to make the fake card payment (/tpv/pay) accept: an in-process call from a test. */
  public void setPaid(boolean paid) { this.paid = paid; }

  // ------------------------------------------------------------------ configuration files

  /** stubs/data: -Dlabserver.config, else ./stubs/data, else relative to target/test-classes. */
  private static File configDir() {
    String prop = System.getProperty("labserver.config");
    if (prop != null)
      return new File(prop);
    File dir = new File("stubs/data");
    if (dir.isDirectory())
      return dir;
    try {
      File classes = new File(LabServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File other = new File(classes, "../../stubs/data");
      if (other.isDirectory())
        return other.getCanonicalFile();
    } catch (Exception ex) {
      // keep the default
    }
    return dir;
  }

  /** users.txt: "<6-digit code>;<password>;<client name>;<route>", read on every use. */
  private Map<String, Account> users() {
    Map<String, Account> map = new LinkedHashMap<>();
    try {
      for (String line : Files.readAllLines(new File(confDir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
        String[] f = line.trim().split(";", -1);
        if (line.isBlank() || line.trim().startsWith("#") || f.length < 2)
          continue;
        map.put(f[0].trim(), new Account(f[0].trim(), f[1].trim(), f.length > 2 ? f[2].trim() : "",
            f.length > 3 ? f[3].trim() : "012"));
      }
    } catch (IOException ex) {
      System.err.println("[LabServer] users.txt: " + ex);
    }
    return map;
  }

  /** Account for user code + password, null when wrong. Numeric codes are zero-padded to 6 digits. */
  private Account login(String code, String pass) {
    if (code == null || pass == null)
      return null;
    code = code.trim();
    if (code.matches("\\d{1,5}"))
      code = "0".repeat(6 - code.length()) + code;
    Account acc = users().get(code);
    return acc != null && acc.pass().equals(pass.trim()) ? acc : null;
  }

  private Map<String, String> prices() throws IOException {
    return LabBilling.loadPrices(new File(confDir, "prices.txt"));
  }

  // ------------------------------------------------------------------ order store

  private synchronized void loadState() throws IOException {
    if (stateFile.isFile())
      try (Reader in = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
        orders.load(in);
      }
  }

  private synchronized void saveState() {
    try (Writer out = Files.newBufferedWriter(stateFile.toPath(), StandardCharsets.UTF_8)) {
      orders.store(out, "Orders of the lab server stand-in");
    } catch (IOException ex) {
      System.err.println("[LabServer] Cannot save " + stateFile + ": " + ex);
    }
  }

  private synchronized int newOrder(Account acc, String reference, String description, String state, String date) {
    int n = LabBilling.toInt(orders.getProperty("next"), 1000);
    orders.setProperty("next", String.valueOf(n + 1));
    orders.setProperty(n + ".user", acc.code());
    orders.setProperty(n + ".reference", reference);
    orders.setProperty(n + ".description", description);
    orders.setProperty(n + ".date", date);
    orders.setProperty(n + ".state", state);
    saveState();
    return n;
  }

  private String field(int n, String name) { return orders.getProperty(n + "." + name, ""); }

  private synchronized void setState(int n, String state) {
    orders.setProperty(n + ".state", state);
    saveState();
  }

  /** Order number if it exists and belongs to the account, else -1. */
  private int ownOrder(Account acc, String order) {
    int n = LabBilling.toInt(order, -1);
    return n > 0 && acc.code().equals(orders.getProperty(n + ".user")) ? n : -1;
  }

  /** Orders of a user, newest first. */
  private synchronized List<Integer> ordersOf(Account acc) {
    List<Integer> list = new ArrayList<>();
    for (String key : orders.stringPropertyNames())
      if (key.endsWith(".user") && acc.code().equals(orders.getProperty(key)))
        list.add(Integer.parseInt(key.substring(0, key.indexOf('.'))));
    list.sort((a, b) -> b - a);
    return list;
  }

  /** The order file received by FTP: <ftp>/<n>/<n>.lac */
  private File lacFile(int n) { return new File(ftpRoot, n + File.separator + n + ".lac"); }

  // ------------------------------------------------------------------ HTTP

  private void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      Map<String, String> p = params(ex);
      reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p);
    } catch (IllegalArgumentException bad) {
      reply = new Reply(400, TEXT, "[ERROR]:Petición no válida (" + bad.getMessage() + ")\n");
    } catch (Exception err) {
      err.printStackTrace();
      reply = new Reply(500, TEXT, "[ERROR]:Error interno (" + err + ")\n");
    }
    byte[] body = reply.body();
    ex.getResponseHeaders().set("Content-Type", reply.type());
    ex.sendResponseHeaders(reply.status(), body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** Query string + form-url-encoded body (UTF-8); a name without '=' (e.g. "&cardpaid") maps to "". */
  private static Map<String, String> params(HttpExchange ex) throws IOException {
    Map<String, String> map = new LinkedHashMap<>();
    decodeForm(ex.getRequestURI().getRawQuery(), map);
    if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
      decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), map);
    return map;
  }

  private static void decodeForm(String raw, Map<String, String> map) {
    if (raw == null || raw.isEmpty())
      return;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty())
        continue;
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
  }

  private Reply route(String method, String rawPath, Map<String, String> p) throws Exception {
    String path = rawPath.toLowerCase(Locale.ROOT);
    switch (path) {
      case "/atl/login.php": {
        Account acc = login(p.get("u"), p.get("p"));
        return text(acc == null ? "ERROR\n" : "OK\n" + acc.name() + "\n" + acc.route() + "\n");
      }
      case "/atl/neworder.php": {
        Account acc = login(p.get("u"), p.get("p"));
        if (acc == null)
          return text("0\n"); // not a positive order number: the client gives up
        String date = LocalDateTime.now().format(DATE);
        int n = newOrder(acc, p.getOrDefault("Referencia", ""), p.getOrDefault("Description", ""),
            p.containsKey("cardpaid") ? PAY_PENDING : NOT_RECEIVED, date);
        return text(n + "\n" + date + "\n");
      }
      case "/atl/checkstatus.php": {
        int n = LabBilling.toInt(p.get("order"), -1);
        return text(n > 0 && lacFile(n).isFile() ? "0\n" : "1\n");
      }
      case "/atl/finishorder.php": {
        Account acc = login(p.get("u"), p.get("p"));
        if (acc == null)
          return text(BAD_LOGIN + "\n");
        int n = ownOrder(acc, p.get("idpedido"));
        if (n < 0)
          return text("[ERROR]:Pedido no encontrado\n");
        if (!lacFile(n).isFile())
          return text("[ERROR]:Pedido " + n + " no recibido\n");
        setState(n, RECEIVED);
        return text("OK\n");
      }
      case "/atl/get_client_orders.php": {
        Account acc = login(p.get("client"), p.get("pass"));
        return acc == null ? text(BAD_LOGIN + "\n") : new Reply(200, XML, orderList(acc, LabBilling.toInt(p.get("first"), 0)));
      }
      case "/atl/get_status_name.php": {
        int n = LabBilling.toInt(p.get("order"), -1);
        String state = orders.getProperty(n + ".state");
        return text((state == null ? NOT_RECEIVED : state) + "\n");
      }
      case "/atl/getlac.php":
      case "/atl/getbillingdoc.php": {
        Account acc = login(p.get("client"), p.get("pass"));
        if (acc == null)
          return text(BAD_LOGIN + "\n");
        int n = ownOrder(acc, p.get("order"));
        if (n < 0)
          return text("[ERROR]:Pedido no encontrado\n");
        if (!lacFile(n).isFile())
          return text("[ERROR]:Pedido " + n + " no recibido\n");
        String lac = LabBilling.readLac(lacFile(n));
        return path.endsWith("getlac.php") ? text(lac) : new Reply(200, XML, LabBilling.compute(lac, prices()).xml());
      }
      case "/atl/atlbilling.php": {
        Account acc = login(p.get("u"), p.get("p"));
        return acc == null ? text(BAD_LOGIN + "\n") : new Reply(200, XML, LabBilling.compute(p.get("lac"), prices()).xml());
      }
      case "/atl/billingcodes.php":
        return billingCodes(p);
      case "/atl/finishpayment.php":
        return finishPayment(p);
      case "/info/login.php":
        return invoices(p);
      case "/tpv/payment.php":
        return paymentPage(p);
      case "/tpv/pay": {
        if (!"POST".equalsIgnoreCase(method))
          return new Reply(405, TEXT, "POST only\n");
        boolean ok = paid;
        return new Reply(200, HTML, page(ok ? "PAGO ACEPTADO" : "PAGO DENEGADO",
            "<h1>" + (ok ? "Pago aceptado" : "Pago denegado") + "</h1>\n<div id=\"paid\">" + (ok ? 1 : 0) + "</div>\n"
            + "<p>Pedido " + LabBilling.esc(p.get("order")) + ", importe " + LabBilling.esc(p.get("amount")) + " €</p>"));
      }
      case "/version.txt": {
        File f = new File(confDir, "version.txt");
        return f.isFile() ? text(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).get(0).trim() + "\n")
            : new Reply(404, TEXT, "Not found\n");
      }
      case "/advert.html":
        return new Reply(200, HTML, page("ATL manager", "<h1>Laboratorio (servidor de pruebas)</h1>\n"
            + "<p>Página de publicidad del sustituto local del servidor del laboratorio.</p>"));
      default: { // a file of stubs/data/files by its name (installer, help pages)
        String name = rawPath.substring(rawPath.lastIndexOf('/') + 1);
        File f = new File(new File(confDir, "files"), name);
        if (name.isEmpty() || name.startsWith(".") || name.contains("\\") || !f.isFile())
          return new Reply(404, TEXT, "Not found: " + rawPath + "\n");
        String type = URLConnection.guessContentTypeFromName(name);
        type = type == null ? "application/octet-stream" : type.startsWith("text/") ? type + "; charset=UTF-8" : type;
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
      }
    }
  }

  private static Reply text(String body) { return new Reply(200, TEXT, body); }

  /** /OrderList XML: Count/Total = all orders of the user, then one page of 24 from 'first', newest first. */
  private synchronized String orderList(Account acc, int first) {
    List<Integer> all = ordersOf(acc);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OrderList>\n");
    xml.append("  <Count><Total>").append(all.size()).append("</Total></Count>\n");
    for (int i = Math.max(0, first); i < all.size() && i < Math.max(0, first) + PAGE_SIZE; i++) {
      int n = all.get(i);
      xml.append("  <Order>\n")
         .append("    <Id>").append(n).append("</Id>\n")
         .append("    <Date>").append(LabBilling.esc(field(n, "date"))).append("</Date>\n")
         .append("    <Reference>").append(LabBilling.esc(field(n, "reference"))).append("</Reference>\n")
         .append("    <Description>").append(LabBilling.esc(field(n, "description"))).append("</Description>\n")
         .append("    <StateName>").append(LabBilling.esc(field(n, "state"))).append("</StateName>\n")
         .append("    <Delivery><CourierId>").append(LabBilling.esc(acc.route())).append("</CourierId>")
         .append("<CourierName>").append(LabBilling.esc(acc.route())).append("</CourierName>")
         .append("<TrackingId>").append(LabBilling.esc(field(n, "tracking"))).append("</TrackingId>")
         .append("<TrackingBaseUrl></TrackingBaseUrl></Delivery>\n")
         .append("  </Order>\n");
    }
    return xml.append("</OrderList>\n").toString();
  }

  /** billingcodes.php: HTML table of item0..N ("<type>_<code>") with their prices. */
  private Reply billingCodes(Map<String, String> p) throws IOException {
    Account acc = login(p.get("u"), p.get("p"));
    if (acc == null)
      return new Reply(200, HTML, page("Precios", "<p class=\"error\">" + LabBilling.esc(BAD_LOGIN) + "</p>"));
    Map<String, String> prices = prices();
    StringBuilder rows = new StringBuilder();
    for (int i = 0; p.containsKey("item" + i); i++) {
      String item = p.get("item" + i);
      int us = item.indexOf('_');
      String type = us < 0 ? "" : item.substring(0, us), code = us < 0 ? item : item.substring(us + 1);
      String key = LabBilling.price(prices, code) != null ? code : item;
      java.math.BigDecimal price = LabBilling.price(prices, key);
      rows.append("<tr><td>").append(LabBilling.esc(type)).append("</td><td>").append(LabBilling.esc(code))
          .append("</td><td>").append(LabBilling.esc(price == null ? "" : LabBilling.description(prices, key)))
          .append("</td><td class=\"price\">").append(price == null ? "Sin precio" : price.toPlainString() + " €")
          .append("</td></tr>\n");
    }
    return new Reply(200, HTML, page("Precios", "<table id=\"prices\">\n<tr><th>Tipo</th><th>Código</th>"
        + "<th>Descripción</th><th>Precio</th></tr>\n" + rows + "</table>\n<p>Precios sin IVA (" + LabBilling.IVA + "%).</p>"));
  }

  /** finishpayment.php: OK when the hash sha1(order + userCode + reference without whitespace) matches and paid is 1 or 2. */
  private Reply finishPayment(Map<String, String> p) throws Exception {
    Account acc = login(p.get("u"), p.get("p"));
    if (acc == null)
      return text(BAD_LOGIN + "\n");
    int n = ownOrder(acc, p.get("idpedido"));
    if (n < 0)
      return text("ERROR\nPedido no encontrado\n");
    String raw = n + acc.code() + field(n, "reference").replaceAll("\\s+", "");
    if (!sha1(raw).equalsIgnoreCase(p.getOrDefault("hash", "").trim()))
      return text("ERROR\nHash no válido\n");
    int result = LabBilling.toInt(p.get("paid"), 0);
    if (result != 1 && result != 2)
      return text("ERROR\nPago no realizado (paid=" + result + ")\n");
    String state = field(n, "state");
    if (state.equals(PAY_PENDING) || state.equals(NOT_RECEIVED))
      setState(n, PAID);
    return text("OK\n");
  }

  static String sha1(String s) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
      hex.append(String.format("%02x", b));
    return hex.toString();
  }

  /** info/login.php: the user's orders ("invoices") as an HTML page. */
  private Reply invoices(Map<String, String> p) throws IOException {
    Account acc = login(p.get("u"), p.get("p"));
    if (acc == null)
      return new Reply(200, HTML, page("Facturas", "<p class=\"error\">" + LabBilling.esc(BAD_LOGIN) + "</p>"));
    Map<String, String> prices = prices();
    StringBuilder rows = new StringBuilder();
    for (int n : ordersOf(acc)) {
      LabBilling.Bill bill = lacFile(n).isFile() ? LabBilling.compute(LabBilling.readLac(lacFile(n)), prices) : null;
      String total = bill == null ? "-" : bill.errors() > 0 ? "Sin precio" : bill.total() + " €";
      rows.append("<tr><td>").append(n).append("</td><td>").append(LabBilling.esc(field(n, "date")))
          .append("</td><td>").append(LabBilling.esc(field(n, "reference"))).append("</td><td>")
          .append(LabBilling.esc(field(n, "description"))).append("</td><td>").append(LabBilling.esc(field(n, "state")))
          .append("</td><td class=\"total\">").append(total).append("</td></tr>\n");
    }
    return new Reply(200, HTML, page("Facturas", "<h1>" + LabBilling.esc(acc.name()) + " (" + acc.code() + ")</h1>\n"
        + "<table id=\"orders\">\n<tr><th>Pedido</th><th>Fecha</th><th>Referencia</th><th>Descripción</th>"
        + "<th>Estado</th><th>Total (IVA incl.)</th></tr>\n" + rows + "</table>"));
  }

  /** Fake card payment page; its form is posted to /tpv/pay (see setPaid). */
  private Reply paymentPage(Map<String, String> p) {
    String order = LabBilling.esc(p.getOrDefault("order", "")), amount = LabBilling.esc(p.getOrDefault("amount", ""));
    return new Reply(200, HTML, page("Pago con tarjeta", "<h1>Pago del pedido " + order + "</h1>\n<p>Importe: "
        + amount + " €</p>\n<form id=\"tpv\" method=\"post\" action=\"/tpv/pay\">\n"
        + "<input type=\"hidden\" name=\"order\" value=\"" + order + "\">\n"
        + "<input type=\"hidden\" name=\"amount\" value=\"" + amount + "\">\n"
        + "<input type=\"hidden\" name=\"token\" value=\"\">\n"
        + "<input type=\"submit\" value=\"Pagar\">\n</form>"));
  }

  private static String page(String title, String body) {
    return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + LabBilling.esc(title) + "</title></head>\n<body>\n"
        + body + "\n</body></html>\n";
  }

  // ------------------------------------------------------------------ FTP

  private void startFtp(int port) throws FtpException {
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    data.setPassiveAddress(host);
    data.setPassiveExternalAddress(host);
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress(host);
    listener.setPort(port);
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    FtpServerFactory factory = new FtpServerFactory();
    factory.addListener("default", listener.createListener());
    factory.setUserManager(new FtpUsers());
    ftp = factory.createServer();
    ftp.start();
    ftpPort = factory.getListener("default").getPort();
  }

  /** FTP users "AM" + user code, same password as users.txt, write access to <dataDir>/ftp. */
  private final class FtpUsers implements UserManager {
    @Override public User getUserByName(String name) {
      Account acc = name != null && name.startsWith("AM") ? users().get(name.substring(2)) : null;
      if (acc == null)
        return null;
      BaseUser user = new BaseUser();
      user.setName(name);
      user.setPassword(acc.pass());
      user.setHomeDirectory(ftpRoot.getAbsolutePath());
      user.setEnabled(true);
      user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0),
          new TransferRatePermission(0, 0)));
      return user;
    }

    @Override public String[] getAllUserNames() {
      return users().keySet().stream().map(c -> "AM" + c).toArray(String[]::new);
    }

    @Override public void delete(String name) throws FtpException { throw new FtpException("Read-only users"); }

    @Override public void save(User user) throws FtpException { throw new FtpException("Read-only users"); }

    @Override public boolean doesExist(String name) { return getUserByName(name) != null; }

    @Override public User authenticate(Authentication auth) throws AuthenticationFailedException {
      if (auth instanceof UsernamePasswordAuthentication up) {
        User user = getUserByName(up.getUsername());
        if (user != null && user.getPassword().equals(up.getPassword()))
          return user;
      }
      throw new AuthenticationFailedException("Usuario o contraseña no válidos");
    }

    @Override public String getAdminName() { return "admin"; }

    @Override public boolean isAdmin(String name) { return false; }
  }
}
