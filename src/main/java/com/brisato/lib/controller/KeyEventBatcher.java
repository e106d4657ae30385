/*
 * Collects controller key events on a bounded queue and delivers them in batches to
 * ControllerServiceImpl on this thread. offerEvent queues a press event while running. The run
 * loop blocks for the first event, sleeps for the interval so later events can pile up, then
 * drains the queue and passes the first event plus the drained ones as one array to
 * handleKeyEvents. removeEvent and the drain both lock the queue, so a removal cannot interleave
 * with a batch being built. close clears the running flag and posts a dummy event to release the
 * blocked take.
 */
package com.brisato.lib.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// Waits for a key event, then after the interval hands every queued event to the service in one batch.
final class KeyEventBatcher extends Thread {
   private boolean running = true;
   /**
    * Capacity 1024; offer returns false instead of blocking once full, so offerEvent reports the
    * dropped event.
    */
   private BlockingQueue<ControllerKeyEvent> eventQueue = new LinkedBlockingQueue<ControllerKeyEvent>(1024);
   private List<ControllerKeyEvent> pendingEvents = new ArrayList<ControllerKeyEvent>();
   /**
    * Milliseconds passed to Thread.sleep between taking the first event and draining the rest.
    */
   private long intervalTime = 25L;
   private ControllerServiceImpl service;

   public KeyEventBatcher(ControllerServiceImpl service) {
      this.service = service;
   }

   public final void close() {
      this.running = false;
      // wakes up the blocked take() so the thread can exit
      this.eventQueue.offer(new ControllerKeyEvent());
   }

   public final boolean offerEvent(int playerOrder, int keyCode) {
      boolean offered = false;
      // After close, new events are refused and false is returned.
      if(this.running) {
         offered = this.eventQueue.offer(new ControllerKeyEvent(1, keyCode, playerOrder));
      }

      return offered;
   }

   public final void removeEvent(int playerOrder, int keyCode) {
      synchronized(this.eventQueue) {
         this.eventQueue.remove(new ControllerKeyEvent(1, keyCode, playerOrder));
      }
   }

   @Override
   public final void run() {
      while(this.running) {
         try {
            ControllerKeyEvent first = this.eventQueue.take();
            // Stops the dummy event posted by close from being delivered as a key.
            if(!this.running) {
               return;
            }

            // With the default 25 ms, a press taken at 0 ms and another queued at 10 ms end up in
            // the same batch.
            Thread.sleep(this.intervalTime);
            synchronized(this.eventQueue) {
               if(first != null) {
                  // The list is reused for every batch, so it is cleared first; handleKeyEvents
                  // gets an array copy rather than the list itself.
                  this.pendingEvents.clear();
                  this.pendingEvents.add(first);
                  this.eventQueue.drainTo(this.pendingEvents);
                  this.service.handleKeyEvents(
                        this.pendingEvents.toArray(new ControllerKeyEvent[this.pendingEvents.size()]));
               }
            }
         } catch (InterruptedException e) {
            // An interrupt is printed and the loop carries on while running is still true.
            e.printStackTrace();
         }
      }
   }

   public final void setIntervalTime(long intervalTime) {
      this.intervalTime = intervalTime;
   }
}
