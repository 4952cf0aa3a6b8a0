package com.cysatia.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int amber_text = 2131034139;
        public static int background_light = 2131034144;
        public static int bg_dark = 2131034147;
        public static int blue = 2131034148;
        public static int blue_bright = 2131034149;
        public static int dark_text = 2131034164;
        public static int gold = 2131034211;
        public static int gold_text = 2131034212;
        public static int gray_text = 2131034213;
        public static int green_text = 2131034214;
        public static int ic_launcher_background = 2131034217;
        public static int line_dark = 2131034218;
        public static int muted_dark = 2131034873;
        public static int muted_text = 2131034874;
        public static int surface_dark = 2131034891;
        public static int surface_dark_alt = 2131034892;
        public static int surface_dark_high = 2131034893;
        public static int surface_light = 2131034894;
        public static int surface_light_variant = 2131034895;
        public static int text_dark = 2131034902;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_book_card = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_chip = 2131165307;
        public static int bg_chip_saved = 2131165308;
        public static int bg_chip_sel = 2131165309;
        public static int bg_drawer = 2131165310;
        public static int bg_drawer_divider = 2131165311;
        public static int bg_drawer_header = 2131165312;
        public static int bg_fab = 2131165313;
        public static int bg_hero = 2131165314;
        public static int bg_syncing = 2131165315;
        public static int bg_topbar = 2131165316;
        public static int ic_launcher_foreground = 2131165340;
        public static int progress_bar = 2131165422;
    }
    public static final class id {
        private id() {}
        public static int btnBack = 2131230808;
        public static int btnFormBack = 2131230809;
        public static int btnMenu = 2131230810;
        public static int btnPickBackCover = 2131230811;
        public static int btnPickCoverWrap = 2131230812;
        public static int btnPickFrontCover = 2131230813;
        public static int btnPickInterior = 2131230814;
        public static int btnPickSpine = 2131230815;
        public static int btnPublish = 2131230816;
        public static int btnSave = 2131230817;
        public static int btnSaveDraft = 2131230818;
        public static int btnSubmitOffline = 2131230819;
        public static int btnSync = 2131230820;
        public static int btnSyncTop = 2131230821;
        public static int chipRow = 2131230833;
        public static int drawerLayout = 2131230878;
        public static int drawerPanel = 2131230879;
        public static int drawerPendingBadge = 2131230880;
        public static int drawerVersion = 2131230881;
        public static int edtAuthors = 2131230889;
        public static int edtCatSearch = 2131230890;
        public static int edtCategories = 2131230891;
        public static int edtCopyrightHolder = 2131230892;
        public static int edtCopyrightYear = 2131230893;
        public static int edtEbookPrice = 2131230894;
        public static int edtHardcoverPrice = 2131230895;
        public static int edtIsbn = 2131230896;
        public static int edtKeywords = 2131230897;
        public static int edtPages = 2131230898;
        public static int edtPaperbackPrice = 2131230899;
        public static int edtPublisher = 2131230900;
        public static int edtSearch = 2131230901;
        public static int edtSubtitle = 2131230902;
        public static int edtSynopsis = 2131230903;
        public static int edtTitle = 2131230904;
        public static int gridBooks = 2131230936;
        public static int imgFrontCover = 2131230951;
        public static int imgThumb = 2131230952;
        public static int labelBackCover = 2131230962;
        public static int labelBindingType = 2131230963;
        public static int labelBookSize = 2131230964;
        public static int labelCoverFinish = 2131230965;
        public static int labelCoverWrap = 2131230966;
        public static int labelEbookPrice = 2131230967;
        public static int labelHardcover = 2131230968;
        public static int labelInteriorPaper = 2131230969;
        public static int labelInteriorPrint = 2131230970;
        public static int labelIsbnNumber = 2131230971;
        public static int labelPaperback = 2131230972;
        public static int labelSpine = 2131230973;
        public static int listCatBooks = 2131230982;
        public static int navAgreement = 2131231044;
        public static int navDashboard = 2131231045;
        public static int navFaq = 2131231046;
        public static int navHome = 2131231047;
        public static int navPolicy = 2131231048;
        public static int navRequests = 2131231049;
        public static int navServices = 2131231050;
        public static int navShop = 2131231051;
        public static int navSubmitOffline = 2131231052;
        public static int navTerms = 2131231053;
        public static int offlineBanner = 2131231069;
        public static int progressBar = 2131231103;
        public static int rbHaveIsbn = 2131231108;
        public static int rbRequestIsbn = 2131231109;
        public static int rgIsbnOption = 2131231113;
        public static int spinnerAudience = 2131231156;
        public static int spinnerBindingType = 2131231157;
        public static int spinnerBookSize = 2131231158;
        public static int spinnerCopyrightStatus = 2131231159;
        public static int spinnerCoverFinish = 2131231160;
        public static int spinnerDistribution = 2131231161;
        public static int spinnerEdition = 2131231162;
        public static int spinnerInteriorPaper = 2131231163;
        public static int spinnerInteriorPrint = 2131231164;
        public static int spinnerLanguage = 2131231165;
        public static int spinnerProductType = 2131231166;
        public static int tabLayout = 2131231186;
        public static int text = 2131231201;
        public static int txtBack = 2131231236;
        public static int txtBackCoverFile = 2131231237;
        public static int txtCatTitle = 2131231238;
        public static int txtCoverWrapFile = 2131231239;
        public static int txtDraftCount = 2131231240;
        public static int txtFormTitle = 2131231241;
        public static int txtFrontCoverFile = 2131231242;
        public static int txtInteriorFile = 2131231243;
        public static int txtIsbnFee = 2131231244;
        public static int txtPrice = 2131231245;
        public static int txtReaderTitle = 2131231246;
        public static int txtSpineFile = 2131231247;
        public static int txtStatus = 2131231248;
        public static int txtSync = 2131231249;
        public static int txtTitle = 2131231250;
        public static int viewPager = 2131231256;
        public static int webReader = 2131231264;
        public static int webView = 2131231265;
    }
    public static final class layout {
        private layout() {}
        public static int activity_category_books = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_offline_form = 2131427358;
        public static int activity_reader = 2131427359;
        public static int activity_shop = 2131427360;
        public static int form_tab_copyright = 2131427377;
        public static int form_tab_details = 2131427378;
        public static int form_tab_files = 2131427379;
        public static int form_tab_pricing = 2131427380;
        public static int form_tab_type = 2131427381;
        public static int item_shop_book = 2131427384;
        public static int item_shop_header = 2131427385;
        public static int item_shop_more = 2131427386;
        public static int item_shop_summary = 2131427387;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int default_url = 2131689519;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int DrawerItem = 2131755300;
    }
}
