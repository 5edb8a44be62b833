package be.calneno.android.eaf.xmpp;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f070051;

        public static final int activity_vertical_margin = 0x7f070052;
    }

    public static final class id {
        private id() {}

        public static final int action_settings = 0x7f090041;

        public static final int messages = 0x7f09012c;

        public static final int send = 0x7f0901b7;

        public static final int text = 0x7f0901ed;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_my = 0x7f0c001f;
    }

    public static final class menu {
        private menu() {}

        public static final int my = 0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static final int action_settings = 0x7f12001b;

        public static final int app_name = 0x7f120021;
    }
}
