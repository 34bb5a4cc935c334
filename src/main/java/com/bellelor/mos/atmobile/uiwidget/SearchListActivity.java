/*
 * Shows a searchable, letter-indexed list of cities parsed from a JSON string in the launching
 * intent, and returns the picked city, or for order type 2 a picked district, as a JSON string in
 * the result intent. originitem holds the full sorted city list, listitem is what the adapter
 * shows (filtered by typed text, with one city's districts spliced in after it), and subItemList
 * caches districts per originitem index, fetched from the server on first expansion. Adapter
 * refreshes are posted through a handler on the main looper and skipped while paused. onCreate
 * must run view setup, data setup, parsing, adapter binding, listeners and the initial selection
 * in that order.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.Utils;
import com.hp.smartmobile.net.HttpClientProxy;
import com.bellelor.kfcmos3.AppProps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 搜索列表视图
 */
public class SearchListActivity extends Activity {
    /**
     * Intent中获取数据的key键
     */
    public static final String INTENT_EXTRA_KEY = "option";

    /**
     * Values read from the intent's "orderType"; if the key is absent orderType stays 0 and list
     * clicks match neither branch, so nothing happens.
     */
    public static final int ORDER_TYPE_OUT_PACK = 1;
    public static final int ORDER_TYPE_OUT_TAKE = 2;

    /**
     * Message codes dispatched by MyHandler; the clear code makes clearing the search box go
     * through the handler rather than run inside the click.
     */
    private static final int MSG_NOTIFY_DATA_SET_CHANGED = 1;
    private static final int MSG_CLEAR_SEARCH_TXT = 2;

    private static final String TAG = "SearchListActivity";

    /**
     * JSON keys of the intent option, of the district service response and of the result;
     * KEY_CITY_ID is both an input key and an output key.
     */
    private static final String KEY_ITEMS = "items";
    private static final String KEY_TEXT = "text";
    private static final String KEY_KEYWORDS = "keywords";
    private static final String KEY_CITY_ID = "citycode";
    private static final String KEY_CITY_NAME = "cityName";
    private static final String KEY_DISTRICT_ID = "districtcode";
    private static final String KEY_DISTRICT_NAME = "districtName";
    private static final String KEY_DISTRICT_NAME2 = "name";
    private static final String KEY_HOT_CITIES = "hotCity";
    private static final String KEY_DATA = "data";
    private static final String KEY_ORDER_TYPE = "orderType";
    private static final String KEY_RESULT = "result";
    private static final String KEY_TITLE = "title";

