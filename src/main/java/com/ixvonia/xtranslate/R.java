package com.ixvonia.xtranslate;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Xtranslate = 0x7f0e010f;
    }
}
