package com.vk.api.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int progress = 2131231317;

        public static final int webView = 2131231531;
    }
    public static final class bool {
        private bool() {
        }

        public static final int com_vk_sdk_init_provider_enabled = 2130968578;
    }
    public static final class layout {
        private layout() {
        }

        public static final int vk_webview_auth_dialog = 2131427525;
    }
    public static final class string {
        private string() {
        }

        public static final int vk_captcha_hint = 2131690113;
        public static final int vk_confirm = 2131690114;
        public static final int vk_message_login_error = 2131690115;

        public static final int vk_retry = 2131690116;
    }
    public static final class style {
        private style() {
        }

        public static final int VK_Transparent = 2131755556;
    }
}
