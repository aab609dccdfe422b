/*
 * Holds, in a holder class that cannot be instantiated, a one-entry styleable attribute array
 * naming R.attr.tint.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * Styleable attribute set of TintableImageView: appcompat's tint.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        /**
         * Index 0 is the tint attribute.
         */
        public static final int[] TintableImageView = {R.attr.tint};

        private Styleable() {
        }
    }
}
