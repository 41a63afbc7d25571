/*
 * Adds gesture and tappable-element insets on top of the base platform wrapper. Each getter
 * converts the platform value on first use and caches it. A null field means not yet converted;
 * once set, a value is never refreshed, so it reflects the platformInsets given at construction.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsGestures extends WindowInsetsImpl {
   public Insets systemGestureInsets = null;
   public Insets mandatorySystemGestureInsets = null;
   public Insets tappableElementInsets = null;

   public WindowInsetsGestures(WindowInsetsCompat host, WindowInsets platformInsets) {
      super(host, platformInsets);
   }

   @Override
   public Insets getMandatorySystemGestureInsets() {
      if (mandatorySystemGestureInsets == null) {
         // Conversion happens once; later calls return the cached object even if the platform
         // insets would now differ.
         mandatorySystemGestureInsets = Insets.fromPlatform(platformInsets.getMandatorySystemGestureInsets());
      }
      return mandatorySystemGestureInsets;
   }

   @Override
   public Insets getSystemGestureInsets() {
      if (systemGestureInsets == null) {
         systemGestureInsets = Insets.fromPlatform(platformInsets.getSystemGestureInsets());
      }
      return systemGestureInsets;
   }

   @Override
   public Insets getTappableElementInsets() {
      if (tappableElementInsets == null) {
         tappableElementInsets = Insets.fromPlatform(platformInsets.getTappableElementInsets());
      }
      return tappableElementInsets;
   }

   // Intentionally empty.
   @Override
   public void setSystemWindowInsets(Insets systemWindowInsets) {
   }
}
