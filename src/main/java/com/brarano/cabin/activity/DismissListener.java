/*
 * Callback with a single dismiss action that takes no arguments.
 */
package com.brarano.cabin.activity;

public interface DismissListener {
  void dismiss();
}
