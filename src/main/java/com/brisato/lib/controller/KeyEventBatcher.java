package com.brisato.lib.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// Waits for a key event, then after the interval hands every queued event to the service in one batch.
final class KeyEventBatcher extends Thread {
   private boolean running = true;
   /**
    * Bounded at 1024, so offerEvent returns false instead of blocking once this many events wait.
    */
   private BlockingQueue eventQueue = new LinkedBlockingQueue(1024);
   private List pendingEvents = new ArrayList();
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
      // After close() every new event is refused and reported as not offered.
      boolean isRunning = this.running;
      boolean offered = false;
      if(isRunning) {
         ControllerKeyEvent event = new ControllerKeyEvent(1, keyCode, playerOrder);
         boolean accepted = this.eventQueue.offer(event);
         offered = accepted;
      }

      return offered;
   }

   public final void removeEvent(int playerOrder, int keyCode) {
      BlockingQueue queue = this.eventQueue;
      synchronized(queue) {
         ControllerKeyEvent event = new ControllerKeyEvent(1, keyCode, playerOrder);
         // Holds the queue lock so an event cannot be removed while run() is draining a batch.
         this.eventQueue.remove(event);
      }
   }

   @Override
   public final void run() {
      while(true) {
         while(this.running) {
            try {
               // Blocks until one event arrives; close() supplies an event just to end this wait.
               ControllerKeyEvent first = (ControllerKeyEvent)this.eventQueue.take();
               if(!this.running) {
                  return;
               }

               // Collects events arriving during the interval (25 ms by default) into the same
               // batch.
               Thread.sleep(this.intervalTime);
               BlockingQueue queue = this.eventQueue;
               synchronized(queue) {
                  if(first != null) {
                     List batch = this.pendingEvents;
                     // The list is reused for each batch, so it must be emptied before the first
                     // event is added.
                     batch.clear();
                     this.pendingEvents.add(first);
                     BlockingQueue source = this.eventQueue;
                     List target = this.pendingEvents;
                     source.drainTo(target);
                     ControllerServiceImpl receiver = this.service;
                     List collected = this.pendingEvents;
                     ControllerKeyEvent[] buffer = new ControllerKeyEvent[this.pendingEvents.size()];
                     ControllerKeyEvent[] events = (ControllerKeyEvent[])collected.toArray(buffer);
                     receiver.handleKeyEvents(events);
                  }
               }
            } catch (InterruptedException e) {
               // An interrupt only cuts short the current wait; the loop continues until close().
               e.printStackTrace();
            }
         }

         return;
      }
   }

   public final void setIntervalTime(long intervalTime) {
      this.intervalTime = intervalTime;
   }
}
