package com.zalvanex.feelelectric;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background_add_data=0x7f020000;
        public static final int background_close=0x7f020001;
        public static final int background_progress=0x7f020002;
        public static final int background_sorry=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class id {
        public static final int ViewFlipper01=0x7f050002;
        public static final int game_gl_surfaceview=0x7f050003;
        public static final int layout=0x7f050005;
        public static final int mainLayout=0x7f050000;
        public static final int textField=0x7f050001;
        public static final int videoView=0x7f050004;
    }
    public static final class layout {
        public static final int game_demo=0x7f030000;
        public static final int intro=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
