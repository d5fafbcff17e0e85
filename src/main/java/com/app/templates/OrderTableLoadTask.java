/*
 * Loads one page of orders into the table. It first appends a loading placeholder row on the FX
 * thread, then calls the service's loadOrders on the worker thread. It then swaps the placeholder
 * for any returned orders not already shown, advances the service's offset by the number received,
 * and asks the table to scroll near its end.
 */
package com.app.templates;

import java.util.List;

import com.fx.thumbnail.FxProgressDialog;

import javafx.application.Platform;
import javafx.concurrent.Task;

final class OrderTableLoadTask extends Task {
    OrderTableService service;

    OrderTableLoadTask (OrderTableService ownerService ){
      this.service = ownerService;
    }
    
    @Override
    protected final Object call(){
      
      if (service.table == null){
        System.err.println ("OrderTableServiceError: El servicio OrderTableService no tiene referencia a la tabla de pedidos");
        this.cancel();
      }
      FxProgressDialog.runOnFxThread (() -> service.table.getItems().add (OrdersView.getLoadingRow()));

      List result = service.loadOrders();
      
      FxProgressDialog.runOnFxThread (() -> {
        // Removes the last row, which is the placeholder added before the load began.
        service.table.getItems().remove (service.table.getItems().size() - 1);

        for (Object item : result)
          if (service.table.getItems().contains (item) == false)
            service.table.getItems().add (item);

        service.table.refresh();
      });
      
      service.orderOffset += result.size();
      
    
      Platform.runLater (new ScrollTableRunnable (this));
      
      return null;
    }
  }
