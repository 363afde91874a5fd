package alsarel.android;

/** Application-specific resources available at runtime. */
public final class R {
    private R() { }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;
    }
}
