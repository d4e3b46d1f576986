/*
 * Runs every dispatched handler call and every timer tick on one daemon executor thread, in
 * submission order, and catches and prints anything a call throws so the thread carries on. A
 * count of unfinished dispatches drives flow control: dispatchSendFC reports an overload once the
 * count reaches maxQueued and records the caller. The dispatch that brings the count back to zero
 * tells each recorded caller overloadCleared(). Timers are tracked by id in timers, whose monitor
 * keeps removal and firing in step.
 */
package com.ibm.mqttdirect.core;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An IDispatcher with one thread of its own, which runs the queued dispatches and the timer events
 * in order. Calls never run in place, so modules may dispatch to each other from inside a call.
 */
public class Dispatcher implements IDispatcher {
  private interface Call {
    void run() throws Exception;
  }

  private ScheduledThreadPoolExecutor executor;
  /* Above this many queued dispatches, dispatchSendFC reports an overload */
  private int maxQueued;
  /**
   * Raised before each submit and lowered after the call has run, so it counts dispatches not yet
   * finished, including the one that is running.
   */
  private AtomicInteger queued = new AtomicInteger();
  /* Modules to tell overloadCleared() once the queue has drained */
  private Set<IFlowControlAware> overloaded = ConcurrentHashMap.newKeySet();
  private Hashtable<Integer, Future<?>> timers = new Hashtable<>();
  private int lastTimerId = 0;

  public Dispatcher(int maxQueued) {
    this.maxQueued = maxQueued;
    executor = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r, "MqttDispatcher");
      t.setDaemon(true);
      return t;
    });
    // Cancelled timers leave the executor's queue at once instead of waiting there until they are
    // due.
    executor.setRemoveOnCancelPolicy(true);
  }

  /**
   * Catching Throwable keeps a failing handler from ending the task; a repeating timer whose tick
   * threw would otherwise stop repeating.
   */
  private static void run(Call call) {
    try {
      call.run();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private void dispatch(Call call) {
    queued.incrementAndGet();
    executor.execute(() -> {
      run(call);
      // Only the task that empties the queue drains the set, and each entry is removed before it
      // is called, so a module is told once per registration.
      if (queued.decrementAndGet() == 0) {
        for (IFlowControlAware fc : overloaded) {
          overloaded.remove(fc);
          fc.overloadCleared();
        }
      }
    });
  }

  public void dispatchSend(IProtocolHandler target, IProtocolHandler source, Packet packet) {
    dispatch(() -> target.handleSend(source, packet));
  }

  public boolean dispatchSendFC(IProtocolHandler target, IFlowControlAware fc, IProtocolHandler source, Packet packet) {
    // Registered before the dispatch, so the drain that follows cannot be missed
    boolean overload = queued.get() >= maxQueued;
    if (overload) {
      overloaded.add(fc);
    }
    dispatchSend(target, source, packet);
    return !overload;
  }

  public void dispatchReceive(IProtocolHandler target, IProtocolHandler source, Packet packet) {
    dispatch(() -> target.handleReceive(source, packet));
  }

  public void dispatchShutdownSend(IProtocolHandler target, IProtocolHandler source, Throwable ex) {
    dispatch(() -> target.shutdownSend(source, ex));
  }

  public void dispatchShutdownReceive(IProtocolHandler target, IProtocolHandler source, Throwable ex) {
    dispatch(() -> target.shutdownReceive(source, ex));
  }

  public int addTimer(int millis, boolean repeat, IProtocolHandler handler, Object token) {
    synchronized (timers) {
      // Ids start at 1 and only grow, so 0 is never handed out.
      int id = ++lastTimerId;
      Runnable tick = () -> {
        synchronized (timers) {
          // A tick that fires after removeTimer finds its id gone and does nothing, even when
          // cancel came too late to stop it.
          if (!timers.containsKey(id)) {
            return; // Removed
          }
          if (!repeat) {
            // A one-shot timer drops its id before its handler runs, so a removeTimer call from
            // inside the handler finds nothing.
            timers.remove(id);
          }
        }
        // The handler runs outside the lock, so other threads' addTimer and removeTimer calls do
        // not wait while it runs.
        run(() -> handler.handleTimeOut(System.currentTimeMillis(), id, token));
      };
      // The put is made inside the lock that each tick takes, so even a 0 ms timer cannot fire
      // before its id is recorded.
      timers.put(id, repeat ? executor.scheduleWithFixedDelay(tick, millis, millis, TimeUnit.MILLISECONDS)
        : executor.schedule(tick, millis, TimeUnit.MILLISECONDS));
      return id;
    }
  }

  public void removeTimer(int timerId) {
    // Hashtable.remove synchronizes on the table, the same monitor the tick takes, so a removal
    // and a firing tick are ordered.
    Future<?> timer = timers.remove(timerId);
    if (timer != null) {
      // cancel(false) lets a tick that is already running finish without interruption.
      timer.cancel(false);
    }
  }

  public void unregisterFlowControlModule(IFlowControlAware fc) {
    overloaded.remove(fc);
  }
}
