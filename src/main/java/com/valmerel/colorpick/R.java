package com.valmerel.colorpick;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int valmerel_mark = 0x7f060071;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c001c;
        public static int back = 0x7f0c001d;
        public static int camera_capture = 0x7f0c0025;
        public static int camera_hint = 0x7f0c0026;
        public static int camera_hint_checker = 0x7f0c0027;
        public static int camera_hint_surface = 0x7f0c0028;
        public static int camera_permission = 0x7f0c0029;
        public static int camera_permission_grant = 0x7f0c002a;
        public static int camera_retake_checker = 0x7f0c002b;
        public static int camera_step = 0x7f0c002c;
        public static int cancel = 0x7f0c002d;
        public static int closeness_different = 0x7f0c0030;
        public static int closeness_identical = 0x7f0c0031;
        public static int closeness_nearly = 0x7f0c0032;
        public static int closeness_similar = 0x7f0c0033;
        public static int closeness_very_similar = 0x7f0c0034;
        public static int corners_confirm = 0x7f0c0035;
        public static int corners_hint = 0x7f0c0036;
        public static int corners_hint_v8 = 0x7f0c0037;
        public static int corners_refine = 0x7f0c0038;
        public static int corners_refine_failed = 0x7f0c0039;
        public static int corners_retake = 0x7f0c003a;
        public static int corners_title = 0x7f0c003b;
        public static int corners_which = 0x7f0c003c;
        public static int delete = 0x7f0c003f;
        public static int details_calibration = 0x7f0c0040;
        public static int details_checker = 0x7f0c0041;
        public static int details_delta = 0x7f0c0042;
        public static int details_hex = 0x7f0c0043;
        public static int details_lab_measured = 0x7f0c0044;
        public static int details_lab_ncs = 0x7f0c0045;
        public static int details_out_of_gamut = 0x7f0c0046;
        public static int details_rgb = 0x7f0c0047;
        public static int disclaimer = 0x7f0c0048;
        public static int error_calibration = 0x7f0c004a;
        public static int error_photo = 0x7f0c004b;
        public static int guide_no_viewer = 0x7f0c004c;
        public static int home_gallery = 0x7f0c004d;
        public static int home_gallery_hint = 0x7f0c004e;
        public static int home_guide = 0x7f0c004f;
        public static int home_load_palette = 0x7f0c0050;
        public static int home_start = 0x7f0c0051;
        public static int home_step1 = 0x7f0c0052;
        public static int home_step2 = 0x7f0c0053;
        public static int home_step3 = 0x7f0c0054;
        public static int home_tip = 0x7f0c0055;
        public static int home_title = 0x7f0c0056;
        public static int load_delete = 0x7f0c0059;
        public static int load_empty = 0x7f0c005a;
        public static int load_hint = 0x7f0c005b;
        public static int load_title = 0x7f0c005c;
        public static int loading_data = 0x7f0c005d;
        public static int mode_single = 0x7f0c0096;
        public static int mode_two = 0x7f0c0097;
        public static int palette_colors_count = 0x7f0c009c;
        public static int palette_delete_color = 0x7f0c009d;
        public static int palette_empty = 0x7f0c009e;
        public static int palette_image_title = 0x7f0c009f;
        public static int palette_long_press_hint = 0x7f0c00a0;
        public static int palette_name_label = 0x7f0c00a1;
        public static int palette_new = 0x7f0c00a2;
        public static int palette_new_confirm = 0x7f0c00a3;
        public static int palette_overwrite = 0x7f0c00a4;
        public static int palette_remove = 0x7f0c00a5;
        public static int palette_save = 0x7f0c00a6;
        public static int palette_save_failed = 0x7f0c00a7;
        public static int palette_save_named = 0x7f0c00a8;
        public static int palette_saved = 0x7f0c00a9;
        public static int palette_saved_named = 0x7f0c00aa;
        public static int palette_share = 0x7f0c00ab;
        public static int palette_title = 0x7f0c00ac;
        public static int pick_hint = 0x7f0c00ad;
        public static int pick_new_photo = 0x7f0c00ae;
        public static int pick_palette = 0x7f0c00af;
        public static int pick_warning_calibration = 0x7f0c00b0;
        public static int processing_calibrating = 0x7f0c00b1;
        public static int processing_loading = 0x7f0c00b2;
        public static int result_add = 0x7f0c00b5;
        public static int result_added = 0x7f0c00b6;
        public static int result_alternatives = 0x7f0c00b7;
        public static int result_details = 0x7f0c00b8;
        public static int result_measured = 0x7f0c00b9;
        public static int result_nearest = 0x7f0c00ba;
        public static int save = 0x7f0c00bb;
    }

    public static final class style {
        private style() {}

        public static int Theme_ColorPick = 0x7f0d010c;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
