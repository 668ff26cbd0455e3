package com.zalrotra.arani;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_stat_notify = 0x7f010001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class raw {
        public static final int admin_order_alarm = 0x7f030000;
        public static final int customer_order_chime = 0x7f030001;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }
}
