/*
 * Scrolls the table to the row count minus the visible rows minus ten, clamped at zero: 40 rows
 * and 17 visible give row 13.
 */
package com.app.templates;

final class ScrollTableRunnable implements Runnable {
    private OrderTableLoadTask task;
    
    ScrollTableRunnable (OrderTableLoadTask t){
      this.task = t;
    }
    
    @Override
    public final void run(){
      double nextPos = task.service.table.getItems().size() - task.service.getVisibleRowCount() - 10;
      int i_nextPos = (nextPos > 0) ? (int)nextPos : 0; 
      task.service.table.scrollTo (i_nextPos);
    }
  }
