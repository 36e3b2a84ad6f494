package unnamed;

import android.content.Context;

/**
 * Has no fields or methods besides this constructor.
 */
public class ContextHolder {

  /**
   * @param context The application context.
   */
  public ContextHolder(Context context) {
  }
}
