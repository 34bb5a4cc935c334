/*
 * Shows coupons in a pull-down list under three tabs, coded 12, 11 and 13, plus a category strip
 * shown only on tab 11. onCreate looks up the UI and download services, binds views and calls
 * loadInitial, which loads tab 11 and the categories. A coupon result fills couponGroups and
 * coupons and sends messageHandler either what 0, which hides the busy dialog and redraws list,
 * tabs and empty view, or what 100000, passed on to errorHandler for an alert. A tab loads through
 * a callback the first time it is picked and by a direct request later, while a category tap only
 * filters couponGroups.
 */
package com.bellelor.android.superkfc.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.android.superkfc.vo.Coupon;
import com.bellelor.android.superkfc.vo.CouponCategory;
import com.bellelor.android.superkfc.vo.CouponGroup;
import com.bellelor.android.superkfc.widget.PullDownView;
import manager.AuthApi;
import manager.CouponManager;
import manager.DataService;
import util.BitmapUtil;
import util.DisplayScaler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@SuppressLint("ResourceAsColor")
public class CouponMainActivity extends BaseActivity {
    /**
     * The list inside pullDownView, the same object getListView() returns, which other methods
     * call directly.
     */
    private ListView couponList;
    PullDownView pullDownView;
    /**
     * Pixel size of a coupon card, computed on first use by getImageHeight and getImageWidth; null
     * or 0 means not yet computed.
     */
    private Integer imageHeight;
    private Integer imageWidth;
    
    /**
     * Lazy pixel sizes from DisplayScaler.getScale, filled by their getters; a stored 0 counts as
     * unset, so a scale that yields 0 is recomputed on every call.
     */
    private Integer tabHeight;
    private Integer itemWidth;
    private Integer itemPadding;
    /**
     * Set once by initSizes from getItemWidth: with a scale of 2.0 they are 675, 337 and 168,
     * since the halves are integer divisions.
     */
    int itemWidthPx;
    int halfItemWidth;
    int quarterItemWidth;
    
    /**
     * Tab labels; updateTabs gives the selected one the coupon_main_tv2_select style and the
     * others coupon_main_tv2.
     */
    TextView tabTakeawayText;
    TextView tabNoweatText;
    TextView tabBuffetText;
    /**
     * Tab icons: updateTabs shows only the selected tab's icon, and tabTouchListener turns a press
     * on one into a click on its parent view.
     */
    ImageView takeawayIcon;
    ImageView noweatIcon;
    ImageView buffetIcon;
    
    /**
     * categoryLayout is shown only for type 11; listLayout and emptyLayout are switched against
     * each other by updateListVisibility.
     */
    LinearLayout categoryLayout;
    RelativeLayout listLayout;
    RelativeLayout emptyLayout;
    
    CouponListAdapter listAdapter;
    
    /**
     * This activity, set in onCreate; helpers pass it as the Context, so nothing that reads it may
     * run before onCreate.
     */
    CouponMainActivity activity;
    UiService uiService;
    // If this Activity is running in fore-ground.
    boolean alive = false;
    /**
     * Type code of the selected tab, starting at 11; the load callbacks filter by it and a
     * pull-to-refresh reloads it. A null value makes updateTabs reset the label styles and leave
     * icons and category strip as they were.
     */
    Integer currentType = 11;
    /**
     * Category filter of the shown list; null means all categories. Every type change resets it
     * and CategoryClickListener sets it.
     */
    Integer selectedCategoryId = null;
    
    /**
     * One listener shared by the three tab icons.
     */
    View.OnTouchListener tabTouchListener = new TabTouchListener(this);
    
