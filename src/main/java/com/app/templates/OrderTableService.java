/*
 * Service that pages a client's orders from the server into a table. Each run creates a load task,
 * which calls loadOrders with the current offset and appends the result. After a successful run,
 * succeeded restarts the service while the server's total is still unknown or exceeds the offset,
 * and only if the visible rows are not yet filled. Pages therefore keep loading until the view is
 * full or every order has been fetched. The fields orderOffset and table are package-visible so
 * the load task and the scroll runnable can use them, and resetOffset makes paging start again
 * from the first order.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.TableView;

import javax.xml.xpath.XPathConstants;

import com.download.XmlDocument;
import com.ralrezo.ProductOrder;

  public final class OrderTableService extends Service{
    
    /**
     * The server-side index of the next order to request. It also counts the dropped "No recibido"
     * orders, so it follows the server's numbering rather than the table's row count.
     */
    int orderOffset = 0; 
    /**
     * A value of -1 means the total is not known yet. Any load error sets it to 0, which stops
     * automatic reloading because the offset is never below 0.
     */
    private int totalCount = -1;
    private String clientNumber = null;
    private String password = null;
    
    public OrderTableService(TableView tableRef){
      this.table = tableRef;
      clientNumber = ATLmanager.getConfig().getUserCode();
      password = ATLmanager.getConfig().getUserPass();
    }
    
    TableView table = null;
    
    
    @Override
    protected final Task createTask(){
      return new OrderTableLoadTask (this);
    }
    
    /**
     * Posts the credentials and current offset, then parses the XML reply: /OrderList/Count/Total
     * gives the total, and ProductOrder.parseOrders gives the list. Errors are caught, logged and
     * turned into totalCount 0 instead of being thrown, so callers receive an empty list on
     * failure.
     */
    final List loadOrders() {
    List result = new ArrayList();
    
    try {
      if (clientNumber == null)
        throw new Exception ("Número de cliente no inicializado.");
      
      String url = ATLmanager.getConfig().buildServerUrl ("atl/get_client_orders.php");
      if (url == null)
        throw new Exception ("No se puede contactar con ningún servidor.");
      
      HashMap<String, String> data = new HashMap<>();
      data.put ("client", clientNumber);
      data.put ("pass", password);
      data.put ("first", String.valueOf (orderOffset));

      String queryResult = OptionLine.postForm (url, data);
      if (queryResult == null)
        throw new Exception ("Fallo al obtener consulta del servidor.");
      
      XmlDocument doc = new XmlDocument();
      if (doc.load (new ByteArrayInputStream (queryResult.getBytes (Charset.forName ("UTF-8")))) == false)
        throw new Exception ("Error al cargar XML");
      
      final String Q_TOTAL = "/OrderList/Count/Total";
      totalCount = Integer.parseInt ((String)doc.evaluateXPath (Q_TOTAL, XPathConstants.STRING));
      
      // Example: a page of 20 orders with 2 marked "No recibido" returns 18 orders and adds 2 to
      // the offset here. The load task adds the other 18, so the offset moves by 20.
      result = ProductOrder.parseOrders (doc);
      orderOffset += removeNotReceived (result);   // El servidor cuenta también los pedidos no recibidos
    }
    catch (java.io.IOException ex) {
      System.err.println ("OrderTableService: Fallo al conectar con servidor: " + ex.getMessage());
      totalCount = 0;
    }
    catch (java.lang.NumberFormatException ex) {
      System.err.println ("OrderTableService: No se pudo obtener el numero total de pedidos del servidor");
      totalCount = 0;
    }  
    catch (Exception ex) {
      System.err.println ("OrderTableService: " + ex.getMessage());
      totalCount = 0;
      ex.printStackTrace();
    }
    
    return result;
  }
    
  private static int removeNotReceived (List<ProductOrder> list) {
    int deleted = 0;

    // Walking backwards means a removal only shifts entries that have already been checked.
    for (int i = list.size() - 1; i >= 0; i--)
    {
      if (list.get (i).getStatus().equals ("No recibido"))
      {
        list.remove (i);
        deleted++;
      }
    }

    return deleted;
  }
    
    /**
     * Estimates how many rows fit below the header, at 24 pixels per row, minus 3. Example: a
     * height of 500 with a 25 pixel header gives ceil(475/24 − 3) = ceil(16.79) = 17.
     */
    public final int getVisibleRowCount() {
    Node header = this.table.lookup (".column-header-background");
    double headerHeight = header.getBoundsInLocal().getHeight();
    double height = this.table.getHeight() - headerHeight;

    final int defaultRowSize = 24;
    double rowCount = Math.ceil ((height / defaultRowSize) - 3);
    return (int)rowCount;
  }
  
  public final void resetOffset(){
    orderOffset = 0;
    totalCount = -1;
  }
  
    @Override
    protected final void cancelled(){
      super.cancelled();
      System.out.println ("OrderTableService: Servicio cancelado");
    }

    @Override
    protected final void failed() {
      super.failed();
      System.out.println ("OrderTableService: Servicio ha fallado, volviendo a estado preparado");
      // A Service must be READY to start again, so reset() moves it out of the FAILED state.
      reset();
    }
    
    @Override
    protected final void succeeded() {
      super.succeeded();
      
      // Example: with a total of 50 and an offset of 20, the next page starts only if at least as
      // many rows fit as the table holds. reset() is required first because start() needs the
      // READY state.
      if (totalCount == -1 || totalCount > orderOffset)
      {
        reset();

        if (getVisibleRowCount() >= table.getItems().size())
          start();
      }
    }
    
  }
