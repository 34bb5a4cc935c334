/*
 * Shows a searchable, letter-indexed list of choices passed in by the caller and returns the index
 * of the picked entry. onCreate parses the "items" JSON into SortModel entries. initViews then
 * gives each entry a sort letter from its group, builds the side bar's letter index from the
 * distinct letters, sorts the list and binds it to the adapter. Typing in the filter box
 * re-filters the full list by name or key spelling and pushes the result to the adapter. Picking
 * an item or pressing Back ends the activity with RESULT_OK and a "choice" extra holding the index
 * as a string, while the back image returns RESULT_CANCELED.
 */
package com.hp.smartmobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.smartmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchListAct extends Activity{

	private ClearEditText mClearEditText;
	/**
	 * Labels from the "text" extra; the picked item's name is looked up in this array to find the
	 * index returned to the caller.
	 */
	String[] data = null;
	String choice  ;
	/**
	 * Index returned in the "choice" extra; it stays -1 until an item is picked, so Back without a
	 * pick returns "-1".
	 */
	int choiceIndex = -1;
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	/**
	 * After filledData this is the same list object as sortModelList, and filtering always starts
	 * again from this full list.
	 */
	private List<SortModel> SourceDateList;
	/**
	 * Static, so it is shared by all instances and replaced with a new list on each onCreate.
	 */
	public static List<SortModel> sortModelList;
	private GroupNameComparator pinyinComparator;
	private final static String TAG = "SearchListAct";
	@SuppressLint("UseValueOf")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.sm_searchlist); 
		data=  (String[])getIntent().getExtras().getSerializable("text");
        sortModelList = new ArrayList<SortModel>();
        String titleString = getIntent().getExtras().getString("title");
        String items = getIntent().getExtras().getString("items");
        try {
            JSONArray result = new JSONArray(items);
            for(int i=0; i<result.length(); i++){
                SortModel sortModel = new SortModel();
                sortModel.setName(result.getJSONObject(i).getString("text"));
                // The id is the item's position in the JSON array, so the third object gets "2".
                sortModel.setId(new Integer(i).toString());
                
                // optString with a null fallback gives null when the field is absent, and the
                // empty checks below turn "" into null too, so later code only deals with null or
                // non-empty values.
                String group = result.getJSONObject(i).optString("groupBy", null);
                String key = result.getJSONObject(i).optString("key", null);
                if(TextUtils.isEmpty(key)){
                    sortModel.setKey(null);
                }else{
                    sortModel.setKey(key);
                }
                
                if(TextUtils.isEmpty(group)){
                    sortModel.setGroup(null);
                }else{
                    sortModel.setGroup(group);
                }
                
                sortModelList.add(sortModel);
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing; entries parsed before it are kept and shown.
            getLogger().warn(e.toString(), e);
        }
		
		TextView title = (TextView) findViewById(R.id.searchlist_title);
		title.setText(titleString);
		findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The back image cancels, unlike the hardware Back key, which returns RESULT_OK in
				// onKeyDown.
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
			
		});

		initViews(data,sortModelList);
	}
    private static Logger getLogger(){
        return Logger.getLogger(TAG);
    }
	@SuppressLint("DefaultLocale")
	private void initViews(String[] data, List<SortModel> sortModels) {
		// Sort letters must be set before the letter index is built from them below.
		SourceDateList = filledData(data, sortModelList);   
		List<SortModel> list = new ArrayList<SortModel>();
		pinyinComparator = new GroupNameComparator();
		List<String> groupFriStrings= new ArrayList<String>();		
		for(int i=0;i<SourceDateList.size();i++){
			groupFriStrings.add(SourceDateList.get(i).getSortLetters());
		}
				
		// Duplicates are dropped so each letter appears once on the side bar; for example [B, A,
		// B, #] becomes [B, A, #], and after Arrays.sort it is [#, A, B], since '#' sorts before
		// capital letters.
		groupFriStrings = removeDuplicateWithOrder(groupFriStrings);
		String letters[] = new String[groupFriStrings.size()];
		int i = 0;
		for(String member: groupFriStrings) {
			letters[i] = member;  
			i++;
		}
		

		// 设置右侧触摸监听
		Arrays.sort(letters);
		// Static field, so this letter set is shared with every SideBar until another screen sets
		// it.
		SideBar.letters =letters ;
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// The listener uses adapter and sortListView, which are assigned further down this method;
		// touches can only arrive after initViews has returned.
		sideBar
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = adapter.getPositionForSection(s.charAt(0));
						// A -1 position is skipped, so the list only jumps when the adapter
						// reports a row for the touched letter.
						if (position != -1) {
							sortListView.setSelection(position);
						}
					}
				});
      
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
        
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The name comes from the adapter's current, possibly filtered, list, and the
				// index is then found in the original labels, so it does not depend on the filter.
				choice = ((SortModel)adapter.getItem(position)).getName();
				choiceIndex = getIndexId( SearchListAct.this.data,choice);
			Intent data = new Intent();  	
			data.putExtra("choice", String.valueOf(choiceIndex)); 
			setResult(Activity.RESULT_OK, data);  
            finish();			
            
			}
		});

		// Sorted in place, so SourceDateList and sortModelList share this order.
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(this, SourceDateList);
		sortListView.setAdapter(adapter);

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
	 

	/**
	 * Keeps the first occurrence of each string in its original order, rewrites the given list in
	 * place and returns that same list.
	 */
	public static  List<String> removeDuplicateWithOrder(List<String> list) {
        Set<String> set = new HashSet<String>();
        List<String> newList = new ArrayList<String>();
        for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
              String element = iter.next();
              if (set.add(element))
                 newList.add(element);
        }
        list.clear();
        list.addAll(newList);
       
        return list;
	}

	/**
	 * Scans every label and returns the last index whose label equals the current choice, or -1 if
	 * none does; duplicate labels resolve to the last one.
	 */
	public int getIndexId(String[] keys, String text) {

		int defaultvale = -1;

		for (int i = 0; i < keys.length; i++) {
			if (data[i].equals(choice)) {
				defaultvale = i;
			}
		}

		return defaultvale;
	}
 
	
	/**
	 * Sets each model's sort letter in place and returns the same list. An empty group gives '#';
	 * otherwise the group's first character is upper-cased and used if it is A to Z, so group
	 * "beijing" gives "B". A group starting with any other character gets no sort letter here.
	 */
	private List<SortModel> filledData(String [] dates, List<SortModel> sortModels){
		 List<SortModel> mSortList = sortModels;
		 String frist="";
		 for(int i=0; i<sortModels.size(); i++)
		 {
			String group =  mSortList.get(i).getGroup();
			if(!TextUtils.isEmpty(group)){
                // Locale.ENGLISH keeps the upper-casing independent of the device locale.
                frist = group.substring(0, 1).toUpperCase(Locale.ENGLISH);
			}
            String sortString = frist;
                if(TextUtils.isEmpty(group)){
                    mSortList.get(i).setSortLetters("#");
                }else{
                    if (sortString.matches("[A-Z]")) {
                        mSortList.get(i).setSortLetters(sortString.toUpperCase(Locale.ENGLISH));
                    }
                }			
		 }	
		
		return mSortList;
	
	}
	
	@SuppressLint("DefaultLocale")
	private void filterData(String filterStr){
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if(TextUtils.isEmpty(filterStr)){
			// An empty filter shows the full list again; because it is the same object, the sort
			// below reorders SourceDateList itself.
			filterDateList = SourceDateList;
		}else{
			filterDateList.clear();
			for(SortModel sortModel : SourceDateList){
				String name = sortModel.getName();
                String spell = " ";
                if(!TextUtils.isEmpty(sortModel.getKey())){
                    String[] keyStrings =  sortModel.getKey().split(" ");
                    spell = keyStrings[keyStrings.length - 1].toLowerCase(Locale.ENGLISH);
                }

                if(name.indexOf(filterStr.toString()) != -1 || spell.startsWith(filterStr.toString().toLowerCase(Locale.ENGLISH))){
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		

		boolean handled = false;   
		// A first Back press, not a key repeat, returns RESULT_OK with the current choiceIndex (-1
		// if nothing was picked) and consumes the key; other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)   //判断是哪个键
		&& event.getRepeatCount() == 0) {       
		
		Intent data = new Intent();  	
		data.putExtra("choice", String.valueOf(choiceIndex)); 
		setResult(Activity.RESULT_OK, data);  

		
		finish();		
		return true;   
		}
		else {   
		handled =super.onKeyDown(keyCode, event);   
		}
		return handled;   

	}
	
}