    /**
     * Map handed to CouponManager.loadImage for coupon pictures in the list; this class never
     * reads it itself.
     */
    private Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    /**
     * Looked up in onCreate and passed to every loadImage call.
     */
    DownloadService downloadService = null;
    /**
     * Gets a message when a coupon picture arrives and redraws the list.
     */
    private Handler imageLoadHandler = new ImageLoadHandler(this);
    /**
     * While a flag is true, selectType sends that type through the asynchronous loadCouponsByType
     * once and then clears it. Type 11 checks firstNoweatLoad, 12 firstTakeawayLoad and 13 firstBuffetLoad.
     */
    private boolean firstNoweatLoad = true;
    private boolean firstTakeawayLoad = true;
    private boolean firstBuffetLoad = true;
    /**
     * Created while the activity is constructed on the main thread, so both handlers run their
     * messages there even when a load callback posts from another thread.
     */
    Handler messageHandler = new CouponMessageHandler(this);
    Handler errorHandler = new ErrorMessageHandler(this);
    /**
     * Categories as set by CategoriesLoadCallback; index i here matches key i in the two bitmap
     * maps and child i + 1 of categoryContainer, as updateCategorySelection reads them.
     */
    List<CouponCategory> categories;
    LinearLayout categoryContainer;
    /**
     * Coupons the adapter shows; loads and category taps replace the whole list, and the redraw
     * then runs through messageHandler.
     */
    List<Coupon> coupons;
    /**
     * Category pictures keyed by category position: the colour one marks the selected category,
     * the gray one, made by BitmapUtil.toGray, all others.
     */
    Map<Integer, Bitmap> categoryBitmaps = new HashMap<Integer, Bitmap>();
    Map<Integer, Bitmap> grayCategoryBitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Last parsed result for the current type across all categories; a category tap filters it
     * again without a new request.
     */
    List<CouponGroup> couponGroups;
    /**
     * Gets a message, category position in arg1 and Bitmap in obj, when a category picture
     * arrives.
     */
    private Handler categoryImageHandler = new CategoryImageHandler(this);
        
    /* (non-Javadoc)
     * @see com.smart.sdk.android.ui.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_activity_main);
        
        uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
        activity = this;
        // Set before any load starts, because alive is passed into every loadImage call.
        alive = true;
        
        downloadService = (DownloadService) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
        
        // initViews must come first: initSizes sets listeners on the icons it finds, and
        // loadInitial uses the list and tab views.
        initViews();
        initSizes();
        
        loadInitial();
    }
    
    /**
     * Finds the views and wires their listeners; every method that touches a view relies on it
     * having run.
     */
    private void initViews(){
        pullDownView = (PullDownView) findViewById(R.id.coupon_main_list);
        pullDownView.setOnPullDownListener(new CouponPullDownListener(this));
        
        couponList = pullDownView.getListView();
        // Rows neither take clicks nor show a highlight; each row's picture and favourite icon
        // carry their own listeners, set in getCouponView.
        pullDownView.getListView().setClickable(false);
        pullDownView.getListView().setSelector(new ColorDrawable(0x00000000));
        listAdapter = new CouponListAdapter(this, this);
        couponList.setAdapter(listAdapter);
        
        // messageHandler makes this same call again after each load result.
        pullDownView.setAutoLoad(true, 1);
        
        takeawayIcon = (ImageView) findViewById(R.id.coupon_iv_takeaway);
        noweatIcon = (ImageView) findViewById(R.id.coupon_iv_noweat);
        buffetIcon = (ImageView) findViewById(R.id.coupon_iv_buffetmeal);
        
        // Each tab's background view selects it: 12 for takeaway, 11 for noweat and 13 for buffet,
        // as the listeners below pass.
        findViewById(R.id.coupon_iv_bak_takeaway).setOnClickListener(new TakeawayTabClickListener(this));
        findViewById(R.id.coupon_iv_bak_noweat).setOnClickListener(new NoweatTabClickListener(this));
        findViewById(R.id.coupon_iv_bak_buffetmeal).setOnClickListener(new BuffetTabClickListener(this));
        
        findViewById(R.id.common_iv_back).setOnClickListener(new BackClickListener(this));
        
        // Two different views: categoryContainer gets one item view per category, while
        // categoryLayout is what updateTabs shows or hides.
        categoryContainer = (LinearLayout) findViewById(R.id.coupon_rl_3);
        tabTakeawayText = (TextView) findViewById(R.id.coupon_main_tv2);
        tabNoweatText = (TextView) findViewById(R.id.coupon_main_tv3);
        tabBuffetText = (TextView) findViewById(R.id.coupon_main_tv4);
        
        categoryLayout = (LinearLayout) findViewById(R.id.coupon_rl_2);
        listLayout = (RelativeLayout) findViewById(R.id.coupon_rl_4);
        emptyLayout = (RelativeLayout) findViewById(R.id.coupon_rl_7);
    }
    
    /**
     * 337.5 times the display scale, truncated and kept; a scale of 1.5 gives 506.25, stored as
     * 506.
     */
    public Integer getItemWidth(){
        if (itemWidth == null || itemWidth.intValue() == 0){
            double scale = DisplayScaler.getScale(activity);
            itemWidth = (int) (337.5 * scale);
        }
        return itemWidth;
    }
    
    /**
     * 50 times the scale, truncated; a scale of 2.0 gives 100.
     */
    public Integer getTabHeight(){
        if (tabHeight == null || tabHeight.intValue() == 0){
            float scale = DisplayScaler.getScale(activity);
            tabHeight = (int) (50.0F * scale);
        }
        return tabHeight;
    }
    
