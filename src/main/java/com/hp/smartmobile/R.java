package com.hp.smartmobile;

public final class R {
	
	
	public static final class string {
		public static final int app_name = 0x7F050000;
		public static final int add = 0x7F050002;
		public static final int readd = 0x7F050003;
		public static final int authorize = 0x7F050001;
		public static final int common = 0x7F050004;
		public static final int delauthorize = 0x7F050005;
		public static final int smart_mobile_plugin_result_0 = 0x7F050006;
		public static final int smart_mobile_plugin_result_1_ = 0x7F050007;
		public static final int smart_mobile_plugin_result_2_ = 0x7F050008;
		public static final int smart_mobile_plugin_result_201 = 0x7F050009;
		public static final int smart_mobile_plugin_result_202 = 0x7F05000A;
		public static final int smart_mobile_plugin_result_502 = 0x7F05000B;
		public static final int smart_mobile_plugin_result_503 = 0x7F05000C;
		public static final int smart_mobile_plugin_result_504 = 0x7F05000D;
		public static final int smart_mobile_plugin_result_505 = 0x7F05000E;
		public static final int smart_mobile_plugin_result_506 = 0x7F05000F;
		public static final int smart_mobile_plugin_result_600 = 0x7F050010;
		public static final int smart_mobile_plugin_result_601 = 0x7F050011;
		public static final int smart_mobile_plugin_result_602 = 0x7F050012;
		public static final int smart_mobile_plugin_result_603 = 0x7F050013;
		public static final int smart_mobile_plugin_result_700 = 0x7F050014;
		public static final int smart_mobile_plugin_result_701 = 0x7F050015;
		public static final int smart_mobile_plugin_result_702 = 0x7F050016;
		public static final int smart_mobile_plugin_result_703 = 0x7F050017;
		public static final int smart_mobile_plugin_result_704 = 0x7F050018;
		public static final int smart_mobile_plugin_result_705 = 0x7F050019;
		public static final int smart_mobile_plugin_result_750 = 0x7F05001A;
		public static final int smart_mobile_plugin_result_751 = 0x7F05001B;
		public static final int smart_mobile_plugin_result_800 = 0x7F05001C;
		public static final int smart_mobile_plugin_result_801 = 0x7F05001D;
		public static final int smart_mobile_plugin_result_802 = 0x7F05001E;
		public static final int smart_mobile_searchlist_keyword = 0x7F05001F;
		public static final int smart_mobile_push_title = 0x7F050020;
		public static final int smart_mobile_push_deal_later = 0x7F050021;
		public static final int smart_mobile_push_deal_now = 0x7F050022;
		public static final int smart_mobile_text_push_title = 0x7F050023;
		public static final int smart_mobile_pull_push_title = 0x7F050024;
		public static final int smart_mobile_rich_push_title = 0x7F050025;
		public static final int smart_mobile_rich_push_note = 0x7F050026;
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7F020018;
		public static final int sm_back_btn_n = 0x7F020028;
		public static final int sm_clear_btn = 0x7F020029;
		public static final int sm_searchbar_ic = 0x7F02002A;
		public static final int sm_searchbar_n = 0x7F02002B;
		public static final int sm_searchbar_p = 0x7F02002C;
		public static final int sm_searchbar_selector = 0x7F02002D;
		public static final int sm_searchlist_toast_bg = 0x7F02002E;
		public static final int sm_sidebar_bg = 0x7F02002F;
		public static final int sm_title_bg = 0x7F020030;
		
	}

	public static final class layout {
        public static final int main_layout = 0x7F030009;
        public static final int push_notification = 0x7F03000A;
        public static final int sm_push_dialog = 0x7F03000C;
        public static final int sm_searchlist = 0x7F03000D;
        public static final int sm_searchlist_item = 0x7F03000E;
        
    }
	
	public static final class id {
		
		public static final int catalog = 0x7F08001E;
		
		public static final int title = 0x7F08001F;
		
         
		public static final int authorize = 0x7F080020;
		public static final int readd = 0x7F080022;
		public static final int add =0x7F080021;
		public static final int commoninterface = 0x7F080023;
		public static final int exit = 0x7F080024;
		
		public static final int layout = 0x7F080025;
		public static final int smartmobile_push_image = 0x7F080026;
		public static final int smartmobile_push_title = 0x7F080027;
		public static final int smartmobile_push_text = 0x7F080028;
		
		public static final int pushdlg_title = 0x7F08002E;

		public static final int pushdlg_text = 0x7F08002F;
		
		public static final int dealLater = 0x7F080031;

		public static final int dealNow = 0x7F080032;
		
		public static final int inner_content = 0x7F080030;
		
		public static final int re_about = 0x7F080033;

		public static final int imageView_back = 0x7F080034;
		
		public static final int searchlist_title = 0x7F080035;
		
		public static final int filter_edit = 0x7F080036;
		
		public static final int country_lvcountry = 0x7F080037;
		
		public static final int dialog = 0x7F080038;
		
		public static final int sidrbar = 0x7F080039;
	}
	
	public static final class style {
		public static final int AppBaseTheme = 0x7F060000;
		public static final int AppTheme = 0x7F060001;
		
	}
}
