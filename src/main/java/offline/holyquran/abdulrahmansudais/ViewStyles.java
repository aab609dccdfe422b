/*
 * Holds, in a holder class that cannot be instantiated, a one-entry styleable attribute array
 * naming R.attr.insetForeground.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * Styleable attribute sets of the ScrimInsets layouts.
 */
public final class ViewStyles {

    private ViewStyles() {
    }

    public static final class Styleable {

        /**
         * Index 0 is insetForeground.
         */
        public static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};

        private Styleable() {
        }
    }
}
