package com.calneno.languages;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int languages_codes_list = 0x7f030004;

        public static final int languages_names_list = 0x7f030005;

        private array() {
        }
    }
}
