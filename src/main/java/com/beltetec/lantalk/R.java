package com.beltetec.lantalk;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_chat_emoji = 0x7f010000;
        public static int ic_chat_keyboard = 0x7f010001;
        public static int ic_chat_voice = 0x7f010002;
        public static int ic_launcher = 0x7f010003;
        public static int ic_settings_gear = 0x7f010004;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f020000;
        public static int network_security_config = 0x7f020001;
        private xml() {}
    }
}
