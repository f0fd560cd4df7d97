package com.lorrabex.player;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f060001;
        public static final int library = 0x7f060006;
        public static final int library_sub = 0x7f060007;
        public static final int search_hint = 0x7f060008;
        public static final int connect = 0x7f060002;
        public static final int about = 0x7f060000;
        public static final int empty = 0x7f060003;
        public static final int glasses_on = 0x7f060005;
        public static final int glasses_off = 0x7f060004;
    }

    public static final class color {
        public static final int bg = 0x7f010002;
        public static final int surface = 0x7f010007;
        public static final int surface2 = 0x7f010008;
        public static final int surface3 = 0x7f010009;
        public static final int stroke = 0x7f010006;
        public static final int accent = 0x7f010000;
        public static final int accent_dim = 0x7f010001;
        public static final int violet = 0x7f01000d;
        public static final int danger = 0x7f010004;
        public static final int text = 0x7f01000a;
        public static final int text2 = 0x7f01000b;
        public static final int text3 = 0x7f01000c;
        public static final int black = 0x7f010003;
        public static final int rail = 0x7f010005;
    }

    public static final class drawable {
        public static final int bg_card = 0x7f020001;
        public static final int bg_pill = 0x7f020007;
        public static final int bg_pill_on = 0x7f020008;
        public static final int bg_panel = 0x7f020006;
        public static final int bg_search = 0x7f020009;
        public static final int bg_circle = 0x7f020003;
        public static final int bg_chip = 0x7f020002;
        public static final int bg_thumb = 0x7f02000a;
        public static final int bg_grad_top = 0x7f020005;
        public static final int bg_grad_bottom = 0x7f020004;
        public static final int bg_badge = 0x7f020000;
        public static final int ic_search = 0x7f020018;
        public static final int ic_link = 0x7f020012;
        public static final int ic_play = 0x7f020015;
        public static final int ic_pause = 0x7f020013;
        public static final int ic_back = 0x7f02000b;
        public static final int ic_volume = 0x7f02001a;
        public static final int ic_brightness = 0x7f02000c;
        public static final int ic_recenter = 0x7f020016;
        public static final int ic_glasses = 0x7f02000f;
        public static final int ic_phone = 0x7f020014;
        public static final int ic_folder = 0x7f02000e;
        public static final int ic_home = 0x7f020010;
        public static final int ic_scan = 0x7f020017;
        public static final int ic_settings = 0x7f020019;
        public static final int ic_close = 0x7f02000d;
        public static final int ic_launcher_fg = 0x7f020011;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int item_video = 0x7f040002;
        public static final int activity_player = 0x7f040001;
        public static final int view_calibrate = 0x7f040003;
    }

    public static final class id {
        public static final int navHome = 0x7f03001b;
        public static final int navLocal = 0x7f03001c;
        public static final int navScan = 0x7f03001d;
        public static final int navSettings = 0x7f03001e;
        public static final int statusPill = 0x7f030026;
        public static final int phoneIcon = 0x7f03001f;
        public static final int statusText = 0x7f030027;
        public static final int connectBtn = 0x7f030011;
        public static final int titleText = 0x7f03002d;
        public static final int countText = 0x7f030012;
        public static final int grid = 0x7f030016;
        public static final int emptyView = 0x7f030014;
        public static final int thumb = 0x7f030029;
        public static final int duration = 0x7f030013;
        public static final int title = 0x7f03002c;
        public static final int meta = 0x7f03001a;
        public static final int tag = 0x7f030028;
        public static final int glView = 0x7f030015;
        public static final int topBar = 0x7f03002e;
        public static final int btnBack = 0x7f030002;
        public static final int trackText = 0x7f03002f;
        public static final int btnFit = 0x7f030005;
        public static final int btnProj = 0x7f030009;
        public static final int bottomBar = 0x7f030000;
        public static final int seek = 0x7f030021;
        public static final int timeNow = 0x7f03002a;
        public static final int timeTotal = 0x7f03002b;
        public static final int brightness = 0x7f030001;
        public static final int icBrightness = 0x7f030018;
        public static final int volume = 0x7f030030;
        public static final int icVolume = 0x7f030019;
        public static final int btnBack10 = 0x7f030003;
        public static final int btnPlay = 0x7f030008;
        public static final int btnFwd10 = 0x7f030007;
        public static final int btnFov = 0x7f030006;
        public static final int btnRecenter = 0x7f03000a;
        public static final int hint = 0x7f030017;
        public static final int settingsPanel = 0x7f030023;
        public static final int btnSettings = 0x7f03000b;
        public static final int btnClosePanel = 0x7f030004;
        public static final int settingsScroll = 0x7f030024;
        public static final int settingsContent = 0x7f030022;
        public static final int btnSpeed = 0x7f03000c;
        public static final int calibTitle = 0x7f03000f;
        public static final int calibSub = 0x7f03000e;
        public static final int calibSkip = 0x7f03000d;
        public static final int searchInput = 0x7f030020;
        public static final int sortBtn = 0x7f030025;
        public static final int chipRow = 0x7f030010;
    }

    public static final class style {
        public static final int AppDialog = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int PlayerTheme = 0x7f070002;
        public static final int SeekBarStyle = 0x7f070003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
}
