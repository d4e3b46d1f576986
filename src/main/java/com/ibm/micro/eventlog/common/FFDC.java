package com.ibm.micro.eventlog.common;

/** First failure data capture: records a failure that cannot be thrown to a caller. */
public class FFDC {
  public void performFFDC(Object source, Throwable t, boolean fatal) {
    System.err.println("FFDC" + (fatal ? " (fatal)" : "") + (source == null ? "" : " from " + source) + ":");
    t.printStackTrace();
  }
}
