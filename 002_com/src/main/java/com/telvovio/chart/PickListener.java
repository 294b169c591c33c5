package com.telvovio.chart;

import java.util.EventListener;

/**
  *The interface for handling picks.
  */
public interface PickListener extends EventListener {
  /**
   * Receives a PickEvent whose getNode returns the picked chart node, if one was set.
   */
  public void pickPerformed (PickEvent event);
}
