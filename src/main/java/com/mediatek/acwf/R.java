package com.mediatek.acwf;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent_background=0x7f030000;
    }
    public static final class layout {
        public static final int main=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int dialog_cancel=0x7f040004;
        public static final int dialog_content=0x7f040002;
        public static final int dialog_continue=0x7f040003;
        public static final int dialog_title=0x7f040001;
        public static final int dialog_unsupported_content=0x7f040007;
        public static final int dialog_unsupported_ok=0x7f040008;
        public static final int dialog_unsupported_title=0x7f040006;
        public static final int install_failed_msg=0x7f040005;
    }
    public static final class style {
        public static final int Transparent=0x7f050000;
    }
}
