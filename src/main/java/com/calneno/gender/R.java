package com.calneno.gender;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int genders_list_human = 0x7f030002;

        public static final int genders_list_machine = 0x7f030003;

        private array() {
        }
    }

    public static final class string {
        public static final int gender_female = 0x7f120154;

        public static final int gender_male = 0x7f120155;

        public static final int gender_unspecified = 0x7f120156;

        private string() {
        }
    }
}
