/*
 * Reports one outcome: a result on success or an exception otherwise.
 */
package app.task;

public interface Callback {
  void onSuccess(Object result);
  void onError(Exception error);
}
