package be.pellerel.moun;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int moun_accent = 0x7f04002c;
        public static int moun_bg = 0x7f04002d;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_shortcut_meeting = 0x7f060025;
        public static int ic_shortcut_meeting_glyph = 0x7f060026;
        public static int ic_shortcut_mic = 0x7f060027;
        public static int ic_shortcut_mic_glyph = 0x7f060028;
        public static int ic_shortcut_note = 0x7f060029;
        public static int ic_shortcut_note_glyph = 0x7f06002a;
        public static int ic_stat_moun = 0x7f06002b;
        public static int ic_widget_meeting = 0x7f06002c;
        public static int ic_widget_mic = 0x7f06002d;
        public static int ic_widget_note = 0x7f06002e;
        public static int mark = 0x7f06002f;
        public static int mark_full = 0x7f060030;
        public static int widget_orb = 0x7f06003e;
        public static int wordmark = 0x7f06003f;
    }

    public static final class font {
        private font() {}

        public static int cormorant = 0x7f070000;
        public static int satoshi_bold = 0x7f070001;
        public static int satoshi_light = 0x7f070002;
        public static int satoshi_medium = 0x7f070003;
        public static int satoshi_regular = 0x7f070004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e0001;
        public static int shortcut_meeting = 0x7f0e005b;
        public static int shortcut_note = 0x7f0e005c;
        public static int shortcut_text = 0x7f0e005d;
        public static int widget_description = 0x7f0e0067;
    }

    public static final class style {
        private style() {}

        public static int Theme_Moun = 0x7f0f0029;
        public static int Theme_Moun_Invisible = 0x7f0f002a;
        public static int Theme_Moun_Translucent = 0x7f0f002b;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
        public static int moun_widget = 0x7f110001;
        public static int shortcuts = 0x7f110002;
    }
}
