/*
 * Builds a screen listing the entries of one subcontent group, then opens DetailActivity for the
 * row the user taps. onCreate reads the intent extras, loads the entries whose tag matches from a
 * raw text resource through readFile and parseSubcontentDataLine, and builds one clickable row
 * layout per entry. Each row's text view carries the entry's detail in its tag, and onClick reads
 * it back to build the next intent. Names in the form image~text put a drawable beside the text,
 * and onClick rebuilds that same two-part form for DetailActivity.
 */
package com.calrifen.spbtamilsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrifen.spbtamilsongs.model.ContentModel;
import com.calrifen.spbtamilsongs.model.SubcontentModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubcontentActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the entries read from the raw resource; onCreate fills it only while it is still null.
	 */
	ContentModel masterContent = null;
	/**
	 * Marks each generated row layout so that onClick can tell rows apart from other views that
	 * call it.
	 */
	public static final String SUBCONTENT_ROW_LAYOUT_TAG = "subcontent_row_layout";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subcontent);
		AppUtil.setDetailViewInterstitialAd(this, getString(R.string.detail_view_interstitial_ad_unit));
		AppUtil.requestNewInterstitialForDetailView();
		Intent intent = getIntent();
		// The content tag names the raw resource file and the subcontent tag selects which of its
		// lines to keep.
		String contentTag = intent.getStringExtra(AppUtil.CONTENT_TAG);
		String subcontentTag = intent.getStringExtra(AppUtil.SUBCONTENT_TAG);
		String subcontentName = intent.getStringExtra(AppUtil.SUBCONTENT_NAME);
		
		if(masterContent==null){
			masterContent = readFile(contentTag, subcontentTag);
		}
		
		// When the header splits into exactly two values, the first is a drawable name and the
		// second is the text shown; otherwise the whole name is shown unchanged.
		String[] headerValues =AppUtil.splitUsingTilde(subcontentName);
		String headerText = subcontentName;
		if(headerValues.length == 2){
			headerText = headerValues[1];
			ImageView headerImageView = (ImageView) findViewById(R.id.subcontent_header_image);
			headerImageView.setImageResource(AppUtil.getResourceByName(headerValues[0], AppUtil.DRAWABLE_RESOURCE_TYPE, this));
		}
		TextView headerTextView = (TextView) findViewById(R.id.subcontent_header_text);
		headerTextView.setText(headerText);
		
		loadAds();
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.subcontent_layout);
		// Each entry becomes a LinearLayout row holding an optional thumbnail and a TextView,
		// added to the page layout in file order.
		for(SubcontentModel subcontent : masterContent.getSubContents()){
			TextView contentTextView = new TextView(this);
			LinearLayout innerLayout = new LinearLayout(this);
			innerLayout.setTag(SUBCONTENT_ROW_LAYOUT_TAG);
			// A name such as "pic~Song" shows "Song" with the "pic" thumbnail; a name without a
			// second value is shown whole, with no thumbnail.
			String []values = AppUtil.splitUsingTilde(subcontent.getName());
			String text = subcontent.getName();
			if(values.length == 2){
				text = values[1];
				AppUtil.setThumbnailViewProperties(this, innerLayout, values[0]);
			}
			// Left non-clickable so that taps reach the row layout's listener.
			contentTextView.setClickable(false);
			contentTextView.setText(Html.fromHtml(text));
			// The detail string travels in the tag; onClick reads it back as CONTENTDETAIL_TAG.
			contentTextView.setTag(subcontent.getDetail());
			innerLayout.setOnClickListener(this);
			AppUtil.setViewProperties(this, innerLayout, contentTextView, getResources().getDrawable(R.drawable.back_subcontent),getResources().getColor(R.color.white),14,false);
			AppUtil.setViewProperties(this, ll, innerLayout, getResources().getDrawable(R.drawable.back_subcontent),getResources().getColor(R.color.white),14);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subcontent, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		switch (id) {
			// The home button closes the screen with the same slide-back animation as the back
			// key.
			case android.R.id.home:
				finish();
				AppUtil.slideBack(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Only rows built in onCreate carry this tag; any other view goes straight to loadAds.
		if (v instanceof LinearLayout && v.getTag().equals(SUBCONTENT_ROW_LAYOUT_TAG)){
			LinearLayout ll = (LinearLayout)v;
			View imageView = null;
			View textView = null;
			// A row with one child has text only; with two children, the thumbnail comes first and
			// the text second.
			if(ll.getChildCount()==1){
				textView = ll.getChildAt(0);
			}else{
				imageView = ll.getChildAt(0);
				textView = ll.getChildAt(1);
			}
	        if (textView instanceof TextView){
	        	TextView tv = (TextView) textView;
	    		// Turns the tapped row's text yellow to mark it as visited.
	    		tv.setTextColor(getResources().getColor(R.color.yellow));
	    		String tag = tv.getTag().toString();
	    		String name = "";
	    		if(imageView!=null){
	    			// Rebuilds the image~text form from the thumbnail's tag, so DetailActivity can
	    			// split the header the same way as here.
	    			name = imageView.getTag().toString()+"~";
	    		}
	    		name += tv.getText().toString();
				Intent intent = new Intent(this, DetailActivity.class);
				intent.putExtra(AppUtil.SUBCONTENT_NAME, name);
				intent.putExtra(AppUtil.CONTENTDETAIL_TAG, tag);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_from, R.anim.slide_right_to);
	        }
		}
		loadAds();
	}

	/**
	 * Loads the bottom banner and removes the top one; it runs at creation and after every click.
	 */
	private void loadAds() {
		AppUtil.loadAd(this, R.id.adView_subcontent);
		AppUtil.removeAd(this,R.id.adViewTop_subcontent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		AppUtil.slideBack(this);
	}
	
	private ContentModel readFile(String contentTag, String subcontentTag){
		// The content tag must match the name of a raw resource, because getIdentifier resolves it
		// at runtime.
		int rawFileId = getResources().getIdentifier(contentTag,"raw", getPackageName());
		ContentModel content = new ContentModel();
		List<SubcontentModel> subcontentModels = new ArrayList<SubcontentModel>();
		InputStream inputStream = getResources().openRawResource(rawFileId);
		BufferedReader in =  new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		try {
			while((line = in.readLine()) != null){
				SubcontentModel subcontentModel = parseSubcontentDataLine(line);
				// Every line is parsed, but only lines whose first field equals the requested
				// subcontent tag are kept.
				if(subcontentModel.getTag().equals(subcontentTag)){
					subcontentModels.add(subcontentModel);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the reader in finally releases the raw resource stream even when reading
			// fails partway.
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		content.setSubContents(subcontentModels);
		return content;
	}

	private SubcontentModel parseSubcontentDataLine(String line){
		// Fields are separated by "|": field 0 is the tag, field 1 is skipped and field 2 is the
		// name, so each line needs at least three fields.
		String[] parts = line.split("\\|");
		SubcontentModel subcontentModel = new SubcontentModel();
		subcontentModel.setTag(parts[0]);
		subcontentModel.setName(parts[2]);
		// Fields from index 3 onward are joined back with "|", so "t|x|n|a|b" gives the detail
		// "a|b"; a line with exactly three fields leaves the detail unset.
		if(parts.length > 3){
			StringBuilder sb = new StringBuilder();
			for(int i = 3; i < parts.length; i++){
				sb.append(parts[i]).append("|");
			}
			if(sb.length() > 0){
				sb.deleteCharAt(sb.length() - 1);
			}
			subcontentModel.setDetail(sb.toString());
		}
		
		return subcontentModel;
	}
}
