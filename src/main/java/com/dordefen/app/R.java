package com.dordefen.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        public static int window_bg = 2131034205;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_stat_timer = 2131165282;
        public static int splash = 2131165298;
        public static int widget_bg = 2131165302;
        public static int widget_stop_bg = 2131165303;

        private drawable() {
        }
    }

    public static final class id {
        public static int w_chrono = 2131230911;
        public static int w_date = 2131230912;
        public static int w_idle_hint = 2131230913;
        public static int w_root = 2131230914;
        public static int w_running_box = 2131230915;
        public static int w_running_title = 2131230916;
        public static int w_stop = 2131230917;
        public static int w_today = 2131230918;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_today = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int widget_desc = 2131558442;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int mytime_widget_info = 2131755010;

        private xml() {
        }
    }
}
