package androidx.fragment;

public final class R {
    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int fragment_fast_out_extra_slow_in = 2130771996; // 0x7f01001c
    }

    public static final class animator {
        public static int fragment_close_enter = 2130837507; // 0x7f020003
        public static int fragment_close_exit = 2130837508; // 0x7f020004
        public static int fragment_fade_enter = 2130837509; // 0x7f020005
        public static int fragment_fade_exit = 2130837510; // 0x7f020006
        public static int fragment_open_enter = 2130837511; // 0x7f020007
        public static int fragment_open_exit = 2130837512; // 0x7f020008

        private animator() {
        }
    }

    public static final class id {

        private id() {
        }

        public static int fragment_container_view_tag = 2131230929; // 0x7f0800d1
        public static int special_effects_controller_view_tag = 2131231155; // 0x7f0801b3
        public static int visible_removing_fragment_view_tag = 2131231263; // 0x7f08021f
    }

    public static final class styleable {
        public static int FragmentContainerView_android_name = 0; // 0x00000000
        public static int[] FragmentContainerView = new int[] {16842755, 16842961};
        public static int FragmentContainerView_android_tag = 1; // 0x00000001
        public static int[] Fragment = new int[] {16842755, 16842960, 16842961};
        public static int Fragment_android_id = 1; // 0x00000001
        public static int Fragment_android_name = 0; // 0x00000000
        public static int Fragment_android_tag = 2; // 0x00000002

        private styleable() {
        }
    }
}
