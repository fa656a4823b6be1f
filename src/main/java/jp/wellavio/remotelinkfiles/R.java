package jp.wellavio.remotelinkfiles;

/**
 * Convenience class to access strings in the resources.
 *
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int error_code = 2131689730;
        public static final int no_content = 2131690026;
        public static final int over_content_after = 2131690037;
        public static final int over_content_before = 2131690038;
        public static final int result_display_err_auth = 2131690154;
        public static final int result_display_err_default = 2131690155;
        public static final int result_display_err_exceed_session_limit = 2131690156;
        public static final int result_display_err_filesystem_full = 2131690157;
        public static final int result_display_err_invalid_session_id = 2131690158;
        public static final int result_display_err_not_found = 2131690159;
        public static final int result_display_err_permission = 2131690160;
        public static final int result_display_err_too_large_file = 2131690161;
        public static final int result_display_err_too_many_file = 2131690162;
        public static final int result_err_auth = 2131690163;
        public static final int result_err_delete = 2131690164;
        public static final int result_err_err_exist = 2131690165;
        public static final int result_err_exceed_session_limit = 2131690166;
        public static final int result_err_filesystem_full = 2131690167;
        public static final int result_err_internal = 2131690168;
        public static final int result_err_invalid_file = 2131690169;
        public static final int result_err_is_dir = 2131690170;
        public static final int result_err_not_dir = 2131690171;
        public static final int result_err_open = 2131690172;
        public static final int result_err_permission = 2131690173;
        public static final int result_err_read = 2131690174;
        public static final int result_err_too_large_file = 2131690175;
        public static final int result_err_too_many_file = 2131690176;
        public static final int result_err_write = 2131690177;
        public static final int result_error = 2131690178;
        public static final int result_invalid_encoding = 2131690180;
        public static final int result_invalid_option = 2131690181;
        public static final int result_invalid_request = 2131690182;
        public static final int result_invalid_session_id = 2131690183;
        public static final int result_invalid_url = 2131690184;
        public static final int result_invalid_xml = 2131690185;
        public static final int result_no_error = 2131690186;
        public static final int result_non_xml = 2131690187;
        public static final int result_not_found = 2131690188;
        public static final int upload_complete = 2131690465;
    }
}
