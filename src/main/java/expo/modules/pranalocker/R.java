package expo.modules.pranalocker;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int locker_root = 2131362143;
        public static int locker_content = 2131362138;
        public static int locker_breath = 2131362137;
        public static int locker_meditation = 2131362140;
        public static int locker_prayer = 2131362142;
        public static int locker_yoga = 2131362144;
        public static int locker_music = 2131362141;
        public static int locker_emergency = 2131362139;
        public static int mindful_banner_app_icon = 2131362177;
        public static int mindful_banner_message = 2131362180;
        public static int mindful_banner_start = 2131362181;
        public static int mindful_banner_dismiss = 2131362179;
        public static int mindful_banner_close = 2131362178;
    }

    public static final class layout {
        private layout() {
        }

        public static int prana_locker_overlay = 2131558541;
        public static int prana_mindful_banner = 2131558542;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int locker_background = 2131230986;
        public static int locker_card_background = 2131230989;
        public static int locker_illustration = 2131230995;
        public static int locker_breath = 2131230987;
        public static int locker_meditation = 2131230996;
        public static int locker_prayer = 2131230998;
        public static int locker_yoga = 2131230999;
        public static int locker_music = 2131230997;
        public static int locker_button_background = 2131230988;
        public static int locker_category_breath = 2131230990;
        public static int locker_category_meditation = 2131230991;
        public static int locker_category_prayer = 2131230993;
        public static int locker_category_yoga = 2131230994;
        public static int locker_category_music = 2131230992;
        public static int prana_locker_notification = 2131231156;
        public static int mindful_banner_card = 2131231099;
        public static int mindful_banner_mascot = 2131231101;
        public static int mindful_banner_button = 2131231098;
        public static int mindful_banner_dismiss_button = 2131231100;
    }

    public static final class font {
        private font() {
        }

        public static int locker_regular = 2131296259;
        public static int locker_bold = 2131296258;
    }

    public static final class string {
        private string() {
        }

        public static int prana_locker_message = 2131886406;
        public static int prana_locker_brand = 2131886401;
        public static int prana_locker_tagline = 2131886410;
        public static int prana_locker_breath = 2131886402;
        public static int prana_locker_meditation = 2131886405;
        public static int prana_locker_prayer = 2131886408;
        public static int prana_locker_yoga = 2131886411;
        public static int prana_locker_music = 2131886407;
        public static int prana_locker_start = 2131886409;
        public static int prana_locker_emergency = 2131886403;
        public static int prana_locker_emergency_used = 2131886404;
        public static int prana_reminder_title = 2131886415;
        public static int prana_reminder_body = 2131886412;
        public static int prana_reminder_start = 2131886414;
        public static int prana_reminder_dismiss = 2131886413;
    }
}
