package com.ibm.mqttdirect.core;

import java.util.Hashtable;

/** The parameters a stack was built with, shared by its modules */
public class StackParameters {
  private Hashtable params;

  public StackParameters(Hashtable params) {
    this.params = params;
  }

  public Object getParamValue(Object module, String key) {
    return params.get(key);
  }

  public void mergeParams(String key, Object value) {
    params.put(key, value);
  }
}
