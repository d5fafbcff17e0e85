/*
 * Background task that works through a list of orders one at a time. For each order it gets an
 * order number from the server if the order has none, rewrites the order file under that number,
 * and asks the server whether the order has already arrived. If it has not, the task uploads the
 * order folder over FTP, finalises the order, fetches a billing document and moves the folder into
 * the completed folder. Upload callbacks feed JavaFX properties, and every one of those properties
 * is set through Platform.runLater so that bound UI changes on the FX thread. State changes,
 * archive moves and the end of the run are reported through three optional listeners. Cancellation
 * is checked between steps and is also passed on to the active FTP client.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import es.qualavex.ATLmanager.FtpUploader;
import es.qualavex.ATLmanager.UploadListener;

import com.download.FileUtils;
import com.ralrezo.ProductOrder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.util.Pair;

import lombok.SneakyThrows;

public final class OrderSenderTask extends Task implements UploadListener {
  /**
   * The list passed to the constructor is stored as is and consumed in place: sendOrders removes
   * entries from its head, so the caller sees it shrink.
   */
  private final List<ProductOrder>  orders;
  
  /**
   * A new client is created for each upload in uploadOrder. It is kept in a field so that
   * cancelled() and failed() can stop a transfer that is still running.
   */
  private FtpUploader ftpClient = null;
  
  private AtlConfig settings = null;
  
  /**
   * This is the order being processed. It is not in the orders list any more, because it was
   * removed when taken, and it is reset to null when the loop ends.
   */
  private ProductOrder currentOrder = null;

  private StringProperty currentFileName = new SimpleStringProperty();
  
  private DoubleProperty fileProgress = new SimpleDoubleProperty();
  
  private DoubleProperty totalProgress = new SimpleDoubleProperty();
  
  private IntegerProperty orderNumber = new SimpleIntegerProperty (0);
  
  private StringProperty status =  new SimpleStringProperty();
  
  private OrderStateListener  stateListener;
  
  private OrderSentListener   sentListener;
  
  private OrderFinishedListener finishedListener;
  
  
  public OrderSenderTask (List<ProductOrder> orders) {
    
    this.orders = orders;
    
    // The configuration is read once here and used for registration, upload and finishing. If it
    // is null, sendOrders returns at once without calling the finished listener.
    settings = ATLmanager.getConfig();
    
  
  }
  
  /**
   * Runs on the worker thread and returns null on every path; only its side effects matter. An
   * order that fails a step is marked "Error de envío", and the loop moves on. An order that is
   * not valid ends the whole loop: it has already been removed, and the orders after it stay in
   * the list. The two early returns above the loop skip the finished listener, but every exit from
   * the loop reaches it.
   */
  private Void sendOrders () {

    if (settings == null)
    {
      System.err.println ("[OrdersSenderTask.call] No se ha cargado la configuración del programa.");
      return null;
    }
    
    if (orders == null)
    {
      System.err.println ("[OrdersSenderTask.call] No se ha inicializado la lista de pedidos a enviar.");
      return null;
    }
    
    // Cancellation is only seen between steps. A step that is already running finishes, except an
    // upload, which cancelled() stops through the FTP client.
    while (isCancelled() == false)
    {
      if (orders.size() <= 0)
        break;
      ProductOrder order = orders.remove (0);
      
      if (order.isValid() == false)
      {
        System.err.println ("[OrdersSenderTask.call] Pedido no listo para enviar: '" + order.getClientReference() + "'");
        break;
      }
      currentOrder = order;
      
      try {
        
        updateMessage ("Inicializando...");
        int orderNumber = order.getOrderNumber();
        
        // Orders without a positive number are registered first. The number is stored on the
        // order, so a later run over the same order object skips registration.
        if (orderNumber <= 0)
        {
          Pair<Integer, Date> data = registerOrder (order, this.settings);
          orderNumber = data.getKey();

          // A reply that cannot be parsed already throws inside registerOrder. A parsed number of
          // zero or less is rejected here.
          if (orderNumber <= 0)
            throw new Exception ("No se puede registar nuevos pedidos en el servidor.");
          order.setOrderNumber (orderNumber);

          Date date = data.getValue(); 
          if (date != null)
            order.setOrderDate (date);
        }

        String srcFileName = order.getFileName();
        // Example: order number 1234 is written as "1234.lac" in the order folder. If the order's
        // previous file name differs, that old file is deleted. If the names match ignoring case,
        // the file was just overwritten and is kept.
        String dstFileName = orderNumber + ".lac";
        if (order.writeOrderFile (new File (order.getFolder(), dstFileName), this.settings.toUserData()) == false)
          throw new Exception ("No se puede generar archivo LAC del pedido.");
        if (dstFileName.equalsIgnoreCase (srcFileName) == false)
        {
          File fileTemp = new File (order.getFolder(), srcFileName);
          fileTemp.delete();
        }

        // The value is copied into an effectively final local so the lambda can use it, and the
        // property is set on the FX thread.
        final int orderNum = orderNumber;
        Platform.runLater (() -> this.orderNumber.set (orderNum));


        if (isCancelled() == false)
        {
          notifyOrderState (order, "Enviando pedido...");
          updateMessage ("");
          
          boolean orderReceived = false;
          // Asks the server whether it already holds this order. A first reply line of "0", after
          // trimming, counts as received, so the upload is skipped and the folder is archived. If
          // no server URL is found, the check is skipped and the upload goes ahead. An exception
          // from opening the stream ends in the error branch below.
          String url = settings.buildServerUrl ("atl/checkstatus.php");
          if (url != null)
          {
            url += "?order=" + order.getOrderNumber();
            URL object = new URL (url);
            BufferedReader reader = new BufferedReader (new InputStreamReader (object.openStream()));
            String chkStatus = reader.readLine();
            if (chkStatus != null)
            {
              chkStatus = chkStatus.trim();
              if (chkStatus.equals ("0") == true)
                orderReceived = true;
            }
            reader.close();
          }

          if (orderReceived)
          {
            notifyOrderState (order, "Recibido");
            archiveOrder (order);
            continue;
          }

          if (isCancelled() == true)
          {
            notifyOrderState (order, "Pendiente de envío");
            break;
          }

          // uploadOrder throws when the FTP result signals an error, and the catch below handles
          // it.
          uploadOrder (order);    
          

          // Finishing, billing and archiving run only if the upload was not cancelled. After a
          // cancel, the folder stays where it is and the order is marked "Pendiente de envío". The
          // billing file is downloaded before archiving because it is written into the order
          // folder, which the move then carries along.
          if (isCancelled() != true)
          {
            updateMessage ("Finalizando...");
            finishOrder (order);


            notifyOrderState (order, "Recibido");
            updateMessage ("Sincronizando...");
            // The boolean result is not checked, so archiving goes ahead whether or not the
            // billing document was stored.
            downloadBillingDoc (order);

            archiveOrder (order);
          }
          else
            notifyOrderState (order, "Pendiente de envío");
        }
      }
      catch (Exception ex)
      {
        // Any exception from a step lands here. The order has already been removed from the list,
        // so it is not retried in this run.
        notifyOrderState (order, "Error de envío");
        System.err.println ("[OrdersSenderTask.call] Error: " + ex.getMessage());
        continue;
      }

    }

    // Reached after the list empties, after a cancel breaks the loop, or after an invalid order
    // breaks it.
    currentOrder = null;
    updateMessage ("");
    if (finishedListener != null)
      finishedListener.onFinished();
    
    return null;
  }

  @Override
  protected final void cancelled (){
    super.cancelled();

    if (ftpClient != null)
      ftpClient.cancel();
  }

  @Override
  protected final void failed (){
    super.failed();

    if (ftpClient != null)
      ftpClient.cancel();

    updateMessage ("¡Error!");
    setStatus (getException().getMessage());
  }
  
  @SneakyThrows
  public static Pair<Integer, Date> registerOrder (ProductOrder order, AtlConfig settings) 
  {
    // MalformedURLException is caught before IOException, its superclass, so it keeps its own
    // message. Exceptions thrown explicitly with the Exception type are not caught by these
    // clauses and pass through unchanged.
    try
    {
      String url = settings.buildServerUrl ("atl/neworder.php");
      if (url == null)
        throw new Exception ("Imposible encontrar servidor para obtener número de pedido.");

      String query = url;
      query += "?Referencia=" + URLEncoder.encode (order.getClientReference(), "UTF-8");
      query += "&Description=" + URLEncoder.encode (order.getDescription(), "UTF-8");

      // An order whose status is "Pago pendiente" adds a bare cardpaid flag to the query.
      if (order.getStatus().equals ("Pago pendiente") == true)
        query += "&cardpaid";

      // Usuario y contraseña van en el cuerpo del POST, no en la URL
      HashMap<String, String> data = new HashMap<>();
      data.put ("u", settings.getUserCode().trim());
      data.put ("p", settings.getUserPass().trim());
      String response = OptionLine.postForm (query, data);
      if (response == null)
        throw new IOException ("sin respuesta del servidor");
      BufferedReader reader = new BufferedReader (new StringReader (response));

      String orderNumberStr = null;
      // If the reply is empty, orderNumberStr stays null. Integer.parseInt(null) then throws
      // NumberFormatException, which is reported as an invalid order number.
      String line = reader.readLine();
      if (line != null)
        orderNumberStr = line.trim();

      Date orderDate = null;
      line = reader.readLine();
      if (line != null)
      {
        SimpleDateFormat dateParser = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
        orderDate = dateParser.parse (line);
      }
      reader.close();

      return new Pair<> (Integer.parseInt (orderNumberStr), orderDate);
    }
    catch (java.lang.NumberFormatException ex)
    {
      throw new Exception ("El número de pedido obtenido del servidor es inválido.");
    }
    catch (java.net.MalformedURLException ex)
    {
      throw new Exception ("Dirección del servidor inválida.");
    }
    catch (java.io.IOException ex)
    {
      throw new Exception ("Error de comunicación con el servidor.");
    }
    catch (java.text.ParseException ex)
    {
      throw new Exception ("Error al recuperar la fecha del pedido.");
    }
  }
  

  /**
   * Uploads the order folder into the remote folder "/<number>". Example: order 1234 sends every
   * non-.lac file to /1234/<name>, then the order file as /1234/1234.lac. The task registers
   * itself as upload listener, so progress reaches its properties. A result of -1 becomes an
   * exception that carries the client's error message.
   */
  @SneakyThrows
  private void uploadOrder (ProductOrder order) {
    
       int orderNumber = order.getOrderNumber();
       if (orderNumber <= 0)
         throw new Exception ("Imposible obtener número del pedido.");

       File fileFolder = order.getFolder();
       if (fileFolder.exists() == false)
         throw new Exception ("No se localiza la carpeta con los datos del pedido.");

       String targetFolder = "/" + orderNumber;

       ftpClient = new FtpUploader();
       // Mode 1 turns on secure transfer, mode 2 turns on both secure and implicit, and any other
       // value leaves both off.
       ftpClient.setSecure (settings.getFtpMode() == 1 || settings.getFtpMode() == 2);
       ftpClient.setImplicit (settings.getFtpMode() == 2);
       // The login name is "AM" followed by the padded user code.
       ftpClient.setServers (settings.getServerHosts(), "AM" + settings.getPaddedUserCode(), settings.getUserPass());
       ftpClient.setBufferSize (settings.getBufferSize());

       ftpClient.addListener (this);


       // Every file of the order folder except the .lac files; the order file is uploaded last
       File[] lstFiles = fileFolder.listFiles ((File dir, String name) -> {
         if (name.endsWith (".lac"))
           return false;
         return true;
       });

       int len = lstFiles.length;
       for (int i = 0; i < len; i++) {
         File fileItem = lstFiles[i];
         ftpClient.addFile (fileItem, targetFolder + "/" + fileItem.getName());
       }

       ftpClient.addFile (new File (fileFolder, order.getFileName()), targetFolder + "/" + order.getOrderNumber() + ".lac");

       int res = ftpClient.upload();
       if (res == -1)
         throw new Exception ("Error de envío FTP: " + ftpClient.getErrorMessage());
  }

  /**
   * Tells the server that the upload is complete. The trimmed first reply line must equal OK,
   * ignoring case, so "ok" passes. An empty reply leaves the response null, which fails the check,
   * so the exception message ends in "null". Communication errors are rethrown with the cause's
   * message.
   */
  private void finishOrder (ProductOrder order) throws Exception {
    try
    {
      if (order.getOrderNumber() <= 0)
        throw new Exception ("El pedido no tiene número asignado");

      String url = settings.buildServerUrl ("atl/finishorder.php");
      if (url == null)
        throw new Exception ("Imposible encontrar servidor para finalizar envío de pedido.");

      String query = url;
      query += "?idpedido=" + order.getOrderNumber();

      // Usuario y contraseña van en el cuerpo del POST, no en la URL
      HashMap<String, String> data = new HashMap<>();
      data.put ("u", settings.getUserCode().trim());
      data.put ("p", settings.getUserPass().trim());
      String answer = OptionLine.postForm (query, data);
      if (answer == null)
        throw new IOException ("sin respuesta del servidor");
      BufferedReader reader = new BufferedReader (new StringReader (answer));

      String response = null;
      String line = reader.readLine();
      if (line != null)
        response = line.trim();
      reader.close();

      if ("OK".equalsIgnoreCase (response) == false)
        throw new Exception ("Error de finalización de pedido: " + response);
    }
    catch (MalformedURLException ex)
    {
      throw new Exception ("URL para finalizar pedido incorrecta: " + ex.getMessage());
    }
    catch (IOException ex)
    {
      throw new Exception ("Error de comunicación durante finalización de pedido: " + ex.getMessage());
    }
  }

  
  
  /**
   * Fetches the billing document and writes the whole reply to billing.xml in the order folder,
   * creating the file first if it is absent. Returns false when the file cannot be created, no
   * server URL is found, no reply arrives, or the reply starts with [ERROR]. I/O exceptions are
   * printed, and the method then returns true.
   */
  @SneakyThrows
  private static boolean downloadBillingDoc (ProductOrder order) {
    
    AtlConfig settings = ATLmanager.getConfig();
    File billingFile = new File (order.getFolder(), "billing.xml");
    if (billingFile.exists() == false)
    {
        boolean fileCreated = FileUtils.createFile (billingFile);
        if (fileCreated == false)
        {
          System.err.println ("Error al crear fichero de facturación en la ruta (" + billingFile.getAbsolutePath() + ")");
          return false;
        }
    }

    String url = settings.buildServerUrl ("atl/getBillingdoc.php");
    if (url == null)
    {
      System.err.println ("No es posible comunicar con ningún servidor");
      return false;
    }

    // The stream is opened before the request is sent. An existing billing.xml is therefore
    // already truncated when the null or [ERROR] branches return false.
    try (BufferedWriter writer = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (billingFile)))) {
      HashMap<String, String> data = new HashMap<>();
      data.put ("client", settings.getUserCode());
      data.put ("pass", settings.getUserPass());
      data.put ("order", Integer.toString (order.getOrderNumber()));

      String response = OptionLine.postForm (url, data);
      if (response == null)
      {
        System.err.println ("Fallo al obtener fichero de facturación de pedido " + order.getOrderNumber());
        return false;
      }
      else if (response.startsWith ("[ERROR]"))
      {
        // Takes the text between the first and second colons: "[ERROR]:bad pass" logs "bad pass",
        // and "[ERROR]:a:b" logs only "a".
        String[] fields = response.split (":");
        String messageStr = fields[1];
        System.err.println ("Error durante la consulta: " + messageStr);
        return false;
      }

      writer.write (response);
      writer.flush();
    } 
    catch (FileNotFoundException ex) {
      ex.printStackTrace();
    }
    catch (java.io.IOException ex) {
      ex.printStackTrace();
    }

    return true;
  }

  /**
   * Moves the whole order folder to "<completed folder>/<number>" and points the order at the new
   * location. The sent listener receives the order and its old folder only after a successful
   * move. REPLACE_EXISTING does not let Files.move replace a target directory that is not empty;
   * that case fails here as an IOException.
   */
  private boolean archiveOrder (ProductOrder order) {
    updateMessage ("Archivando...");

    File srcFolder = order.getFolder();
    File dstFolder = new File (ATLmanager.getConfig().getCompletedFolder().getAbsolutePath() + "/" + order.getOrderNumber());

    try {
      Files.move (srcFolder.toPath(), dstFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
      order.setFolder (dstFolder);
    }
    catch (java.io.IOException ex) {
      System.err.println ("[OrdersSenderService.postSending] No se puede mover la carpeta " + srcFolder.getAbsolutePath() + " a " + dstFolder.getAbsolutePath());
      System.err.println ("[OrdersSenderService.postSending] IOException: " + ex.getMessage());
      return false;
    }   

    if (sentListener != null)
      sentListener.onOrderSent (order, srcFolder);

    return true;
  }
  
  public final List<ProductOrder> getOrders() { return this.orders; }
  
  public final ProductOrder getCurrentOrder() { return this.currentOrder; }
  
  /**
   * Matches by order number when the target has one, and otherwise by absolute folder path. A
   * target numbered 1234 matches only entries numbered 1234, and a target numbered 0 is compared
   * by folder. Orders that sendOrders has already taken, including the current order, are not
   * found.
   */
  public final boolean containsOrder (ProductOrder target) {
    if (this.orders == null)
      return false;
    
    for (ProductOrder order : this.orders)
    {
      if (target.getOrderNumber() != 0)
      {
        if (target.getOrderNumber() == order.getOrderNumber())
          return true;
      }
      else if (target.getFolder().getAbsolutePath().equals (order.getFolder().getAbsolutePath()))
        return true;
    }
    return false;
  }
  

  public final void setStateListener (OrderStateListener listener) { this.stateListener = listener; }
  
  private void notifyOrderState (ProductOrder order, String message) {
    if (stateListener != null)
      stateListener.onOrderStateChange (order, message);
  }
  
  public final void setSentListener (OrderSentListener listener) { this.sentListener = listener; }
  
  public final void setFinishedListener (OrderFinishedListener listener) { this.finishedListener = listener; }

  
  
  /**
   * Upload listener callbacks. The per-file property is always set on the FX thread, and Task
   * progress goes through updateProgress, which may be called from any thread.
   */
  @Override
  public final void onFileStart (File file)
  {
    String filename = file.getName();
    
    Platform.runLater (() -> currentFileName.set (filename));
    // A new file starts at zero, and the Task progress is reset to 0 of 1.
    setFileProgress (0.0);
    updateProgress (0, 1);
  }
  
  @Override
  public final void onProgress (final double progressPercent, long partialProgress, long totalProgress)
  {
    // The percentage drives the per-file property, and the partial and total counts drive the
    // Task's own progress.
    setFileProgress (progressPercent);
    updateProgress (partialProgress, totalProgress);
  }
  
  @Override
  public final void onFileCompleted (int currentFile, int totalFiles)
  {
    setFileProgress (0.0);
    updateProgress (1, 1);
    
    // The fraction of files done: file 3 of 4 gives 0.75. The cast to double avoids integer
    // division, which would give 0.
    final double totalProg = (double)currentFile / totalFiles;
    Platform.runLater (() -> this.totalProgress.set (totalProg));
  }
  
  @Override
  public final void onError (String message)
  {
    // Clears the file progress bar and shows the error text in the status property.
    setFileProgress (0.0);
    setStatus (message);
  }
  
  
  public final StringProperty currentFileNameProperty() { return this.currentFileName; }
  
  public final DoubleProperty fileProgressProperty() { return fileProgress; }
  
  private void setFileProgress (double progress) {
    Platform.runLater (() -> fileProgress.set (progress));
  }
  
  public final double getTotalProgress() { return this.totalProgress.get(); }
  
  public final DoubleProperty totalProgressProperty() { return this.totalProgress; }
  
  
  public final int getOrderNumber() { return this.orderNumber.get(); }
  
  public final IntegerProperty orderNumberProperty() { return this.orderNumber; }
  

  public final StringProperty statusProperty() { return this.status; }
  
  private void setStatus (String msg) {
    Platform.runLater (()-> {
      // Setting an empty string first forces a change event, so listeners are notified even when
      // the same message arrives twice.
      status.set (""); status.set (msg);
    });
  }
  
  
  /**
   * Entry point that JavaFX runs on the worker thread. It delegates to sendOrders, which always
   * returns null.
   */
  @Override
  protected final Object call() { return sendOrders(); }
}
