package com.telmera.myres;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static final int vcl_screen_type = 0x7f0c003d;

        public static final int app_name = 0x7f0c001c;
    }
}
