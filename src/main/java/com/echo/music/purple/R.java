package com.echo.music.purple;

public final class R {
    public static final class drawable {
        public static final int ic_forward=0x7f010000, ic_heart=0x7f010001, ic_menu=0x7f010002,
            ic_next=0x7f010003, ic_pause=0x7f010004, ic_play=0x7f010005,
            ic_previous=0x7f010006, ic_repeat=0x7f010007, ic_rewind=0x7f010008,
            ic_shuffle=0x7f010009, ic_upload=0x7f01000a, icon=0x7f01000b;
    }
    public static final class raw {
        public static final int ear_check_left=0x7f020000, ear_check_right=0x7f020001;
    }
}
