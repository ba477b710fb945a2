package ru.ok.android.sdk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int web_view = 2131231532;
    }

    public static final class layout {
        private layout() {}

        public static final int oksdk_webview_activity = 2131427499;
    }

    public static final class string {
        private string() {}

        public static final int api_method_cant_be_empty = 2131689587;
        public static final int authorization_canceled = 2131689591;
        public static final int cancel = 2131689594;
        public static final int error_connect = 2131689685;
        public static final int error_failed_ssl_handshake = 2131689693;
        public static final int error_host_lookup = 2131689696;
        public static final int error_ssl_date_invalid = 2131689711;
        public static final int error_ssl_expired = 2131689712;
        public static final int error_ssl_id_mismatch = 2131689713;
        public static final int error_ssl_not_yet_valid = 2131689714;
        public static final int error_ssl_untrusted = 2131689715;
        public static final int error_timeout = 2131689716;
        public static final int error_unknown = 2131689718;
        public static final int invite_canceled = 2131689748;
        public static final int no_application_data = 2131689852;
        public static final int no_ok_application_installed = 2131689853;
        public static final int no_valid_token = 2131689854;
        public static final int posting_canceled = 2131689876;
        public static final int retry = 2131690044;
        public static final int suggest_canceled = 2131690098;
    }
}
