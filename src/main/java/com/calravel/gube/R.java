package com.calravel.gube;

public final class R {
    public static final class anim {
        public static final int push_up_in=0x7f040000;
        public static final int push_up_out=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int settings_background=0x7f050000;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int gube_splash_jpg=0x7f020001;
        public static final int gubepatch=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int minus_plus_th=0x7f020004;
        public static final int my_seek_bar=0x7f020005;
        public static final int pencil=0x7f020006;
        public static final int pointing_finger=0x7f020007;
        public static final int seek_thumb=0x7f020008;
        public static final int speedometer=0x7f020009;
        public static final int trackball=0x7f02000a;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f070000;
        public static final int ImageView01=0x7f070001;
        public static final int LinearLayout01=0x7f07001a;
        public static final int actions_random_moves=0x7f070019;
        public static final int actions_random_moves_label=0x7f070018;
        public static final int cube_rotation_speed=0x7f070007;
        public static final int cube_rotation_trackball=0x7f070008;
        public static final int graphics_high_quality=0x7f07000d;
        public static final int graphics_lighting=0x7f07000e;
        public static final int graphics_noscreentimeout=0x7f070011;
        public static final int graphics_stopwatch=0x7f070010;
        public static final int graphics_textures=0x7f07000f;
        public static final int help_close=0x7f070004;
        public static final int help_update=0x7f070003;
        public static final int layer_rotation_feedback=0x7f07000b;
        public static final int layer_rotation_sensitivity=0x7f07000a;
        public static final int layer_rotation_speed=0x7f070009;
        public static final int main_help=0x7f070016;
        public static final int main_new_game=0x7f070013;
        public static final int main_quit=0x7f070017;
        public static final int main_resolve=0x7f070015;
        public static final int main_resume_game=0x7f070014;
        public static final int settings_animation=0x7f070006;
        public static final int settings_graphics=0x7f07000c;
        public static final int settings_main=0x7f070012;
        public static final int tabs=0x7f070005;
        public static final int trackball_speed=0x7f07001b;
        public static final int webview=0x7f070002;
    }
    public static final class layout {
        public static final int gube_splash=0x7f030000;
        public static final int help=0x7f030001;
        public static final int settings=0x7f030002;
        public static final int settings_animation=0x7f030003;
        public static final int settings_graphics=0x7f030004;
        public static final int settings_main=0x7f030005;
        public static final int trackball_settings=0x7f030006;
    }
    public static final class string {
        public static final int actions=0x7f060011;
        public static final int actions_begin=0x7f060013;
        public static final int actions_none=0x7f060012;
        public static final int actions_random=0x7f060014;
        public static final int app_desc=0x7f060002;
        public static final int app_name=0x7f060001;
        public static final int cube_rotation=0x7f060003;
        public static final int cube_rotation_speed=0x7f060004;
        public static final int cube_rotation_trackball=0x7f060005;
        public static final int graphics=0x7f06000b;
        public static final int graphics_high_quality=0x7f06000c;
        public static final int graphics_lighting=0x7f06000d;
        public static final int graphics_noscreentimeout=0x7f060010;
        public static final int graphics_stopwatch=0x7f06000f;
        public static final int graphics_textures=0x7f06000e;
        public static final int hello=0x7f060000;
        public static final int help_button_close=0x7f060024;
        public static final int help_button_update=0x7f060025;
        public static final int layer_rotation=0x7f060006;
        public static final int layer_rotation_feedback=0x7f06000a;
        public static final int layer_rotation_sensitivity=0x7f060009;
        public static final int layer_rotation_speed=0x7f060007;
        public static final int layer_rotation_thickness=0x7f060008;
        public static final int main_help=0x7f060018;
        public static final int main_new_game=0x7f060015;
        public static final int main_quit=0x7f060019;
        public static final int main_resolve=0x7f060017;
        public static final int main_resume_game=0x7f060016;
        public static final int quit_dialog_button_no=0x7f060020;
        public static final int quit_dialog_button_yes=0x7f06001f;
        public static final int quit_dialog_message=0x7f06001e;
        public static final int quit_dialog_title=0x7f06001d;
        public static final int solved_dialog_button=0x7f06001c;
        public static final int solved_dialog_message=0x7f06001b;
        public static final int solved_dialog_title=0x7f06001a;
        public static final int tab_graphics=0x7f060023;
        public static final int tab_layer_rotation=0x7f060022;
        public static final int tab_main=0x7f060021;
        public static final int upgrade_url=0x7f060026;
    }
}
