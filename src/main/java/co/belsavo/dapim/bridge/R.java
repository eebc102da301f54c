package co.belsavo.dapim.bridge;

public final class R {
  private R() {
  }

  public static final class color {
    public static int matte_amber = 2131034806;

    public static int pure_black = 2131034872;

    public static int pure_white = 2131034873;

    public static int slate_100 = 2131034880;

    public static int slate_200 = 2131034881;

    public static int slate_300 = 2131034882;

    public static int slate_50 = 2131034883;

    public static int slate_500 = 2131034884;

    public static int slate_700 = 2131034885;

    public static int slate_900 = 2131034886;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_btn_outline = 2131165305;

    public static int bg_btn_primary = 2131165306;

    public static int bg_card_eink = 2131165307;

    public static int bg_code_box = 2131165308;

    public static int ic_launcher_book = 2131165332;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnGrantStoragePermission = 2131230808;

    public static int btnOpenBook = 2131230809;

    public static int btnRefreshCode = 2131230810;

    public static int btnSyncNow = 2131230811;

    public static int btnUnpair = 2131230812;

    public static int cbAutoOpen = 2131230815;

    public static int cbBackgroundSync = 2131230816;

    public static int containerRecentBooks = 2131230836;

    public static int etServerUrl = 2131230885;

    public static int layoutPaired = 2131230934;

    public static int layoutStoragePermissionWarning = 2131230935;

    public static int layoutUnpaired = 2131230936;

    public static int tvAppVersion = 2131231168;

    public static int tvBookAuthor = 2131231169;

    public static int tvBookTitle = 2131231170;

    public static int tvCompatibilityProfile = 2131231171;

    public static int tvNoRecentBooks = 2131231172;

    public static int tvPairCode = 2131231173;

    public static int tvPairInstructions = 2131231174;

    public static int tvPairStatus = 2131231175;

    public static int tvPairedDeviceName = 2131231176;

    public static int tvPairedServer = 2131231177;

    public static int tvSyncStatus = 2131231178;

    public static int tvSyncedTime = 2131231179;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int item_history_book = 2131427375;

    private layout() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int app_subtitle = 2131623965;

    public static int auto_open_pref = 2131623967;

    public static int background_sync_pref = 2131623968;

    public static int error_network = 2131623988;

    public static int no_recent_books = 2131624095;

    public static int open_book = 2131624096;

    public static int pair_instructions = 2131624097;

    public static int pair_title = 2131624098;

    public static int paired_status = 2131624099;

    public static int recent_books = 2131624105;

    public static int server_label = 2131624110;

    public static int sync_now = 2131624114;

    public static int syncing = 2131624115;

    public static int unpair_btn = 2131624116;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_DapimBridge = 2131690017;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {
    }
  }
}
