package jp.dalsarex.android.sdk;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static final int app_custom_scheme = 2131886122;
        public static final int app_package_name = 2131886124;
    }
}
