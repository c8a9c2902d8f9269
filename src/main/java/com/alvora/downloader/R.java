package com.alvora.downloader;

public final class R {
    private R() {}

    public static final class anim {
        public static int refresh_spin = 0x7f010000;

        private anim() {}
    }

    public static final class color {
        public static int launcher_icon_background = 0x7f020000;
        public static int sl_bg = 0x7f020001;
        public static int sl_blue = 0x7f020002;
        public static int sl_blue_dark = 0x7f020003;
        public static int sl_blue_soft = 0x7f020004;
        public static int sl_danger = 0x7f020005;
        public static int sl_danger_soft = 0x7f020006;
        public static int sl_gold = 0x7f020007;
        public static int sl_gold_soft = 0x7f020008;
        public static int sl_ink = 0x7f020009;
        public static int sl_ink_soft = 0x7f02000a;
        public static int sl_line = 0x7f02000b;
        public static int sl_line_strong = 0x7f02000c;
        public static int sl_muted = 0x7f02000d;
        public static int sl_success = 0x7f02000e;
        public static int sl_success_soft = 0x7f02000f;
        public static int sl_surface = 0x7f020010;
        public static int sl_surface_blue = 0x7f020011;
        public static int sl_surface_soft = 0x7f020012;
        public static int sl_surface_teal = 0x7f020013;
        public static int sl_teal = 0x7f020014;
        public static int sl_teal_dark = 0x7f020015;
        public static int sl_teal_soft = 0x7f020016;

        private color() {}
    }

    public static final class drawable {
        public static int ic_refresh = 0x7f030000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int cancel = 0x7f050001;
        public static int catalog_empty = 0x7f050002;
        public static int distribution_kicker = 0x7f050003;
        public static int download_apk = 0x7f050004;
        public static int download_ready = 0x7f050005;
        public static int file_size = 0x7f050006;
        public static int install_apk = 0x7f050007;
        public static int installed_version = 0x7f050008;
        public static int installed_version_unknown = 0x7f050009;
        public static int installer_permission = 0x7f05000a;
        public static int java_branch_hint = 0x7f05000b;
        public static int java_branch_title = 0x7f05000c;
        public static int kotlin_branch_hint = 0x7f05000d;
        public static int kotlin_branch_title = 0x7f05000e;
        public static int main_hint = 0x7f05000f;
        public static int main_title = 0x7f050010;
        public static int no_release = 0x7f050011;
        public static int not_installed = 0x7f050012;
        public static int refresh = 0x7f050013;
        public static int refreshing = 0x7f050014;
        public static int retry = 0x7f050015;
        public static int screen_subtitle = 0x7f050016;
        public static int screen_title = 0x7f050017;
        public static int update_apk = 0x7f050018;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {}
    }
}
