package uk.co.galnorio.thermalib;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class R {

    public static final class id {
        public static final int image = 0x7f0d001d;
        public static final int none = 0x7f0d0002;
        public static final int title = 0x7f0d0009;
        public static final int spacer = 0x7f0d0030;
    }

    public static final class string {
        public static final int error_bluetooth_not_supported = 0x7f060033;
        public static final int app_name = 0x7f060023;
        public static final int bluetooth_not_available = 0x7f060025;
        public static final int device_incompatible = 0x7f06002b;
        public static final int device_not_compatible = 0x7f06002c;
        public static final int failed_to_get_bluetooth = 0x7f060034;
        public static final int no_le = 0x7f06003f;
    }

    public static final class attr {
        /* Style for button bars, like the one in a dialog window. */
        public static final int buttonBarStyle = 0x7f010000;

        /* Suggested style for a dialog button, to be used within a button bar. */
        public static final int buttonBarButtonStyle = 0x7f010001;
    }
}
