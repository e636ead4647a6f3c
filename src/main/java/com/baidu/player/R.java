package com.baidu.player;

public final class R {
    private R() {}

    public static final class color {
        public static final int Grey_100 = 2131099648;
        public static final int Grey_200 = 2131099649;
        public static final int Grey_300 = 2131099650;
        public static final int Grey_400 = 2131099651;
        public static final int Grey_50 = 2131099652;
        public static final int Grey_500 = 2131099653;
        public static final int Grey_600 = 2131099654;
        public static final int Grey_700 = 2131099655;
        public static final int Grey_800 = 2131099656;
        public static final int Grey_900 = 2131099657;

        private color() {}
    }

    public static final class drawable {
        public static final int app_video_center_bg = 2131230823;
        public static final int ic_brightness_6_white_36dp = 2131230851;
        public static final int ic_chevron_left_white_36dp = 2131230852;
        public static final int ic_fullscreen_exit_white_24dp = 2131230853;
        public static final int ic_fullscreen_exit_white_36dp = 2131230854;
        public static final int ic_fullscreen_white_24dp = 2131230855;
        public static final int ic_play_arrow_white_24dp = 2131230860;
        public static final int ic_play_circle_outline_white_36dp = 2131230861;
        public static final int ic_stop_white_24dp = 2131230862;
        public static final int ic_volume_off_white_36dp = 2131230863;
        public static final int ic_volume_up_white_36dp = 2131230864;
        public static final int play_ctrl_sound_ball = 2131230901;
        public static final int play_seekbar_color_bg = 2131230902;

        private drawable() {}
    }

    public static final class id {
        public static final int app_video_bottom_box = 2131296335;
        public static final int app_video_brightness = 2131296336;
        public static final int app_video_brightness_box = 2131296337;
        public static final int app_video_brightness_icon = 2131296338;
        public static final int app_video_center_box = 2131296339;
        public static final int app_video_currentTime = 2131296340;
        public static final int app_video_endTime = 2131296341;
        public static final int app_video_fastForward = 2131296342;
        public static final int app_video_fastForward_all = 2131296343;
        public static final int app_video_fastForward_box = 2131296344;
        public static final int app_video_fastForward_target = 2131296345;
        public static final int app_video_fullscreen = 2131296346;
        public static final int app_video_loading = 2131296347;
        public static final int app_video_play = 2131296348;
        public static final int app_video_replay = 2131296349;
        public static final int app_video_replay_icon = 2131296350;
        public static final int app_video_seekBar = 2131296351;
        public static final int app_video_volume = 2131296352;
        public static final int app_video_volume_box = 2131296353;
        public static final int app_video_volume_icon = 2131296354;
        public static final int operation_bg = 2131296560;
        public static final int touch_area = 2131296699;
        public static final int view_holder = 2131296714;

        private id() {}
    }

    public static final class layout {
        public static final int activity_play_video = 2131492905;

        private layout() {}
    }
}
