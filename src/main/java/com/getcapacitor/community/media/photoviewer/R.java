package com.getcapacitor.community.media.photoviewer;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int slide_down = 2130772016;
        public static int slide_up = 2130772017;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099683;
        public static int darkgrey = 2131099720;
        public static int dimgrey = 2131099764;
        public static int grey = 2131099770;
        public static int ivory = 2131099775;
        public static int lightgrey = 2131099776;
        public static int purple_200 = 2131100413;
        public static int purple_500 = 2131100414;
        public static int purple_700 = 2131100415;
        public static int softGray = 2131100423;
        public static int teal_200 = 2131100430;
        public static int teal_700 = 2131100431;
        public static int white = 2131100436;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_broken_image = 2131230895;
        public static int ic_image_place_holder = 2131230904;
        public static int ic_no_image = 2131230914;
    }

    public static final class id {
        private id() {}

        public static int closeBtn = 2131361941;
        public static int container = 2131361949;
        public static int ivFullscreenImage = 2131362089;
        public static int ivGalleryImage = 2131362090;
        public static int ivTouchImage = 2131362091;
        public static int menuBtns = 2131362135;
        public static int recyclerView = 2131362246;
        public static int rlFullscreenImage = 2131362254;
        public static int rlTouchImage = 2131362255;
        public static int shareBtn = 2131362287;
        public static int tvGalleryTitle = 2131362385;
        public static int viewPager = 2131362393;
        public static int webview = 2131362402;
    }

    public static final class layout {
        private layout() {}

        public static int bridge_layout_main = 2131558437;
        public static int fragment_gallery_fullscreen = 2131558464;
        public static int fragment_screen_slide_page = 2131558465;
        public static int fragment_touchview = 2131558466;
        public static int image_fragment = 2131558468;
        public static int item_gallery_image = 2131558472;
        public static int main_fragment = 2131558478;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951649;
        public static int close = 2131951678;
        public static int share = 2131951909;
    }

    public static final class style {
        private style() {}

        public static int Dialog_FullScreen = 2132017457;
        public static int Theme_PhotoViewer2 = 2132017852;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2132148231;
    }
}
