/*
 * Plain mutable pair of a value and a failure; nothing here sets or checks either field.
 */
package com.rallefen.psdepsviewer.eps;

/**
 * Holds a result or the error that occurred.
 * @param <T> Result type.
 */
public class Result<T> {
  public T result;
  public Throwable error;
}
