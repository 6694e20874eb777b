package br.com.ixtazo.conectapc;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_conecta = 2130771968;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130903040;
        public static int control_description = 2130903041;
        public static int control_summary = 2130903042;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130968576;
    }

    public static final class xml {
        private xml() {}

        public static int control_service = 2131034112;
    }
}
