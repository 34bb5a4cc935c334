/*
 * Shows three guide pages in a ViewPager above a row of dots, then opens HomeActivity. onCreate
 * first stores display scales in DisplayScaler, from the screen's width over 320 dp and height
 * over 568 dp, then builds the pager and the three page views, whose margins and dot sizes use
 * those scales. onPageSelected moves the large, enabled dot from currentPosition to the new page.
 * The start button, or pulling past the last page, posts GuideJumpRunnable, which opens the home
 * screen and finishes; leaving by back needs a second press within two seconds.
 */
package com.bellelor.android.superkfc.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.mit.atmobile.kfc.R;
import com.smart.sdk.android.ui.BaseActivity;
import util.DisplayScaler;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class GuidePageActivity extends BaseActivity{

    /**
     * Replaced with the real pixel height by initScreenMetrics.
     */
    private int screenHeight = 1280;

    private ScreenMode mode;
    
    @SuppressWarnings("unused")
    private int lastPage = 0;
    
    TextView startButton;


    private ViewPager viewPager;
    View page1View;
    View page2View;
    View page3View;


    private LinearLayout pointsLayout;
    
    GuidePageActivity activity;
    
    /**
     * Dot currently enlarged; selectPoint reads it as the old page before onPageSelected updates
     * it.
     */
    int currentPosition = 0; // 当前页面
    /**
     * Window in milliseconds for the second back press; lastBackPressTime starts at 0, so the
     * first press always shows the toast.
     */
    long backPressInterval = 2000L;
    long lastBackPressTime = 0L;
    
    /*
     * (non-Javadoc)
     * @see
     * com.smart.sdk.android.ui.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        activity = this;
        
        setContentView(R.layout.amt_activity_viewpager);
        
        // Must precede initPages: the margins and dot sizes there come from the scales this
        // stores.
        initScreenMetrics();
        // Init pages
        initPages();
    }
    
    public void initPages(){
        initViewPager();
        initPage1();
        initPage2();
        initPage3();
    }
    
    private void initViewPager() {
        // 初始化引导图片列表
        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        // 加入底部的点导航布局
        pointsLayout = (LinearLayout) this.findViewById(R.id.ll_points);
        startButton = (TextView) this.findViewById(R.id.amt_viewpager_tv_go);
        
        // 使用ViewPager的适配器关联引导图片列表和ViewPager
        GuidePagerAdapter pageAdapter = new GuidePagerAdapter(this);
        // The adapter serves the page views that initPage1 to initPage3 build right after, through
        // getPageView.
        viewPager.setAdapter(pageAdapter);
        
        // Reads ViewPager's private edge effects by reflection; if that fails both stay null and
        // pulling past the last page no longer opens the home screen. Only rightEdge is passed on.
        EdgeEffect leftEdge = null;
        EdgeEffect rightEdge = null;
        try {
            Field f1 = viewPager.getClass().getDeclaredField("mLeftEdge");
            Field f2 = viewPager.getClass().getDeclaredField("mRightEdge");
            if (f1 != null && f2 != null) {
                f1.setAccessible(true);
                f2.setAccessible(true);
                leftEdge = (EdgeEffect) f1.get(viewPager);
                rightEdge = (EdgeEffect) f2.get(viewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 给ViewPager注册页面切换的监听器
        viewPager.setOnPageChangeListener(new GuidePageChangeListener(this, rightEdge));
        
        // 初始化页面时候的选课点
        for (int i = 0; i < getPageCount().intValue(); i++) {
            View view = pointsLayout.getChildAt(i);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (i == 0) {
                layoutParam.width = DisplayScaler.sizePx(8, activity);
                layoutParam.height = DisplayScaler.sizePx(8, activity);
            } else {
                layoutParam.width = DisplayScaler.sizePx(6, activity);
                layoutParam.height = DisplayScaler.sizePx(6, activity);
            }
            view.setLayoutParams(layoutParam);
        }
        // 第一项设置成被选中状态
        pointsLayout.getChildAt(0).setEnabled(true);
        // Starts on the first page, matching dot 0 and currentPosition 0.
        viewPager.setCurrentItem(0);
        
        startButton.setOnClickListener(new GuideStartClickListener(this));
    }
    
    /**
     * Inflates once, as the null check guards, and sets top margins of 120, 10 and 95 through
     * marginPx.
     */
    private void initPage1() {
        if (page1View == null) {
            LayoutInflater inflater = getLayoutInflater();
            page1View = inflater.inflate(R.layout.amt_view_1, null);
            
            TextView label1 = (TextView) page1View.findViewById(R.id.amt_view1_tv_1);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) label1
                    .getLayoutParams();
            lp1.topMargin = DisplayScaler.marginPx(120, activity);
            label1.setLayoutParams(lp1);
            
            TextView label2 = (TextView) page1View.findViewById(R.id.amt_view1_tv_2);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) label2.getLayoutParams();
            lp2.topMargin = DisplayScaler.marginPx(10, activity);
            label2.setLayoutParams(lp2);
            
            RelativeLayout layout = (RelativeLayout) page1View.findViewById(R.id.amt_view1_rl_1);
            RelativeLayout.LayoutParams lp7 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp7.topMargin = DisplayScaler.marginPx(95, activity);
            layout.setLayoutParams(lp7);
            
        }
        
    }
    
    /**
     * Same steps as initPage1, on the second layout.
     */
    private void initPage2() {
        if (page2View == null) {
            LayoutInflater inflater = getLayoutInflater();
            page2View = inflater.inflate(R.layout.amt_view_2, null);
            
            TextView label1 = (TextView) page2View.findViewById(R.id.amt_view2_tv_1);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) label1
                    .getLayoutParams();
            lp1.topMargin = DisplayScaler.marginPx(120, activity);
            label1.setLayoutParams(lp1);
            
            TextView label2 = (TextView) page2View.findViewById(R.id.amt_view2_tv_2);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) label2.getLayoutParams();
            lp2.topMargin = DisplayScaler.marginPx(10, activity);
            label2.setLayoutParams(lp2);
            
            RelativeLayout layout = (RelativeLayout) page2View.findViewById(R.id.amt_view2_rl_1);
            RelativeLayout.LayoutParams lp7 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp7.topMargin = DisplayScaler.marginPx(95, activity);
            layout.setLayoutParams(lp7);
            
        }
        
    }
    
    /**
     * Like the other pages, but with a third label and top margins of 120, 2, 2 and 137.
     */
    private void initPage3() {
        if (page3View == null) {
            LayoutInflater inflater = getLayoutInflater();
            page3View = inflater.inflate(R.layout.amt_view_3, null);
            
            TextView label1 = (TextView) page3View.findViewById(R.id.amt_view3_tv_1);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) label1
                    .getLayoutParams();
            lp1.topMargin = DisplayScaler.marginPx(120, activity);
            label1.setLayoutParams(lp1);
            
            TextView label2 = (TextView) page3View.findViewById(R.id.amt_view3_tv_2);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) label2.getLayoutParams();
            lp2.topMargin = DisplayScaler.marginPx(2, activity);
            label2.setLayoutParams(lp2);
            
            TextView label3 = (TextView) page3View.findViewById(R.id.amt_view3_tv_33);
            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) label3.getLayoutParams();
            lp3.topMargin = DisplayScaler.marginPx(2, activity);
            label3.setLayoutParams(lp3);
            
            RelativeLayout layout = (RelativeLayout) page3View.findViewById(R.id.amt_view3_rl_1);
            RelativeLayout.LayoutParams lp7 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp7.topMargin = DisplayScaler.marginPx(137, activity);
            layout.setLayoutParams(lp7);
            
        }
        
    }

    /**
     * Shrinks and disables the dot at currentPosition, then enlarges and enables the one at
     * position: moving from page 0 to 1 makes dot 0 size 6 and dot 1 size 8. When both are the
     * same dot, it ends selected.
     */
    final void selectPoint(int position) {
        // 清除这一页的点选中
        View v11 = pointsLayout.getChildAt(currentPosition);
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) v11.getLayoutParams();
        layoutParam.width = DisplayScaler.sizePx(6, activity);
        layoutParam.height = DisplayScaler.sizePx(6, activity);
        v11.setLayoutParams(layoutParam);
        v11.setEnabled(false);

        // 点下一页的点进行选中
        View v = pointsLayout.getChildAt(position);
        LinearLayout.LayoutParams layoutParam1 = (LinearLayout.LayoutParams) v.getLayoutParams();
        layoutParam1.width = DisplayScaler.sizePx(8, activity);
        layoutParam1.height = DisplayScaler.sizePx(8, activity);
        v.setLayoutParams(layoutParam1);
        v.setEnabled(true);
    }

    /**
     * 获取页面总数
     */
    final Integer getPageCount() {
        // Fixed at 3, matching the three page fields and the cases in getPageView.
        return 3;
    }
    
    /**
     * Positions outside 0 to 2 fall back to page1View.
     */
    final View getPageView(int position){
        View view = page1View;
        switch(position){
        case 0: view = page1View;break;
        case 1: view = page2View;break;
        case 2: view = page3View;break;
        }
        return view;
    }
    
    /**
     * Width and layout scale divide by 320 dp, height scale by 568 dp: a width pxToDp reports as
     * 360 dp gives 1.125, a height of 640 dp gives about 1.127.
     */
    private void initScreenMetrics() {
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        screenHeight = display.heightPixels;

        float density = activity.getResources().getDisplayMetrics().density;
        DisplayScaler.setDensity(density, activity);

        mode = ScreenMode.NORMAL;
        Double dpwidth = Double.valueOf(DisplayScaler.pxToDp(this, width));
        DisplayScaler.setWidthScale((float) (dpwidth / 320.0), activity);
        DisplayScaler.setLayoutScale((float) (dpwidth / 320.0), activity);
        Double dpheight = Double.valueOf(DisplayScaler.pxToDp(this, screenHeight));
        DisplayScaler.setHeightScale((float) (dpheight / 568.0), activity);
    }
    
    /*
     * (non-Javadoc)
     * @see com.smart.sdk.android.ui.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A press 2000 ms or more after the last recorded one shows the toast and restarts the
        // window; one within it finishes.
        long currentPressTime = System.currentTimeMillis();
        if (currentPressTime - lastBackPressTime >= backPressInterval) {
            Toast.makeText(this, "再按一次退出示例餐厅", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentPressTime;
        } else {
            finish();
        }
    }
    
    /**
     * Posts GuideJumpRunnable with a 1 ms delay on a Handler of the calling thread; repeated calls
     * during a scroll each post one, and the isFinishing check in GuideJumpRunnable lets only the
     * first open the home screen.
     */
    final void jumpToMain(){
        new Handler().postDelayed(new GuideJumpRunnable(this), 1);
    }

    /** The three guide pages. */
    static class GuidePagerAdapter extends PagerAdapter {
        private final GuidePageActivity act;

        GuidePagerAdapter(GuidePageActivity act) {
            this.act = act;
        }

        @Override
        public int getCount() {
            return act.getPageCount().intValue();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = act.getPageView(position);
            // A page view has one parent at a time; destroyItem removes it so it can be added
            // again.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /** Moves the dot with the page; pulling past the last page opens the home screen. */
    static class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        private final GuidePageActivity act;
        private final EdgeEffect rightEdge;

        GuidePageChangeListener(GuidePageActivity act, EdgeEffect rightEdge) {
            this.act = act;
            this.rightEdge = rightEdge;
        }

        public void onPageSelected(int position) {
            // selectPoint needs the old currentPosition, so the field is updated only after it.
            act.selectPoint(position);
            act.currentPosition = position;
        }

        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // An unfinished right edge effect while on the last page means the user is pulling
            // past it.
            if (rightEdge != null && !rightEdge.isFinished() && position == act.getPageCount().intValue() - 1) {
                act.jumpToMain();
            }
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    static class GuideStartClickListener implements View.OnClickListener {
        private final GuidePageActivity act;

        GuideStartClickListener(GuidePageActivity act) {
            this.act = act;
        }

        public void onClick(View v) {
            act.jumpToMain();
        }
    }

    /** Opens the home screen once and closes the guide. */
    static class GuideJumpRunnable implements Runnable {
        private final GuidePageActivity act;

        GuideJumpRunnable(GuidePageActivity act) {
            this.act = act;
        }

        public void run() {
            // After the first run calls finish(), isFinishing is true, so later posted jumps do
            // nothing.
            if (!act.isFinishing()) {
                act.startActivity(new Intent(act, HomeActivity.class));
                act.finish();
            }
        }
    }

}