    /**
     * 22.5 times the scale, truncated; a scale of 1.5 gives 33.75, stored as 33.
     */
    public Integer getItemPadding(){
        if (itemPadding == null || itemPadding.intValue() == 0){
            double scale = DisplayScaler.getScale(activity);
            itemPadding = (int) (22.5 * scale);
        }
        return itemPadding;
    }
    
    /**
     * Needs initViews to have found the three icons before the touch listener is attached.
     */
    private void initSizes(){
        itemWidthPx = getItemWidth().intValue();
        halfItemWidth = getItemWidth().intValue() / 2;
        quarterItemWidth = getItemWidth().intValue() / 4;
        
        takeawayIcon.setOnTouchListener(tabTouchListener);
        noweatIcon.setOnTouchListener(tabTouchListener);
        buffetIcon.setOnTouchListener(tabTouchListener);
    }
    
    /**
     * Loads or requests the type through selectType, then restyles the tabs at once; when the load
     * is asynchronous, messageHandler calls updateTabs again once the data arrives.
     */
    private void selectTab(int pos){
        selectType(pos);
        updateTabs();
    }
    
    /**
     * Only the exact codes 11, 12 and 13 restyle labels and icons; any other non-null code leaves
     * them and just hides the category strip. On type 11 it also repaints the category selection.
     */
    final void updateTabs(){
        if (currentType == null){
            tabTakeawayText.setTextAppearance(activity, R.style.coupon_main_tv2);
            tabNoweatText.setTextAppearance(activity, R.style.coupon_main_tv2);
            tabBuffetText.setTextAppearance(activity, R.style.coupon_main_tv2);
        } else if (currentType == 12){
            tabTakeawayText.setTextAppearance(activity, R.style.coupon_main_tv2_select);
            tabNoweatText.setTextAppearance(activity, R.style.coupon_main_tv2);
            tabBuffetText.setTextAppearance(activity, R.style.coupon_main_tv2);
            takeawayIcon.setVisibility(View.VISIBLE);
            noweatIcon.setVisibility(View.GONE);
            buffetIcon.setVisibility(View.GONE);
        } else if (currentType == 11){
            tabTakeawayText.setTextAppearance(activity, R.style.coupon_main_tv2);
            tabNoweatText.setTextAppearance(activity, R.style.coupon_main_tv2_select);
            tabBuffetText.setTextAppearance(activity, R.style.coupon_main_tv2);
            takeawayIcon.setVisibility(View.GONE);
            noweatIcon.setVisibility(View.VISIBLE);
            buffetIcon.setVisibility(View.GONE);
        } else if (currentType == 13){
            tabTakeawayText.setTextAppearance(activity, R.style.coupon_main_tv2);
            tabNoweatText.setTextAppearance(activity, R.style.coupon_main_tv2);
            tabBuffetText.setTextAppearance(activity, R.style.coupon_main_tv2_select);
            takeawayIcon.setVisibility(View.GONE);
            noweatIcon.setVisibility(View.GONE);
            buffetIcon.setVisibility(View.VISIBLE);
        }
        
        if (currentType != null){
            if (currentType == 11){
                categoryLayout.setVisibility(View.VISIBLE);
                updateCategorySelection();
            } else {
                categoryLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * A null or empty coupon list shows the empty view instead of the list.
     */
    final void updateListVisibility(){
        if (coupons != null && coupons.size() > 0){
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the recycled row and its holder, or inflates a new row sized to getImageWidth by
     * getImageHeight and stores a holder in its tag, then binds the coupon at pos. Click listeners
     * are made anew on every bind, so a recycled row acts on its current position. Any exception
     * is printed and the view returned as far as it was built.
     */
    private View getCouponView(int pos, View convertView, Context context){
        View view = null;
        CouponViewHolder holder = null;
        
        try {
            if (convertView != null){
                view = convertView;
                holder = (CouponViewHolder)view.getTag();
            }else{
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.coupon_item_pulldown, null);
                
                LinearLayout couponCard = (LinearLayout) view.findViewById(R.id.coupon_rl_3);
                CouponManager.getInstance().setLayoutSize(couponCard, getImageWidth().intValue(), getImageHeight().intValue());
                
                ImageView couponImage = (ImageView) view.findViewById(R.id.coupon_detail_iv_1);
                ImageView favouriteIcon = (ImageView) view.findViewById(R.id.coupon_detail_iv_2);
                TextView titleText = (TextView) view.findViewById(R.id.coupon_tv_11);
                TextView priceText = (TextView) view.findViewById(R.id.coupon_tv_13);
                TextView validityText = (TextView) view.findViewById(R.id.coupon_tv_14);
                TextView tipText = (TextView) view.findViewById(R.id.coupon_tv_15);
                Button tipButton = (Button) view.findViewById(R.id.coupon_bt_1);
                
                holder = new CouponViewHolder(this);
                holder.couponImage = couponImage;
                holder.favouriteIcon = favouriteIcon;
                holder.titleText = titleText;
                holder.priceText = priceText;
                holder.validityText = validityText;
                holder.tipText = tipText;
                holder.tipButton = tipButton;
                view.setTag(holder);
            }
            
            holder.position = pos;
            holder.coupon = coupons.get(pos);
            // Cleared first so a recycled row does not keep the previous coupon's picture while
            // this one's is not yet at hand.
            holder.couponImage.setImageBitmap(null);
            holder.couponImage.setOnClickListener(new CouponImageClickListener(this, pos));
            holder.favouriteIcon.setOnClickListener(new FavouriteClickListener(this, pos, holder.favouriteIcon));
            // Passes the row position and imageCache; a non-null return is a picture ready now,
            // otherwise the row stays blank until a later bind, such as the redraw
            // ImageLoadHandler starts.
            Bitmap bitmap = CouponManager.getInstance().loadImage(
                    activity, 
                    downloadService, 
                    alive, 
                    null, 
                    null, 
                    coupons.get(pos).getUrl(), 
                    pos, 
                    imageCache, 
                    imageLoadHandler
                );
            if (bitmap != null){
                holder.couponImage.setImageBitmap(bitmap);
            }
            Coupon target = holder.coupon;
            // Title
            if(target != null && target.getTitle() != null){
                holder.titleText.setText(target.getTitle());
            }
            // Image
            if(target != null && target.getUrl() != null){
                // A second lookup for the same URL, with position 0 and no cache map; when it
                // returns a picture, that one is shown.
                Bitmap cached = CouponManager.getInstance().loadImage(
                        activity, 
                        downloadService, 
                        alive, 
                        null, 
                        null, 
                        target.getUrl(), 
                        0, 
                        null, 
                        imageLoadHandler
                    );
                if (cached != null){
                	holder.couponImage.setImageBitmap(cached);
                }
            }
            
            // Validity
            if (target != null && target.getEndTime() != null){
                holder.validityText.setText(DisplayScaler.formatDate(target.getEndTime()));
            }

            // Price
            holder.priceText.setText(String.valueOf(target.getPrice()));
            
            // Tip
            if (target != null && target.getTppids() != null){
            	// A tip is only chosen when the tppids string has length one; hasType then picks:
            	// 11 clears the tip and hides the button, 12 shows the takeaway tip and 13 the
            	// buffet tip, each with a button that asks for login first.
            	if (target.getTppids().length() == 1 && CouponManager.getInstance().hasType(target.getTppids(), 11)){
            	    holder.tipText.setText("");
                    holder.tipButton.setVisibility(View.INVISIBLE);
            	} else if (target.getTppids().length() == 1 && CouponManager.getInstance().hasType(target.getTppids(), 12)){
            		holder.tipText.setText(R.string.coupon_tv_15_1);
                    holder.tipButton.setVisibility(View.VISIBLE);
                    holder.tipButton.setOnClickListener(new TakeawayTipClickListener(this));
            	} else if (target.getTppids().length() == 1 && CouponManager.getInstance().hasType(target.getTppids(), 13)){
            		holder.tipText.setText(R.string.coupon_tv_15_3);
                    holder.tipButton.setVisibility(View.VISIBLE);
                    holder.tipButton.setOnClickListener(new BuffetTipClickListener(this));
            	}
            }
            
            // Favourite
            boolean isFavourite = CouponManager.getInstance().isFavourite(activity, target.getCouponId());
            // The favourite state is read from CouponManager on every bind, so it survives row
            // recycling and follows the changes FavouriteClickListener makes.
            if (isFavourite){
                holder.favouriteIcon.setImageResource(R.drawable.favourite_red);
            } else {
                holder.favouriteIcon.setImageResource(R.drawable.favourite_gray);
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Uses currentActivity, inherited from BaseActivity, as the Context.
     */
    public void openLogin(){
        Intent intent = new Intent(currentActivity, LoginVerify1Activity.class);
        startActivity(intent);
    }
    
    /**
     * selectType(11) starts the first, asynchronous load of tab 11 and sets currentType; the
     * category load runs alongside, and updateTabs shows tab 11's styling and category strip
     * before either returns.
     */
    public void loadInitial(){
        selectType(11);
        loadCategories();
        updateTabs();
    }
    
    /**
     * Sets the type, drops any category filter, shows the busy dialog and hides the list;
     * CouponsLoadCallback then fills the data and messageHandler shows the list again.
     * runOnUiThread runs the dialog step at once when already on the main thread.
     */
    public void loadCouponsByType(Integer type){
        currentType = type;
        selectedCategoryId = null;
        
        activity.runOnUiThread(new ShowLoadingRunnable(this));
        
        pullDownView.getListView().setVisibility(View.GONE);
        CouponManager.getInstance().loadCoupons(
                activity, null, currentType, new CouponsLoadCallback(this));
    }
    
    /**
     * The first pick of 11, 12 or 13 goes through loadCouponsByType and clears its flag. Any later
     * pick, or another code, requests page 1 directly and waits for the answer on the calling
     * thread, then posts the same what 0 or 100000 message. For example, tapping the takeaway tab
     * twice loads 12 through the callback the first time and through requestCoupons the second.
     */
    public void selectType(Integer type){
        if (type != null && type == 11 && firstNoweatLoad){
            loadCouponsByType(type);
            firstNoweatLoad = false;
            return;
        } else if (type != null && type == 12 && firstTakeawayLoad){
            loadCouponsByType(type);
            firstTakeawayLoad = false;
            return;
        } else if (type != null && type == 13 && firstBuffetLoad){
            loadCouponsByType(type);
            firstBuffetLoad = false;
            return;
        }
        currentType = type;
        selectedCategoryId = null;
        
        // This path waits for no callback, so any open busy dialog is closed before the request.
        activity.runOnUiThread(new HideLoadingRunnable(this));
        pullDownView.getListView().setVisibility(View.GONE);
        String response[] = CouponManager.getInstance()
                .requestCoupons(activity, null, 1, currentType);
        
        // response[0] holds the result code as text, 0 for success, and response[1] the coupon
        // data; a non-numeric code throws NumberFormatException.
        if (Integer.valueOf(response[0]) == 0){
            couponGroups = CouponManager.getInstance().parseCouponGroups(activity, response[1]);
            coupons = CouponManager.getInstance().filterCoupons(couponGroups, null, currentType.intValue());
            Message msg = new Message();
            msg.what = 0;
            messageHandler.sendMessage(msg);
        } else {
            Message msg = new Message();
            // This message carries no obj, so ErrorMessageHandler shows the coupon_load_failed
            // string.
            msg.what = 100000;
            messageHandler.sendMessage(msg);
        }
    }
    
    /**
     * CategoryLoadingRunnable does nothing, so the strip fills silently when
     * CategoriesLoadCallback returns, and a failed load leaves it empty.
     */
    public void loadCategories(){
        activity.runOnUiThread(new CategoryLoadingRunnable(this));
        CouponManager.getInstance().loadCategories(
                activity, null, null, new CategoriesLoadCallback(this));
    }
    
    /**
     * Adds one item view per category to categoryContainer, sets its name and click listener and
     * asks for its picture; a picture already at hand is stored in colour and gray and shown gray,
     * and later ones come through categoryImageHandler.
     */
    public void fillCategories(){
        if(categoryContainer != null && categories != null && categories.size() > 0){
            try{
                for (int i = 0; i < categories.size(); i++){
                    // Inflating against a spare RelativeLayout without attaching gives the view
                    // RelativeLayout.LayoutParams, which the cast below needs.
                    View couponCategoryView = getLayoutInflater().inflate(
                            R.layout.coupon_item_cat, 
                            new RelativeLayout(activity), 
                            false);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                            couponCategoryView.getLayoutParams();
                    // 280 dp are shared out with integer division: 3 categories get 93 dp each, 4
                    // get 70.
                    lp.width = 
                            DisplayScaler.dipToPx(280 / categories.size(), activity);
                    couponCategoryView.setLayoutParams(lp);
                    ImageView icon = (ImageView) couponCategoryView.findViewById(R.id.coupon_item_iv_1);
                    TextView nameLabel = (TextView) couponCategoryView.findViewById(R.id.coupon_item_tv_1);
                    CategoryViewHolder holder = new CategoryViewHolder(this);
                    holder.icon = icon;
                    holder.nameLabel = nameLabel;
                    holder.position = i;
                    holder.category = categories.get(i);
                    couponCategoryView.setTag(holder);
                    categoryContainer.addView(couponCategoryView);
                    
                    holder.icon.setOnClickListener(new CategoryClickListener(this, holder));
                    holder.nameLabel.setText(categories.get(i).getName());
                    // Image
                    Bitmap bitmap = CouponManager.getInstance().loadImage(
                            activity, 
                            downloadService, 
                            alive, 
                            null, 
                            null, 
                            categories.get(i).getImageUrl(), 
                            i, 
                            null, 
                            categoryImageHandler
                        );
                    if (bitmap != null){
                        categoryBitmaps.put(i, bitmap);
                        bitmap = BitmapUtil.toGray(bitmap);
                        grayCategoryBitmaps.put(i, bitmap);
                        holder.icon.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Resets every name to coupon_main_tv5 and every icon to its gray picture, then marks the
     * category whose id equals selectedCategoryId with the select style and the colour picture.
     * Item views are read at child i + 1 of categoryContainer.
     */
    final void updateCategorySelection(){
        if(categoryContainer != null && categories != null && categories.size() > 0){
            try{
                for (int i = 0; i < categories.size(); i++){
                    View couponCategoryView = categoryContainer.getChildAt(i + 1);
                    TextView nameLabel = (TextView) couponCategoryView.findViewById(R.id.coupon_item_tv_1);
                    nameLabel.setTextAppearance(activity, R.style.coupon_main_tv5);
                    ImageView icon = (ImageView) couponCategoryView.findViewById(R.id.coupon_item_iv_1);
                    if (grayCategoryBitmaps.get(i) != null){
                        icon.setImageBitmap(grayCategoryBitmaps.get(i));
                    }
                    
                    // selectedCategoryId is unboxed and widened to compare with the long id; a
                    // null filter marks none.
                    if (selectedCategoryId != null && selectedCategoryId == categories.get(i).getId().longValue()){
                        nameLabel.setTextAppearance(activity, R.style.coupon_main_tv5_select);
                        if (categoryBitmaps.get(i) != null){
                            icon.setImageBitmap(categoryBitmaps.get(i));
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Filters the given groups locally, with no request, and posts what 0 so messageHandler
     * redraws the list and tabs.
     */
    public void showCoupons(List<CouponGroup> couponGroups, Integer categoryID, int type){
        coupons = CouponManager.getInstance().filterCoupons(couponGroups, categoryID, type);
        activity.runOnUiThread(new CouponsShownRunnable(this));
        
        pullDownView.getListView().setVisibility(View.GONE);
        Message msg = new Message();
        msg.what = 0;
        messageHandler.sendMessage(msg);
    }
    
    /**
     * 252 dp in pixels, computed on first use; with the 141 dp of getImageHeight it sizes every
     * coupon card.
     */
    public Integer getImageWidth() {
        if (imageWidth == null || imageWidth == 0) {
            imageWidth = DisplayScaler.dipToPx(252.0F, activity);
        }
        return imageWidth;
    }

    public Integer getImageHeight() {
        if (imageHeight == null || imageHeight == 0) {
            imageHeight = DisplayScaler.dipToPx(141.0F, activity);
        }
        return imageHeight;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadImage calls made after this receive false for alive.
        alive = false;
    }

    /** The busy dialog while coupons load. */
    LoadingDialog loadingDialog;

    /** Dims a tab's icon while it is pressed; the tab it sits on takes the tap. */
    static class TabTouchListener implements View.OnTouchListener {
        private final CouponMainActivity activity;

        TabTouchListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        /**
         * Returns true for every event so the icon keeps the whole gesture; the click reaches the
         * parent only on ACTION_UP, while ACTION_CANCEL restores full alpha without clicking.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                return true;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1f);
                ((View) v.getParent()).performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                return true;
            }
            return true;
        }
    }

    static class TakeawayTabClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        TakeawayTabClickListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.selectTab(12);
        }
    }

    static class NoweatTabClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        NoweatTabClickListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.selectTab(11);
        }
    }

    static class BuffetTabClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        BuffetTabClickListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.selectTab(13);
        }
    }

    static class BackClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        BackClickListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }

    /** A pull loads the coupons of the tab again; they come in one page. */
    static class CouponPullDownListener implements PullDownView.OnPullDownListener {
        private final CouponMainActivity activity;

        CouponPullDownListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        /**
         * Always takes the asynchronous path, whatever the first-load flags say, and clears any
         * category filter.
         */
        public void onRefresh() {
            activity.loadCouponsByType(activity.currentType);
        }

        /**
         * Nothing more to fetch.
         */
        public void onMore() {
        }
    }

    /**
     * Reads activity.coupons on every call, so replacing the list and calling notifyDataSetChanged
     * is all a redraw needs; item ids are positions.
     */
    static class CouponListAdapter extends BaseAdapter {
        private final CouponMainActivity activity;
        private final Context context;

        CouponListAdapter(CouponMainActivity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        public int getCount() {
            return activity.coupons == null ? 0 : activity.coupons.size();
        }

        public Object getItem(int position) {
            return activity.coupons.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return activity.getCouponView(position, convertView, context);
        }
    }

    /**
     * Kept as the row view's tag; position and coupon are overwritten on each bind.
     */
    static class CouponViewHolder {
        ImageView couponImage;
        ImageView favouriteIcon;
        TextView titleText;
        TextView priceText;
        TextView validityText;
        TextView tipText;
        Button tipButton;
        int position;
        Coupon coupon;

        CouponViewHolder(CouponMainActivity activity) {
        }
    }

    /** The coupon's detail screen, given the coupon. */
    static class CouponImageClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;
        private final int position;

        CouponImageClickListener(CouponMainActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        /**
         * The coupon is read at click time and passed as JSON text in the coupon extra; position
         * refers to whatever list coupons holds then.
         */
        public void onClick(View v) {
            Intent intent = new Intent(activity, CouponDetailActivity.class);
            intent.putExtra("coupon", activity.coupons.get(position).toJson().toString());
            activity.startActivity(intent);
        }
    }

    /** Makes the coupon a favourite, or no longer one; it is kept. */
    static class FavouriteClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;
        private final int position;
        private final ImageView favouriteIcon;

        FavouriteClickListener(CouponMainActivity activity, int position, ImageView favouriteIcon) {
            this.activity = activity;
            this.position = position;
            this.favouriteIcon = favouriteIcon;
        }

        /**
         * Reads the stored state, flips it, stores it and swaps the icon at once, without
         * redrawing the list.
         */
        public void onClick(View v) {
            String couponId = activity.coupons.get(position).getCouponId();
            boolean favourite = !CouponManager.getInstance().isFavourite(activity, couponId);
            CouponManager.getInstance().setFavourite(activity, couponId, favourite);
            favouriteIcon.setImageResource(favourite ? R.drawable.favourite_red : R.drawable.favourite_gray);
        }
    }

    /** A takeaway coupon (12) is used in the first service, by a logged-in user. */
    static class TakeawayTipClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        TakeawayTipClickListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        /**
         * With no user from AuthApi the login screen opens instead of the service.
         */
        public void onClick(View v) {
            if (AuthApi.getInstance().getUser(activity) == null) {
                activity.openLogin();
            } else {
                DataService.getInstance().openService(activity, DataService.getInstance().getFirstServiceUrl(), false);
            }
        }
    }

    /** A buffet coupon (13) is used in the second service, by a logged-in user. */
    static class BuffetTipClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        BuffetTipClickListener(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            if (AuthApi.getInstance().getUser(activity) == null) {
                activity.openLogin();
            } else {
                DataService.getInstance().openService(activity, DataService.getInstance().getSecondServiceUrl(), false);
            }
        }
    }

    /** A downloaded coupon picture: the rows are drawn again from the cache. */
    static class ImageLoadHandler extends Handler {
        private final CouponMainActivity activity;

        ImageLoadHandler(CouponMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message redraws every visible row, which rebinds them and repeats their
            // loadImage lookups.
            activity.listAdapter.notifyDataSetChanged();
        }
    }

    /** what 0: the coupons are there; 100000: they could not be had. */
    static class CouponMessageHandler extends Handler {
        private final CouponMainActivity activity;

        CouponMessageHandler(CouponMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread; every message first closes the busy dialog and re-arms
            // auto-load.
            new HideLoadingRunnable(activity).run();
            activity.pullDownView.setAutoLoad(true, 1);
            if (msg.what == 0) {
                activity.listAdapter.notifyDataSetChanged();
                activity.pullDownView.getListView().setVisibility(View.VISIBLE);
                activity.updateListVisibility();
                activity.updateTabs();
            } else {
                // Forwards code and obj; obj is the server's error text from CouponsLoadCallback,
                // or null from selectType.
                activity.errorHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            }
        }
    }

    static class ErrorMessageHandler extends Handler {
        private final CouponMainActivity activity;

        ErrorMessageHandler(CouponMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // obj must be a String when set; with none, the coupon_load_failed text is shown.
            activity.uiService.alert(msg.obj != null ? (String) msg.obj : activity.getString(R.string.coupon_load_failed));
        }
    }

    /** A downloaded category picture, kept in colour and in gray. */
    static class CategoryImageHandler extends Handler {
        private final CouponMainActivity activity;

        CategoryImageHandler(CouponMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stores the colour picture and its gray copy under the category position in arg1,
            // then repaints the strip so the picture appears.
            Bitmap bitmap = (Bitmap) msg.obj;
            activity.categoryBitmaps.put(msg.arg1, bitmap);
            activity.grayCategoryBitmaps.put(msg.arg1, BitmapUtil.toGray(bitmap));
            activity.updateCategorySelection();
        }
    }

    static class CategoryViewHolder {
        ImageView icon;
        TextView nameLabel;
        int position;
        CouponCategory category;

        CategoryViewHolder(CouponMainActivity activity) {
        }
    }

    /** Shows only the coupons of the tapped category. */
    static class CategoryClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;
        private final CategoryViewHolder holder;

        CategoryClickListener(CouponMainActivity activity, CategoryViewHolder holder) {
            this.activity = activity;
            this.holder = holder;
        }

        public void onClick(View v) {
            // The id is narrowed to int; the list is filtered from couponGroups for the current
            // type, then the strip repaints to mark the tap.
            activity.selectedCategoryId = holder.category.getId().intValue();
            activity.showCoupons(activity.couponGroups, activity.selectedCategoryId, activity.currentType);
            activity.updateCategorySelection();
        }
    }

    /** The coupons of the tab, all categories. */
    static class CouponsLoadCallback implements ActionListener {
        private final CouponMainActivity activity;

        CouponsLoadCallback(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void action(String method, Object result) {
            TaskResult r = (TaskResult) result;
            // Error code 0 parses data into groups and filters them for currentType with no
            // category; otherwise the server's errorMessage goes on as what 100000. All view work
            // is left to messageHandler.
            if (r.getErrorCode() == 0) {
                activity.couponGroups = CouponManager.getInstance().parseCouponGroups(activity, r.getData().getString("data"));
                activity.coupons = CouponManager.getInstance().filterCoupons(activity.couponGroups, null,
                        activity.currentType.intValue());
                activity.messageHandler.sendEmptyMessage(0);
            } else {
                activity.messageHandler.obtainMessage(100000, r.getData().getString("errorMessage")).sendToTarget();
            }
        }

        /**
         * The other ActionListener forms do nothing here.
         */
        public void action(Object sender, Object result) {
        }

        public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
        }
    }

    /** The categories, laid out in the strip. */
    static class CategoriesLoadCallback implements ActionListener {
        private final CouponMainActivity activity;

        CategoriesLoadCallback(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void action(String method, Object result) {
            TaskResult r = (TaskResult) result;
            // A non-zero error code leaves the strip empty without an alert; if parsing fails
            // midway, the categories parsed so far are kept.
            if (r.getErrorCode() != 0) {
                return;
            }
            final List<CouponCategory> categories = new ArrayList<CouponCategory>();
            try {
                JSONArray list = new JSONArray(r.getData().getString("data"));
                for (int i = 0; i < list.length(); i++) {
                    categories.add(new CouponCategory(list.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fields and views change on the main thread; updateTabs afterwards repaints the
            // selection when tab 11 is shown.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.categories = categories;
                    activity.fillCategories();
                    activity.updateTabs();
                }
            });
        }

        public void action(Object sender, Object result) {
        }

        public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
        }
    }

    static class ShowLoadingRunnable implements Runnable {
        private final CouponMainActivity activity;

        ShowLoadingRunnable(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void run() {
            // Opens a dialog only when none is open, so repeated loads do not stack dialogs.
            if (activity.loadingDialog == null) {
                activity.loadingDialog = LoadingDialog.open(activity, true, null, activity.getString(R.string.coupon_loading));
            }
        }
    }

    static class HideLoadingRunnable implements Runnable {
        private final CouponMainActivity activity;

        HideLoadingRunnable(CouponMainActivity activity) {
            this.activity = activity;
        }

        public void run() {
            if (activity.loadingDialog != null) {
                activity.loadingDialog.close();
                // Clearing the field lets the next load open a new dialog.
                activity.loadingDialog = null;
            }
        }
    }

    /** The categories load quietly: the strip fills when they come. */
    static class CategoryLoadingRunnable implements Runnable {
        CategoryLoadingRunnable(CouponMainActivity activity) {
        }

        public void run() {
        }
    }

    /** A category's coupons are shown at once, from the loaded ones. */
    static class CouponsShownRunnable extends HideLoadingRunnable {
        CouponsShownRunnable(CouponMainActivity activity) {
            // Only closes the busy dialog, as HideLoadingRunnable does.
            super(activity);
        }
    }
}
