/*
 * Shows the entries of one content group chosen in MainActivity. It reads the raw resource named
 * by the incoming content tag, where each line is tag|name, keeps the first entry for each tag,
 * and adds one tappable row per entry. A name written as image~text gets a thumbnail from the
 * drawable of that name beside the text. Tapping a row rebuilds that image~text name and starts
 * SubcontentActivity with the group tag, the row tag and the name.
 */
package com.calrifen.spbtamilsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrifen.spbtamilsongs.model.ContentModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentActivity extends Activity implements View.OnClickListener{
	/**
	 * Per-instance cache from content tag to parsed lines. It starts empty with each new activity
	 * object, so onCreate reads the file every time an instance is created.
	 */
	Map<String, List<ContentModel>> masterContentListMap = new HashMap<String, List<ContentModel>>();
	String contentTag = null;
	private static final Object CONTENT_ROW_LAYOUT_TAG = "content_row_layout";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		Intent intent = getIntent();
		List<ContentModel> uniqueContentList;
		contentTag = intent.getStringExtra(AppUtil.CONTENT_TAG);
		String contentName = intent.getStringExtra(AppUtil.CONTENT_NAME);		
		if(!this.masterContentListMap.containsKey(contentTag)){
			List<ContentModel> masterContentList = readFile(contentTag);
			this.masterContentListMap.put(contentTag, masterContentList);
		}	
		uniqueContentList = loadUniqueContent(contentTag);
		TextView headerText = (TextView)findViewById(R.id.content_header_text);
		headerText.setText(contentName);
		loadAds();
		LinearLayout ll = (LinearLayout)findViewById(R.id.content_layout);
		
		// The thumbnail is added before the text, so a row with an image holds the image at index
		// 0 and the text at index 1, which onClick relies on.
		for(ContentModel contentModel: uniqueContentList){
			TextView textView = new TextView(ContentActivity.this);
			String [] values = AppUtil.splitUsingTilde(contentModel.getName());
			LinearLayout innerLayout = new LinearLayout(ContentActivity.this);
			innerLayout.setTag(CONTENT_ROW_LAYOUT_TAG);
			String text;
			// The name splits only when it has exactly one tilde: "pic~Song" shows "Song" beside
			// drawable pic, while "Song" or "a~b~c" shows the whole name with no image.
			if(values.length == 2){
				text = values[1];
				AppUtil. setThumbnailViewProperties(this, innerLayout, values[0]);
			}else{
				text = contentModel.getName();
			}
			textView.setText(text);
			textView.setTag(contentModel.getTag());			
			innerLayout.setOnClickListener(this);
			// The first call puts the text into the row without margins or background; the second
			// gives the row its margins and background and adds it to the page.
			AppUtil.setViewProperties(this, innerLayout, textView,						
										getResources().getDrawable(R.drawable.back_content),
										getResources().getColor(R.color.yellow),
										22, 
										false);	
			AppUtil.setViewProperties(this, ll, innerLayout,						
					getResources().getDrawable(R.drawable.back_content),
					getResources().getColor(R.color.yellow),
					22);	
		}			
	}

	/**
	 * Loads the banner with id adView_content and hides the top one.
	 */
	private void loadAds(){
		AppUtil.loadAd(ContentActivity.this, R.id.adView_content);				
		AppUtil.removeAd(ContentActivity.this, R.id.adViewTop_content);			
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {       
        case android.R.id.home:  
        	finish();
        	AppUtil.slideBack(this);
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.content, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only row containers carry this tag and this listener, so the text and the optional image
		// are found by child position.
		if(v instanceof LinearLayout && v.getTag().equals(CONTENT_ROW_LAYOUT_TAG)){
			LinearLayout ll = (LinearLayout)v;
			View child;
			View imageView = null;
			if(ll.getChildCount() == 1){
				child = ll.getChildAt(0);
			}else{
				imageView = ll.getChildAt(0);
				child = ll.getChildAt(1);
			}
			if(child instanceof TextView){
				TextView textView = (TextView)child;
				String tag = textView.getTag().toString();
				String contentName ="";
				// Adds the image name back so the extra has the same image~text form the row was
				// built from.
				if(imageView != null)
					contentName = imageView.getTag().toString() + "~";
				contentName = contentName + textView.getText().toString();			
				Intent intent = new Intent(ContentActivity.this, SubcontentActivity.class);
				intent.putExtra(AppUtil.CONTENT_TAG, contentTag);
				intent.putExtra(AppUtil.SUBCONTENT_TAG, tag);
				intent.putExtra(AppUtil.SUBCONTENT_NAME, contentName);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_from, R.anim.slide_right_to);
			}						
		}
		// Runs on every click, reloading the banner each time.
		loadAds();		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppUtil.slideBack(this);			
	}		
	
	/**
	 * If no raw resource has this name, getIdentifier returns 0 and openRawResource throws
	 * Resources.NotFoundException. An IOException partway through keeps the lines read before it.
	 * Text is decoded with the platform default charset.
	 */
	private List<ContentModel> readFile(String contentTag) {
		int rawFileId = getResources().getIdentifier(contentTag, "raw", getPackageName());
		List<ContentModel> contentModels = new ArrayList<ContentModel>();
		InputStream inputStream = getResources().openRawResource(rawFileId);
		ContentModel contentModel;
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String nextLine;

		try {
			while ((nextLine = reader.readLine()) != null) {
				contentModel = parseContentDataLine(nextLine);
				contentModels.add(contentModel);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return contentModels;
	}

	private ContentModel parseContentDataLine(String line) {
		// The pipe is escaped because split takes a regex. "s1|pic~Song" gives tag s1 and name
		// pic~Song; extra fields are ignored, and a line without a pipe throws
		// ArrayIndexOutOfBoundsException.
		String d[] = line.split("\\|");
		ContentModel contentModel = new ContentModel();
		contentModel.setTag(d[0]);
		contentModel.setName(d[1]);
		return contentModel;
	}
	
	/**
	 * Keeps file order and the first line for each tag, dropping later lines with a repeated tag;
	 * tags a, b, a yield the first a and then b.
	 */
	private List<ContentModel> loadUniqueContent(String contentTag){
		List<ContentModel>  uniqueContentModelList = new ArrayList<ContentModel>();
		List<String> addedTag = new ArrayList<String>();
		List<ContentModel> masterContentList = this.masterContentListMap.get(contentTag);
		for(ContentModel contentModel: masterContentList){
			String tag = contentModel.getTag();
			if(!addedTag.contains(tag)){
				addedTag.add(tag);
				uniqueContentModelList.add(contentModel);	
			}				
		}
		return uniqueContentModelList;
	}	
}
