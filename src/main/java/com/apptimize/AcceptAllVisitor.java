/*
 * A Visitor whose every accept overload returns true without looking at its argument, so a
 * subclass can override only the element types it handles and still accept all others.
 */
package com.apptimize;

public class AcceptAllVisitor implements Visitor {
  @Override public boolean accept(Experiment w) { return true; }
  @Override public boolean accept(Variant w) { return true; }
  @Override public boolean accept(Experiment2 w) { return true; }
  @Override public boolean accept(Debug w) { return true; }
  @Override public boolean accept(Goal w) { return true;}
  @Override public boolean accept(Segment w) { return true;}
  @Override public boolean accept(StateSnapshot w) { return true;}
  @Override public boolean accept(EventTrigger eventTrigger) { return true; }
}
