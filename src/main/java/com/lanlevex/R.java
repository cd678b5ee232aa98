package com.lanlevex;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btnToggle = 0x7f08005b;
        public static int btnStop = 0x7f08005a;
        public static int btnReset = 0x7f080058;
        public static int btnSettings = 0x7f080059;
        public static int seekTabAlpha = 0x7f08016c;
        public static int seekBandAlpha = 0x7f080169;
        public static int seekFeather = 0x7f08016a;
        public static int seekInnerAlpha = 0x7f08016b;
        public static int valTabAlpha = 0x7f0801cc;
        public static int valBandAlpha = 0x7f0801c9;
        public static int valFeather = 0x7f0801ca;
        public static int valInnerAlpha = 0x7f0801cb;
        public static int colorRowTab = 0x7f080071;
        public static int colorRowBand = 0x7f08006e;
        public static int colorRowHandle = 0x7f08006f;
        public static int colorRowInner = 0x7f080070;
        public static int preview = 0x7f080147;
        public static int switchTabLeft = 0x7f080192;
        public static int switchRemember = 0x7f080190;
        public static int switchSymmetricResize = 0x7f080191;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int main_instructions = 0x7f0f0052;
        public static int hide_overlay = 0x7f0f003f;
        public static int show_overlay = 0x7f0f00b6;
        public static int stop_overlay = 0x7f0f00ba;
        public static int reset_defaults = 0x7f0f00b0;
        public static int reset_confirm_title = 0x7f0f00af;
        public static int reset_confirm_msg = 0x7f0f00ae;
        public static int btn_ok = 0x7f0f0029;
        public static int btn_cancel = 0x7f0f0028;
        public static int btn_reset = 0x7f0f002a;
        public static int settings_title = 0x7f0f00b5;
        public static int overlay_permission_required = 0x7f0f00a7;
        public static int tab_colour = 0x7f0f00bc;
        public static int band_colour = 0x7f0f001e;
        public static int handle_colour = 0x7f0f003d;
        public static int blocker_colour = 0x7f0f0020;
        public static int custom_colour_title = 0x7f0f0036;
        public static int tile_label = 0x7f0f00bf;
        public static int edge_blend = 0x7f0f0037;
        public static int tab_opacity = 0x7f0f00be;
        public static int band_opacity = 0x7f0f001f;
        public static int blocker_opacity = 0x7f0f0021;
        public static int tab_on_left = 0x7f0f00bd;
        public static int remember_position = 0x7f0f00ad;
        public static int symmetric_resize = 0x7f0f00bb;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_tile_subtitle = 0x7f070099;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }
}
