/*
 * Builds the start screen from R.raw.maincontent, where each line is id|tag|name|desc, adding one
 * centred, styled label per line. The URL-map download starts before the layout is set. Tapping a
 * label opens ContentActivity with its tag and text, and the menu offers rating and sharing
 * through AppUtil.
 */
package com.calrifen.spbtamilsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calrifen.spbtamilsongs.model.MainModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.loadUrlMapping(MainActivity.this);
		setContentView(R.layout.activity_main);			
		List<MainModel> mainModels = readFile();
		LinearLayout ll = (LinearLayout)findViewById(R.id.main_layout);		
		
		// Each label is 32 sp with margins and a background. Its tag carries the content key,
		// which ContentActivity uses as a raw resource name, so each tag must match a raw file.
		for(MainModel mainModel: mainModels){
			TextView tv = new TextView(MainActivity.this);						
			tv.setText(mainModel.getName());
			tv.setTag(mainModel.getTag());
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(this);
			AppUtil.setViewProperties(this, ll, tv,
										getResources().getDrawable(R.drawable.back_main),
										getResources().getColor(R.color.white),
										32, 
										true);	
		}		
		// Loaded directly during onCreate, which already runs on the main thread, so no
		// runOnUiThread hop is needed.
		AdView adView = (AdView) this.findViewById(R.id.adView_main);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {		
		// Only the generated labels have this listener, so any TextView clicked here is a label
		// with a tag set.
		if(v instanceof TextView){
			TextView tv = (TextView)v;
			String buttonTag = tv.getTag().toString();
			String buttonText = tv.getText().toString();
			Intent intent = new Intent(MainActivity.this, ContentActivity.class);
			intent.putExtra(AppUtil.CONTENT_TAG, buttonTag);
			intent.putExtra(AppUtil.CONTENT_NAME, buttonText);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_from, R.anim.slide_right_to);
		}		
	}
	
	/**
	 * Lines read before an IOException are kept, and the reader is closed in either case.
	 */
	private List<MainModel> readFile() {
		List<MainModel> mainModels = new ArrayList<MainModel>();
		InputStream inputStream = getResources().openRawResource(R.raw.maincontent);
		MainModel mainModel;
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String nextLine;

		try {
			while ((nextLine = reader.readLine()) != null) {
				mainModel = parseMainContentDataLine(nextLine);
				mainModels.add(mainModel);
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
		return mainModels;
	}

	/**
	 * Needs four pipe-separated fields: "3|abc|Name|Text" gives id 3, tag abc, name Name and desc
	 * Text. A non-numeric id throws NumberFormatException, and fewer fields throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private MainModel parseMainContentDataLine(String line) {
		String d[] = line.split("\\|");
		MainModel mainModel = new MainModel();
		mainModel.setId(Integer.parseInt(d[0]));
		mainModel.setTag(d[1]);
		mainModel.setName(d[2]);
		mainModel.setDesc(d[3]);
		return mainModel;
	}		
	
	/**
	 * Handled items break out of the switch to return true; unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {       
        case android.R.id.home:  
        	finish();
        	AppUtil.slideBack(this);
        	break;
        case R.id.rate_it: {
        	AppUtil.rateApp(this);			
        	break;
        }       
        case R.id.share: {
        	AppUtil.shareApp(this);        	
        	break;
        }
        default:
        	return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