    /**
     * Parallel arrays indexed like the "items" JSON array, before sorting; after sorting they no
     * longer line up with listitem.
     */
    private String[] city;
    private String[] id;
    private String[][] keywords;
    private int orderType;
    private String title;
    private TextView titleTxt;
    /**
     * Rows the adapter shows; cleared and refilled in place by generateData, so the adapter keeps
     * its reference to this same list.
     */
    private ArrayList<Content> listitem;
    private ListView list;
    private SideBar indexBar;
    private TextView mDialogText;
    private WindowManager mWindowManager;
    private EditText searchText;
    private ImageButton clearBtn;
    private ImageButton backBtn;
    private MyAdapter adapter;
    /**
     * Parsed intent option, kept after initListData has read it.
     */
    private JSONObject object;
    /**
     * City whose id matches the option's top-level citycode, or null; setTopItem scrolls to it or
     * expands it.
     */
    private Content cityContent;
    /**
     * Sorted snapshot of every city row (hot cities included), never filtered; index i here is the
     * key into subItemList.
     */
    private ArrayList<Content> originitem;
    private KeyboardBasedFrameLayout mKeyboardBasedFrameLayout;
    /**
     * Only built for ORDER_TYPE_OUT_TAKE; entry i holds the type-2 district rows of
     * originitem.get(i), empty until fetched.
     */
    private List<List<Content>> subItemList;
    /**
     * Position in listitem of the city whose districts are currently inserted after it, or -1 when
     * none is expanded.
     */
    private int curPointCityPosition;
    /**
     * Bound to the looper of the thread that ran onCreate, so messages sent from the fetch thread
     * are handled on that thread.
     */
    private Handler mHandler;
    /**
     * True between onResume and onPause; notifyAdapterDataChangedThreadSafely does nothing while
     * it is false.
     */
    private boolean stillActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the keyboard stays hidden when the screen first opens, even
        // though the search box can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initView calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView();
        initData();
        initListData();
        draw();
        setViewListener();
        setTopItem();
    }

    @Override
    protected void onResume() {
        stillActive = true;
        // Makes up for the refreshes skipped while paused.
        notifyAdapterDataChangedThreadSafely();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While paused, adapter refreshes posted through the handler are skipped; onResume makes up
        // for them.
        stillActive = false;
        try {
            // If no view has focus, getCurrentFocus returns null and the resulting exception is
            // caught and logged instead of stopping the pause.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            getLogger().warn(e.toString(), e);
        }
        super.onPause();
    }

    /**
     * The overlay added in initView stays attached to the window manager until removed, so exit
     * paths call this before finishing; an overlay already removed only produces a logged warning.
     */
    private void removeDialogText() {
        try {
            mWindowManager.removeView(mDialogText);
        } catch (Exception e) {
            getLogger().warn(e.toString(), e);
        }
    }

    /**
     * 查询界面布局并初始化相关视图
     */
    private void initView() {
        setContentView(R.layout.search_list);

        titleTxt = (TextView) findViewById(R.id.titlebar_title);
        indexBar = (SideBar) findViewById(R.id.sideBar);
        searchText = (EditText) findViewById(R.id.search_edit);
        mKeyboardBasedFrameLayout = (KeyboardBasedFrameLayout) findViewById(R.id.kbd_layout);
        clearBtn = (ImageButton) findViewById(R.id.search_clear);
        backBtn = (ImageButton) findViewById(R.id.btnBack);
        list = (ListView) findViewById(R.id.list);

        // Floating letter bubble shown by the side index bar; it lives directly in the window
        // manager, not in the activity layout.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Not focusable and not touchable, so the overlay never takes input away from the list or
        // the search box beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);

        // Lets the side bar show the touched letter in the overlay.
        indexBar.setTextView(mDialogText);
    }

    private void initData() {
        listitem = new ArrayList<Content>();
        curPointCityPosition = -1;

        // The weak reference lets a pending message not keep the activity alive.
        mHandler = new MyHandler(Looper.myLooper(), new WeakReference<SearchListActivity>(this));
    }

    /**
     * 初始化城市数据源
     */
    private void initListData() {
        Bundle bundle = getIntent().getExtras();
        // The option must be a JSON string; a parse failure lands in the catch below, which
        // cancels and finishes.
        String jsonStr = bundle.getString(INTENT_EXTRA_KEY);
        try {
            object = new JSONObject(jsonStr);
            // optional; when absent orderType keeps its default of 0.
            if (object.has(KEY_ORDER_TYPE)) {
                orderType = object.getInt(KEY_ORDER_TYPE);
            }

            title = object.optString(KEY_TITLE);

            // getJSONArray throws when the key is missing, so a missing or non-array "hotCity"
            // also cancels the screen.
            JSONArray hotCities = object.getJSONArray(KEY_HOT_CITIES);
            String hotCitiesStr = getString(R.string.hot_cities);
            if (hotCities != null) {
                int len = hotCities.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = hotCities.getJSONObject(i);
                    String text = jsonObject.getString(KEY_TEXT);
                    String id = jsonObject.getString(KEY_CITY_ID);
                    JSONArray keys = jsonObject.getJSONArray(KEY_KEYWORDS);
                    int length = keys.length();
                    String[] kw = new String[length];
                    for (int j = 0; j < length; j++) {
                        kw[j] = keys.getString(j);
                    }
                    // Hot cities are filed under the localized hot-cities label instead of a
                    // letter, so they group under that section.
                    Content content = new Content(hotCitiesStr, text, id, kw);
                    content.setType(1);
                    listitem.add(content);
                }
            }

            // Each item needs text, citycode and keywords; one missing field aborts the whole
            // list.
            JSONArray items = object.getJSONArray(KEY_ITEMS);
            int len = items.length();
            city = new String[len];
            id = new String[len];
            keywords = new String[len][];
            String letter;
            for (int i = 0; i < len; i++) {
                city[i] = items.getJSONObject(i).getString(KEY_TEXT);
                id[i] = items.getJSONObject(i).getString(KEY_CITY_ID);
                JSONArray keys = items.getJSONObject(i).getJSONArray(KEY_KEYWORDS);
                int length = keys.length();
                keywords[i] = new String[length];
                letter = null;
                for (int j = 0; j < length; j++) {
                    keywords[i][j] = keys.getString(j);
                    if (letter == null) {
                        // Only the first keyword sets the section letter, e.g. keywords
                        // ["beijing","bj"] give "B"; a city with no keywords gets a null letter.
                        letter = keywords[i][j].substring(0, 1).toUpperCase();
                    }
                }
                Content content = new Content(letter, city[i], id[i], keywords[i]);
                content.setType(1);
                listitem.add(content);
            }

            // 根据a-z进行排序源数据
            Collections.sort(listitem, new PinyinComparator(SearchListActivity.this));
            // Taken after sorting and before any filtering or district insertion, so originitem
            // stays the full sorted city list that generateData rebuilds from.
            originitem = (ArrayList<Content>) listitem.clone();

            // 根据orderType，决定是否预留二级城市（区）集合List大小
            if (ORDER_TYPE_OUT_TAKE == orderType) {
                subItemList = new ArrayList<List<Content>>();
                for (int i = 0; i < originitem.size(); i++) {
                    subItemList.add(new ArrayList<Content>());
                }
            }

            // 查找定位城市
            String cityId = object.getString(KEY_CITY_ID);
            if (!TextUtils.isEmpty(cityId)) {
                cityContent = findCityByCityId(cityId);
            }

        } catch (JSONException e) {
            // Leaves with RESULT_CANCELED and removes the overlay added in initView.
            Toast.makeText(this, R.string.get_city_list_fail, Toast.LENGTH_SHORT).show();
            removeDialogText();
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * 显示数据到界面上
     */
    private void draw() {
        titleTxt.setText(title);
        // The adapter is given listitem itself, so later in-place changes only need
        // notifyDataSetChanged.
        adapter = new MyAdapter(this, listitem);
        list.setAdapter(adapter);
        indexBar.setListView(list);
    }

    /**
     * 注册界面触发事件
     */
    private void setViewListener() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 1 returns the tapped row at once: citycode, cityName and keywords as a JSON
                // string under "result".
                if (ORDER_TYPE_OUT_PACK == orderType) {
                    // 当orderType == 1时，表示外带业务
                    Content tmp = listitem.get(position);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(KEY_CITY_ID, tmp.getId());
                        obj.put(KEY_CITY_NAME, tmp.getName());
                        JSONArray objary = new JSONArray();

                        String[] kw = tmp.getKeywords();
                        for (int j = 0; j < kw.length; j++) {
                            objary.put(kw[j]);
                        }
                        obj.put(KEY_KEYWORDS, objary);

                        Intent intent = new Intent();
                        intent.putExtra(KEY_RESULT, obj.toString());
                        setResult(Activity.RESULT_OK, intent);
                        removeDialogText();
                        finish();
                    } catch (JSONException e) {
                        removeDialogText();
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                    }
                } else if (ORDER_TYPE_OUT_TAKE == orderType) {
                    // 当orderType == 2时，表示外卖业务
                    if (curPointCityPosition == position) {
                        // 当此次点击的城市为当前展开的城市时，从源数据中移除二级城市（区）集合，并刷新
                        removeTempDistrictsFromList();
                        // Refreshes go through the handler, so they run after this click handler
                        // returns.
                        sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                        curPointCityPosition = -1;
                    } else if (curPointCityPosition == -1) {
                        // 当此次点击之前，未曾点击过任何城市
                        // 移除旧的二级城市（区）集合List(初始化为空不做处理)，并查询、显示此次点击城市所对应的二级城市（区）集合
                        removeTempDistrictsFromList();
                        sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);

                        Content content = listitem.get(position);
                        // listitem may be filtered, so the click position is mapped back to the
                        // originitem index that keys subItemList.
                        int index = originitem.indexOf(content);

                        // An empty list means districts were never fetched; otherwise the cached
                        // ones are inserted without a network call.
                        if (subItemList.get(index).size() == 0) {
                            addDistrictsByCityAndShow(content, index, position);
                        } else {
                            insertListItemToDestList(listitem, subItemList.get(index), position);
                            sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                            list.setSelection(position);
                        }

                        curPointCityPosition = position;
                    } else {
                        // 其他情况
                        Content content = listitem.get(position);
                        int index = originitem.indexOf(content);

                        // Type 1 rows are cities, type 2 rows are districts inserted under the
                        // expanded city.
                        if (1 == content.getType()) {
                            // 当此次点击的是城市项时，移除旧的二级城市（区）集合，并查询、显示此城市的二级城市（区）集合
                            removeTempDistrictsFromList();
                            sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                            // Removing the old districts shifts rows up, so the position is looked
                            // up again; e.g. city at 2 with districts at 3–5, tapping the city at
                            // 7 leaves it at 4 after removal.
                            int relatIndex = listitem.indexOf(content);

                            if (subItemList.get(index).size() == 0) {
                                addDistrictsByCityAndShow(content, index, relatIndex);
                            } else {
                                insertListItemToDestList(listitem, subItemList.get(index), relatIndex);
                                sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                                list.setSelection(relatIndex);
                            }

                            curPointCityPosition = relatIndex;
                        } else if (2 == content.getType()) {
                            // 当此次点击的是二级城市（区）项时，返回所选城市（区）的基本信息
                            Content distContent = listitem.get(position);
                            // Found by which cached district list holds this row, not by position.
                            Content cityContent = findCityByDistrict(distContent);

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put(KEY_DISTRICT_ID, distContent.getId());
                                obj.put(KEY_DISTRICT_NAME, distContent.getName());
                                // Without a matching city, only district fields and keywords are
                                // returned.
                                if (cityContent != null) {
                                    obj.put(KEY_CITY_ID, cityContent.getId());
                                    obj.put(KEY_CITY_NAME, cityContent.getName());
                                }

                                JSONArray objary = new JSONArray();
                                String[] kw = distContent.getKeywords();
                                for (int j = 0; j < kw.length; j++) {
                                    objary.put(kw[j]);
                                }
                                obj.put(KEY_KEYWORDS, objary);

                                Intent intent = new Intent();
                                intent.putExtra(KEY_RESULT, obj.toString());
                                setResult(Activity.RESULT_OK, intent);
                                removeDialogText();
                                finish();
                            } catch (JSONException e) {
                                removeDialogText();
                                setResult(Activity.RESULT_CANCELED, null);
                                finish();
                            }
                        }
                    }
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text restores the full list; any text filters it, and the clear button is
                // shown only while there is text.
                if (TextUtils.isEmpty(s)) {
                    generateData(null);
                    sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                    clearBtn.setVisibility(View.GONE);
                } else {
                    clearBtn.setVisibility(View.VISIBLE);
                    generateData(s.toString());
                    sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Hides the side index bar while the keyboard is up and shows it again when the keyboard
        // goes away.
        mKeyboardBasedFrameLayout.setOnKeyboardStateChangeListener(new KeyboardStateChangeListener());

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers onTextChanged, which restores the full list and
                // hides this button.
                sendHandlerMsg(MSG_CLEAR_SEARCH_TXT);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialogText();
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });
    }


    /**
     * 定位城市并显示在索引列表页面，只在第一次加载时执行
     */
    private void setTopItem() {
        // Runs once from onCreate, when listitem still equals originitem, so the list index also
        // serves as the subItemList index.
        if (cityContent != null) {
            int indexOfListCity = listitem.indexOf(cityContent);
            if (ORDER_TYPE_OUT_PACK == orderType) {
                if (indexOfListCity >= 0 && indexOfListCity < listitem.size()) {
                    list.setSelection(indexOfListCity);
                }
            } else if (ORDER_TYPE_OUT_TAKE == orderType) {
                if (indexOfListCity >= 0 && indexOfListCity < listitem.size()) {
                    // On the first load every district list is still empty, so this branch starts
                    // a fetch.
                    if (subItemList.get(indexOfListCity).size() == 0) {
                        addDistrictsByCityAndShow(cityContent, indexOfListCity, indexOfListCity);
                    } else {
                        insertListItemToDestList(listitem, subItemList.get(indexOfListCity), indexOfListCity);
                        sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                        list.setSelection(indexOfListCity);
                    }
                    curPointCityPosition = indexOfListCity;
                }
            }
        }
    }

    /**
     * Locks both the activity and listitem so a refresh does not overlap other code that
     * synchronizes on them; exceptions are logged rather than thrown.
     */
    public synchronized void notifyAdapterDataChangedThreadSafely() {
        synchronized (listitem) {
            try {
                // Skipped while paused; onResume calls this again so the list catches up.
                if (stillActive) {
                    list.requestLayout();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                getLogger().warn(e.toString(), e);
            }
        }
    }

    public void clearSearchTxt() {
        searchText.setText("");
    }

    @Override
    public void onBackPressed() {
        try {
            removeDialogText();
        } catch (Exception e) {
            getLogger().warn(e.toString(), e);
        }
        setResult(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
    }

    /**
     * Returns the originitem city whose district list contains distContent, or null for null input
     * or no match; relies on subItemList and originitem sharing indices.
     */
    private Content findCityByDistrict(Content distContent) {
        Content content = null;
        if (distContent != null) {
            for (int i = 0; i < subItemList.size(); i++) {
                List<Content> distList = subItemList.get(i);
                if (distList.contains(distContent) && i < originitem.size()) {
                    content = originitem.get(i);
                    break;
                }
            }
        }
        return content;
    }

    /**
     * Linear search over originitem by exact id; returns null for an empty id, a missing list or
     * no match.
     */
    private Content findCityByCityId(String cityId) {
        if (!TextUtils.isEmpty(cityId) && originitem != null) {
            for (Content content : originitem) {
                if (cityId.equals(content.getId())) {
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the city by id, then its cached districts by district id; returns null if either is
     * not found or the districts were never fetched.
     */
    private Content findDistrictByCityIdAndContentID(String cityId, String districtId) {
        Content content = null;
        if (originitem == null && subItemList == null) {
            return null;
        }

        Content cityContent = findCityByCityId(cityId);
        if (cityContent != null) {
            int indexOfCity = originitem.indexOf(cityContent);
            if (indexOfCity >= 0 && indexOfCity < originitem.size()) {
                List<Content> districtList = subItemList.get(indexOfCity);
                if (districtList != null && !TextUtils.isEmpty(districtId)) {
                    for (Content distcont : districtList) {
                        if (districtId.equals(distcont.getId())) {
                            content = distcont;
                            break;
                        }
                    }
                }
            }
        }
        return content;
    }

    // 根据输入框中的值来过滤数据，并更新ListView
    private void generateData(String inputStr) {
        // Runs before the position is reset, because it only removes districts while a city is
        // marked expanded.
        removeTempDistrictsFromList();
        curPointCityPosition = -1;

        listitem.clear();
        if (inputStr != null) {
            Content tmp;
            String inputTxt = inputStr.toLowerCase();
            int len = originitem.size();
            for (int i = 0; i < len; i++) {
                tmp = originitem.get(i);
                String city = tmp.getName();
                String[] kw = tmp.getKeywords();
                // Case-insensitive substring match on the name first, then on any keyword; e.g.
                // input "BJ" matches a city with keyword "bj". Each city is added at most once.
                if (city.toLowerCase().indexOf(inputTxt) == -1) {
                    for (int j = 0; j < kw.length; j++) {
                        if (kw[j].toLowerCase().indexOf(inputTxt) != -1) {
                            listitem.add(tmp);
                            break;
                        }
                    }
                } else {
                    listitem.add(tmp);
                }
            }
        } else {
            int len = originitem.size();
            for (int i = 0; i < len; i++) {
                listitem.add(originitem.get(i));
            }
        }
    }

    /**
     * Drops every type 2 row from listitem while a city is expanded; the cached district lists in
     * subItemList are kept.
     */
    private void removeTempDistrictsFromList() {
        if (curPointCityPosition != -1) {
            for (Iterator<Content> it = listitem.iterator(); it.hasNext(); ) {
                Content cs = it.next();
                if (2 == cs.getType()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 根据城市ID查询、显示扩展列表项（区一级）
     */
    private void addDistrictsByCityAndShow(Content cityContent, final int originIndex, final int relatIndex) {
        // A non-cancelable dialog blocks input until the finally block dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_text));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppProps props = AppProps.singleton();
                // The endpoint comes from the app's server settings: protocol, address, port and
                // virtual directory, then the service path.
                HttpPost request = new HttpPost(props.getServerProtocol() + "://" + props.getServerAddress() + ":"
                        + props.getServerPort() + props.getVirtualDir() + "/mas/mobile/invokeService");

                try {
                    // JSONObject.quote escapes the city id as a JSON string; the service name and
                    // city code form the inner request.
                    String contentStr = "{" + "\"serviceName\":\"getDistrictsbyCity\"," + "\"inputData\":{"
                            + "\"citycode\":" + JSONObject.quote(cityContent.getId()) + "},"
                            + "\"handleSessionLost\":false," + "\"timeOut\":10000" + "}";

                    // Outer envelope with device and format fields; the inner request goes under
                    // "data".
                    String reqData = "{"
                            + "\"deviceType\":\"Phone\","
                            + "\"language\":\"zh\","
                            + "\"platform\":\"Android\","
                            + "\"mobilet\":\"PHHS_MOS\","
                            + "\"dataType\":\"JSON\","
                            + "\"data\":" + contentStr + "}";

                    try {
                        request.setEntity(new StringEntity(reqData, HTTP.UTF_8));
                    } catch (UnsupportedEncodingException e) {
                        getLogger().warn(e.toString(), e);
                    }

                    HttpClientProxy httpClient = Utils.getHttpClient(SearchListActivity.this);
                    HttpParams params = request.getParams();
                    // Both the connect and socket timeouts are 10000 ms.
                    params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
                    params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

                    HttpResponse response = httpClient.execute(request);
                    int retCode = response.getStatusLine().getStatusCode();
                    if (retCode != HttpStatus.SC_OK) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }

                    HttpEntity resEntity = response.getEntity();
                    // Read into a string before the connection is released below.
                    String resData = EntityUtils.toString(resEntity, HTTP.UTF_8);

                    resEntity.consumeContent();
                    httpClient.close();

                    // The response must be a JSON object with a "status" field; a missing field or
                    // bad JSON is only logged.
                    JSONTokener parser = new JSONTokener(resData);
                    JSONObject dataObj = new JSONObject(parser);
                    String status = dataObj.getString("status");
                    // Districts are parsed into the cache on this worker thread; only the
                    // insertion into the shown list runs on the UI thread.
                    if (status.equals("ok")) {
                        getDistrictsFromJsonInPosition(resData, originIndex);
                        // listitem is changed on the UI thread, ahead of the adapter refresh that the
                        // finally block sends through the handler.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                insertListItemToDestList(listitem, subItemList.get(originIndex), relatIndex);
                            }
                        });
                    }
                } catch (JSONException e) {
                    getLogger().warn(e.toString(), e);
                } catch (ClientProtocolException e) {
                    getLogger().warn(e.toString(), e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SearchListActivity.this, R.string.can_not_connect_to_server, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    getLogger().warn(e.toString(), e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SearchListActivity.this, R.string.can_not_connect_to_server, Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs on success and on failure, so the dialog is dismissed and the list
                    // refreshed and scrolled even when nothing was added.
                    sendHandlerMsg(MSG_NOTIFY_DATA_SET_CHANGED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            list.setSelection(relatIndex);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 从JSON结果中获取二级城市（区）集合数据，存入indexToBeSet位置对应的集合
     */
    private void getDistrictsFromJsonInPosition(String jsonStr, int indexToBeSet) {
        // Ignores null input and indices outside subItemList, e.g. index 5 with 5 entries.
        if (jsonStr == null || indexToBeSet < 0 || indexToBeSet > subItemList.size() - 1) {
            return;
        }
        List<Content> subList = subItemList.get(indexToBeSet);
        Content cityContent = originitem.get(indexToBeSet);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObj.getJSONArray(KEY_DATA);
            JSONObject disObj;
            Content distContent;
            for (int i = 0; i < jsonArray.length(); i++) {
                disObj = jsonArray.getJSONObject(i);
                // Each district takes its city's letter and keywords, so filtering matches it by
                // the city's keywords; the name comes from "name" and the id from "districtcode".
                distContent = new Content(cityContent.getLetter(), disObj.getString(KEY_DISTRICT_NAME2),
                        disObj.getString(KEY_DISTRICT_ID), cityContent.getKeywords());
                distContent.setType(2);
                subList.add(distContent);
            }
        } catch (JSONException e) {
            getLogger().warn(e.toString(), e);
        }
    }

    /**
     * 将sourceList插入到targetList的targetPosition+1的位置
     */
    private void insertListItemToDestList(List<Content> targetList, List<Content> sourceList, int targetPosition) {
        // Inserts sourceList just after targetPosition; e.g. [A,B,C] with position 1 and [x,y]
        // gives [A,B,x,y,C]. Out-of-range positions or null lists change nothing.
        if (targetList != null && sourceList != null && targetPosition >= 0 && targetPosition <= targetList.size() - 1) {
            targetList.addAll(targetPosition + 1, sourceList);
        }
    }

    /**
     * Message.obtain reuses pooled messages; delivery happens on the handler's looper thread,
     * whichever thread sends.
     */
    private void sendHandlerMsg(int msgType) {
        Message m = Message.obtain();
        m.what = msgType;
        mHandler.sendMessage(m);
    }

    /**
     * All warnings here go to the log4j logger named by TAG.
     */
    private static Logger getLogger() {
        return Logger.getLogger(TAG);
    }

    /**
     * 键盘状态改变事件监听器
     */
    private class KeyboardStateChangeListener implements KeyboardBasedFrameLayout.OnKeyboardStateChangeListener {

        @Override
        public void onKeyBoardStateChange(KeyboardBasedFrameLayout keyboardBasedFrameLayout, int keyboardState) {
            // Only the index bar's visibility changes; other keyboard states are ignored.
            switch (keyboardState) {
                case KEYBOARD_STATE_HIDE :
                    indexBar.setVisibility(View.VISIBLE);
                    break;
                case KEYBOARD_STATE_SHOW :
                    indexBar.setVisibility(View.INVISIBLE);
                    break;
                default :
                    break;
            }
        }

    }

    /**
     * A static class with a weak reference, so queued messages hold no strong reference to the
     * activity.
     */
    private static class MyHandler extends Handler {

        private WeakReference<SearchListActivity> activityWeakRef;

        public MyHandler(Looper looper, WeakReference<SearchListActivity> activityWeakRef) {
            super(looper);
            this.activityWeakRef = activityWeakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NOTIFY_DATA_SET_CHANGED :
                    // Both cases call back into the activity on the handler's looper thread.
                    activityWeakRef.get().notifyAdapterDataChangedThreadSafely();
                    break;
                case MSG_CLEAR_SEARCH_TXT :
                    activityWeakRef.get().clearSearchTxt();
                    break;
                default :
                    break;
            }
        }

    }

}
