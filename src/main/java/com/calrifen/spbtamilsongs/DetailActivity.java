/*
 * Builds a detail page from a '|'-separated string passed in the launching intent: each entry
 * becomes a text row, and when the entries end in mp3 URLs they are streamed with a MediaPlayer.
 * onCreate parses the string into DetailContentItem objects, then loadMedia lays out the player
 * controls, sets up audio focus and the headphone-unplug receiver, and starts asynchronous
 * preparation. onPrepared calls playMusic, which may show an interstitial ad instead of starting
 * playback; the ad's close listener then calls startMusic. When a track completes, autoPlay moves
 * on to the next one. currentAudioItem, mediaPlayer and mediaPrepared are shared by all these
 * paths, and the ad counters are static, so every instance of the activity shares them.
 */
package com.calrifen.spbtamilsongs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.calrifen.spbtamilsongs.model.DetailContentItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DetailActivity extends Activity {
	/**
	 * Lets generateUrl reload the URL mappings at most once per activity instance, when a
	 * placeholder key resolves to UNKNOWN_DOMAIN.
	 */
	private boolean retryDownloadUrlMapping=true;
	/**
	 * Both values are in milliseconds. finalTime is the track duration that playMusic sets, and it
	 * is the upper bound for jump and forward.
	 */
	private double startTime = 0;
	private double finalTime = 0;
	private Handler myHandler = new Handler();
	/**
	 * Step size in milliseconds used by forward.
	 */
	private int forwardTime = 5000;
	private int backwardTime = 5000;

	/**
	 * The item the player currently holds. The prev, next, click and autoPlay paths index
	 * detailContentItemList by its itemNo, which matches the list position when every entry is
	 * audio.
	 */
	DetailContentItem currentAudioItem = null;
	List<DetailContentItem> detailContentItemList = null;

	private ImageButton buttonPause;
	private ImageButton buttonPlay;
	private ImageButton buttonNext;
	private ImageButton buttonPrev;
	private SeekBar seekbar;
	private TextView playingTimeLabel;
	private TextView totalTimeLabel;
	private TextView mediaMessageText;
	/**
	 * This class only reads this value. While it is 0, each playMusic call resets the seek bar
	 * maximum to the current track's duration.
	 */
	public static int oneTimeOnly = 0;
	private BecomingNoisyReceiver myNoisyAudioStreamReceiver;
	private IntentFilter intentFilter;
	private MediaSessionCompat.Callback callback;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;
	private AudioManager am;

	/**
	 * Static, so the counts carry over between detail pages. The page-view count rises once per
	 * audio page opened, and the click count rises once per track switch.
	 */
	private static int interstitialAdLoadingByPageViewCount = 0;
	private static int interstitialAdLoadingByClickCount = 0;
	/**
	 * Both defaults are replaced from string resources in onCreate. They must parse as positive
	 * integers, because playMusic takes the counters modulo them.
	 */
	private int interstitialAdLoadingByPageViewFrequency =2;
	private int interstitialAdLoadingByClickFrequency =2;
	/**
	 * Static and set in onCreate. When it is non-empty, getAudioName replaces each match with a
	 * space.
	 */
	private static String stripWordsFromNameRegex=null;
	/**
	 * When true, display names get a 1-based prefix such as "3. ".
	 */
	private boolean needNumbering=false;

	public static final String HTTP="http";
	public static final String MP3="mp3";
	public static final String UTF8="UTF-8";
	public static final String ESCAPED_PIPE="\\|";
	public static final String NAME_EQUALTO="name=";
	public static final String DEFAULT_SONG_NAME="-song-";
	public static final String DOTS="..";
	public static final String SPACE=" ";
	public static final String STR_FORMAT_TIME="%d:%02d";
	public static final String FORWARD_SLASH="/";
	public static final String ONE_DOT=". ";
	public static final String DOT_MP3=".mp3";
	public static final String DOUBLE_OPEN_CURLY="{{";
	public static final String DOUBLE_CLOSE_CURLY="}}";


	/**
	 * Polls the player every 100 ms and moves the time label and seek bar. For example, 125000 ms
	 * gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05". The runnable reposts itself only
	 * while a player exists, so once releaseMediaPlayer sets the player to null the loop ends on
	 * its next run.
	 */
	private Runnable updateSongTime = new Runnable() {
		public void run() {
			MediaPlayer mp=getMediaPlayer();
			if(mp != null){
				startTime = mp.getCurrentPosition();
				playingTimeLabel.setText(String.format(STR_FORMAT_TIME, 
						TimeUnit.MILLISECONDS.toMinutes((long) startTime), 
						TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
						);
				seekbar.setProgress((int)startTime);
				myHandler.postDelayed(this, 100);
			}
		}
	};
	/**
	 * Set true in onPrepared and cleared in releaseMediaPlayer. startMusic does nothing until it
	 * is true.
	 */
	private volatile boolean mediaPrepared=false;
	/**
	 * Set by the pause button and cleared by startMusic and releaseMedia. It keeps an audio-focus
	 * regain from resuming a track the user paused.
	 */
	private boolean explicitPause;
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any names are parsed, because getAudioName uses the static regex.
		stripWordsFromNameRegex = getString(R.string.stripWordsFromNameRegex);
		interstitialAdLoadingByClickFrequency = Integer.valueOf(getString(R.string.interstitialAdShowByClickFrequency));
		interstitialAdLoadingByPageViewFrequency = Integer.valueOf(getString(R.string.interstitialAdShowByPageViewFrequency));
		needNumbering = Boolean.valueOf(getString(R.string.needNumbering));
		setContentView(R.layout.activity_detail);
		//load detail view interstitial ad
		PublisherInterstitialAd interstitialAd = AppUtil.getDetailViewInterstitialAd(this,getString(R.string.detail_view_interstitial_ad_unit));
		// Once the interstitial that playMusic showed is closed, the listener asks for a new ad
		// and starts the track that was waiting.
		if(interstitialAd!=null){
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AppUtil.requestNewInterstitialForDetailView();
					startMusic();
				}
			});
		}
		//load ads
		loadAds();
		//Load data to UI view
		Intent intent = getIntent();
		String headerText = intent.getStringExtra(AppUtil.SUBCONTENT_NAME);
		String headerImageName=null;
		String[] headerValues = AppUtil.splitUsingTilde(headerText);
		// When the split gives exactly two parts, the first names the header drawable and the
		// second becomes the header text; otherwise the whole extra is the text.
		if(headerValues.length==2){
			headerText=headerValues[1];
			headerImageName=headerValues[0];
			ImageView iv = (ImageView) findViewById(R.id.detail_header_image);
			iv.setImageResource(AppUtil.getResourceByName(headerImageName, AppUtil.DRAWABLE_RESOURCE_TYPE,this));
		}
		TextView headerTextView = (TextView) findViewById(R.id.detail_header_text);
		headerTextView.setText(headerText);
		LinearLayout ll = (LinearLayout) findViewById(R.id.detail_layout);

		String tagContent = intent.getStringExtra(AppUtil.CONTENTDETAIL_TAG);
		String[] tagArray = tagContent.split(ESCAPED_PIPE);
		int tagArrayLength = tagArray.length;
		int lastTagIndex = tagArrayLength - 1;

		boolean containsMediaUrl=containsMediaUrl(tagArray[lastTagIndex]);
		boolean isAllMediaUrl=false;
		if(containsMediaUrl){
			// Every entry must end in mp3 for the page to count as all-audio; the first entry that
			// does not end the check.
			isAllMediaUrl=isAllMediaUrl(tagArray);
		}
		if (containsMediaUrl) {
			// Each audio page counts one view toward the page-view interstitial.
			interstitialAdLoadingByPageViewCount++;
			if (isAllMediaUrl) { // All Items are Audio Playable
				detailContentItemList = loadDetailContentItemList(tagArray,true);
			} else { // Only last Item is Audio Playable
				// Mixed page: the leading entries become text items numbered from 0, and the last
				// entry is parsed on its own as an audio item with itemNo 0, marked both first and
				// last.
				detailContentItemList = loadDetailContentItemList(Arrays.copyOf(tagArray, tagArray.length - 1),false);
				detailContentItemList.addAll(loadDetailContentItemList(new String[] { tagArray[lastTagIndex] }, true));
			}
			// For a mixed page this is the trailing audio item, because the text items carry no
			// URL.
			currentAudioItem = getFirstAudioItem(detailContentItemList);
		} else {
			detailContentItemList = loadDetailContentItemList(tagArray,false);
		}

		for (final DetailContentItem contentItem : detailContentItemList) {
			// On a mixed page the audio entry gets no text row; the player buttons are its only
			// control.
			if(containsMediaUrl && !isAllMediaUrl && contentItem.getUrl()!=null){
				// Its an Audio Item and treat them specially
			}else{
				TextView contentTextView = new TextView(DetailActivity.this);
				StringBuilder content = new StringBuilder();
				// Playable rows show the formatted name plus a play glyph, and text rows show the
				// raw entry. Both pass through Html.fromHtml, so entries may carry HTML markup.
				if (contentItem.getUrl() != null) {
					content.append(formatContent(contentItem)).append(AppUtil.PLAY_BUTTON_UNICODE);
				} else {
					content.append(contentItem.getName());
				}
				contentTextView.setText(Html.fromHtml(content.toString()));
				AppUtil.setViewProperties(this, ll,contentTextView,getResources().getDrawable(R.drawable.back_detail), getResources().getColor(R.color.white), 18, true);
				if (contentItem.getUrl() != null) {
					contentTextView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clicking the track that is already loaded does nothing.
									// Clicking another track counts a click toward the click
									// interstitial, releases the player and loads the chosen item.
									if (currentAudioItem.getItemNo() != contentItem.getItemNo()) {
										interstitialAdLoadingByClickCount++;
										releaseMedia();
										currentAudioItem = detailContentItemList.get(contentItem.getItemNo());
										loadMedia(currentAudioItem,false,true);
									}
								}
							});
						// The row is kept on the item so resetViewBackground and
						// loadMediaPlayerUIElements can restyle it later.
						contentItem.setView(contentTextView);
				}
			}
		}

		View scrollView = findViewById(R.id.scroll_view);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();

		// A single-entry audio page hides the scroll list and keeps the top image, while longer
		// pages hide the image. The list is anchored above the media message or above the bottom
		// ad.
		if (containsMediaUrl) {
			//check for more audio tracks
			if(tagArrayLength > 1){
				hideTopImage();
			}else{
				scrollView.setVisibility(View.INVISIBLE);
			}
			// initUIElements is true only here, so the button listeners are attached once and
			// reused by later track loads.
			loadMedia(currentAudioItem,true,true);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.textMediaMessage);
		} else {
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.adView_detail);
			hideMediaView();
			hideTopImage();
		}
		scrollView.setLayoutParams(layoutParams);
	}


	/**
	 * The bottom ad is loaded and the top ad slot is removed.
	 */
	private void loadAds(){
		AppUtil.loadAd(this,R.id.adView_detail);
		AppUtil.removeAd(this,R.id.adViewTop_detail);
	}



	private String formatContent(DetailContentItem contentItem){
		// For example, itemNo 2 with numbering on gives "3. name".
		return needNumbering? (contentItem.getItemNo() + 1)+ONE_DOT+contentItem.getName(): contentItem.getName();
	}
	
	/**
	 * Returns null when no item has a URL.
	 */
	private DetailContentItem getFirstAudioItem(List<DetailContentItem> detailContentItemList) {
		DetailContentItem audioItem =null;
		for (DetailContentItem detailContentItem : detailContentItemList) {
			if(detailContentItem.getUrl()!=null){
				audioItem =detailContentItem;
				break;
			}
		}
		return audioItem;
	}

	@SuppressWarnings("deprecation")
	private void setBackground(View v, int drawable){
		if(v!=null){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				v.setBackgroundDrawable(getResources().getDrawable(drawable));
			}else{
				v.setBackground(getResources().getDrawable(drawable));
			}
		}
	}

	/**
	 * Restores every row that has a view to the unselected background and play glyph, before the
	 * current row is highlighted.
	 */
	private void resetViewBackground(){
		for(DetailContentItem contentItem :detailContentItemList){
			TextView v = contentItem.getView();
			if(v!=null){
				setBackground(v,R.drawable.back_detail);
				v.setText(Html.fromHtml(formatContent(contentItem)+AppUtil.PLAY_BUTTON_UNICODE));
			}
		}
	}

	/**
	 * itemNo is the index within the given array, and the first and last flags come from the array
	 * bounds. These flags control the prev and next buttons and where autoPlay stops. For an audio
	 * entry, the name and the URL are both parsed from the same string.
	 */
	private List<DetailContentItem> loadDetailContentItemList(
			String[] tagArray, boolean isAudioUrl) {
		List<DetailContentItem> itemList = new ArrayList<DetailContentItem>();
		int size = tagArray.length;
		for (int i = 0; i < size; i++) {
			DetailContentItem item = new DetailContentItem();
			item.setItemNo(i);
			if(isAudioUrl){
				item.setName(getAudioName(tagArray[i]));
				item.setUrl(getUrl(tagArray[i]));
			}else{
				item.setName(tagArray[i]);
			}
			if (i == 0) {
				item.setFirst(true);
			}
			if (i == size - 1) {
				item.setLast(true);
			}
			itemList.add(item);
		}
		return itemList;
	}

	private String[] formatContent(String[] tagArray){
		String[] formattedArr=new String[tagArray.length];
		for(int i=0;i<tagArray.length;i++){
			formattedArr[i]=getAudioName(tagArray[i]);
		}
		return formattedArr;
	}

	private String getAudioName(String audioUrl) {
		int from = audioUrl.toLowerCase().lastIndexOf(NAME_EQUALTO);
		String name;
		if (from > -1) {
			int to = audioUrl.toLowerCase().lastIndexOf(HTTP);
			name = audioUrl.substring(from+NAME_EQUALTO.length(), to);
		} else {
			// take the file name between the last slash and the .mp3 extension
			from = (audioUrl.lastIndexOf(FORWARD_SLASH) + 1);
			int to = audioUrl.toLowerCase().lastIndexOf(DOT_MP3);
			name = audioUrl.substring(from, to);
		}

		try {
			// Decoding turns '+' into a space and expands %XX escapes. Every Java platform must
			// support UTF-8, so the catch is not expected to run.
			name = URLDecoder.decode(name, UTF8);
		} catch (UnsupportedEncodingException e) {

		}
		if(stripWordsFromNameRegex!=null && stripWordsFromNameRegex.length()>0){
			name=name.replaceAll(stripWordsFromNameRegex, SPACE).trim();
		}
		// Only the first character is capitalised; the rest keep their case.
		name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return name;
	}

	private String getUrl(String audioUrl) {
		int to = audioUrl.toLowerCase().lastIndexOf(HTTP);
		return audioUrl.substring(to);
	}

	private boolean isAllMediaUrl(String[] tagArray) {
		boolean allMediaUrl=true;
		for (String tag : tagArray) {
			allMediaUrl=containsMediaUrl(tag);
			if(!allMediaUrl){
				break;
			}
		}
		return allMediaUrl;
	}
	
	private void loadAudioFocusChangeListener(){
		
		audioFocusChangeListenerInit();
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the AudioManager
        am=
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	// To handle priority issues and bluetooth play/pause
	private void audioFocusChangeListenerInit(){
		// Full or transient loss pauses playback. Duckable loss drops the volume to 0.2. A regain
		// restores full volume and resumes only when the user had not paused.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Lost focus for an unbounded amount of time: pause playback
                	pauseMusic();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                	pauseMusic();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                	getMediaPlayer().setVolume(0.2f, 0.2f);
                } else if(focusChange ==AudioManager.AUDIOFOCUS_GAIN){
                	// Resume playback
                	if(!explicitPause){
                		getMediaPlayer().setVolume(1.0f,1.0f);
                		playMusic();
                	}
                }
            }
        };
	}
	//to handle the playing mechanism based on AUDIO_BECOMING_NOISY action (headphone disconnection)
	private void loadAudioNoiseHandler(){
		// This class calls onPlay and onStop directly, from loadMediaPlayer and
		// releaseMediaPlayer. That keeps the noisy receiver's register and unregister calls paired
		// with each player's lifetime.
		callback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
            }

            @Override
            public void onStop() {
                unregisterReceiver(myNoisyAudioStreamReceiver);
            }
        };
	}
		private void hideTopImage() {
			findViewById(R.id.imageView).setVisibility(View.GONE);
		}

		private void hideMediaView() {
			setMediaPlayVisibility(View.GONE);
		}

	private boolean containsMediaUrl(String text) {
		// A case-insensitive suffix test on "mp3" without the dot, so "A.MP3" matches.
		return text.toLowerCase().endsWith(MP3);
	}

	private void startMusic(){
		// Starts only when the media is prepared and audio focus is granted; a track still
		// preparing is started by its onPrepared.
		if(isMediaPrepared()){
			// Request audio focus for playback
            int res = am.requestAudioFocus(afChangeListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
			// If focus is denied, the track stays paused and the message is not changed.
			if(res==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
		   		getMediaPlayer().start();
		   		explicitPause=false;
		   		setMediaMessage(AppUtil.AUDIO_PLAYING_PREFIX+formatContent(currentAudioItem));
			}
		}
	}
	/**
	 * Besides setting visibility, this looks up all player views, attaches the seek listener and
	 * colours the message maroon, so hideMediaView also fills in these fields.
	 */
	private void setMediaPlayVisibility(int flag){
		buttonPause = (ImageButton) findViewById(R.id.button_pause);
		buttonPlay = (ImageButton) findViewById(R.id.button_play);
		buttonNext = (ImageButton) findViewById(R.id.button_next);
		buttonPrev = (ImageButton) findViewById(R.id.button_prev);
		playingTimeLabel = (TextView) findViewById(R.id.textPlayingTime);
		totalTimeLabel = (TextView) findViewById(R.id.textTotalDuration);
		mediaMessageText=(TextView)findViewById(R.id.textMediaMessage);
		seekbar=(SeekBar)findViewById(R.id.seekBar);
		setSeekbarListener(seekbar);
		mediaMessageText.setTextColor(getResources().getColor(R.color.maroon));

		buttonPause.setVisibility(flag);
		buttonNext.setVisibility(flag);
		buttonPrev.setVisibility(flag);
		playingTimeLabel.setVisibility(flag);
		totalTimeLabel.setVisibility(flag);
		mediaMessageText.setVisibility(flag);
		seekbar.setVisibility(flag);
		buttonPlay.setVisibility(flag);
	}
	
	private void setSeekbarListener(SeekBar mSeekBar){
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing required
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing required
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Only user drags seek. The programmatic setProgress calls from updateSongTime
				// arrive with fromUser false, so they do not seek the player.
				if(fromUser){
					jump(progress);
				}
				
			}
		});
	}

	/**
	 * A fresh receiver, filter, focus listener and callback are built for each track before
	 * loadMediaPlayer, which needs callback for its onPlay call.
	 */
	private void loadMediaPlayerSettings(DetailContentItem audioItem,boolean startByDefault){
		myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();
		intentFilter= new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		loadAudioFocusChangeListener();
		loadAudioNoiseHandler();
		loadMediaPlayer(audioItem,startByDefault);
	}
	
	/**
	 * The UI is set up first so that the loading message and disabled buttons are in place before
	 * preparation can finish.
	 */
	private void loadMedia(DetailContentItem audioItem,boolean initUIElements,boolean startByDefault) {
		loadMediaPlayerUIElements(audioItem);
		if(initUIElements){
			initMediaUIElementListeners();
		}
		loadMediaPlayerSettings(audioItem,startByDefault);
	}

	@SuppressLint("NewApi")
	private void loadMediaPlayerUIElements(DetailContentItem audioItem) {
		setMediaPlayVisibility(View.VISIBLE);
		resetViewBackground();
		if (currentAudioItem.getView() != null) {
			setBackground(currentAudioItem.getView(),R.drawable.back_detail_selected);
			currentAudioItem.getView().setText(Html.fromHtml(formatContent(currentAudioItem)));
		}

		setMediaMessage(AppUtil.AUDIO_LOADING_PREFIX+formatContent(currentAudioItem));

		buttonPause = (ImageButton) findViewById(R.id.button_pause);
		buttonPlay = (ImageButton) findViewById(R.id.button_play);
		buttonNext = (ImageButton) findViewById(R.id.button_next);
		buttonPrev = (ImageButton) findViewById(R.id.button_prev);
		setPrevNextButtonVisibility(buttonPrev, buttonNext);
		playingTimeLabel = (TextView) findViewById(R.id.textPlayingTime);
		totalTimeLabel = (TextView) findViewById(R.id.textTotalDuration);
		// Both buttons stay disabled until onPrepared enables play or playMusic enables pause.
		buttonPlay.setEnabled(false);
		
		seekbar=(SeekBar)findViewById(R.id.seekBar);
		seekbar.setClickable(true);
		buttonPause.setEnabled(false);
		buttonPause.setVisibility(View.INVISIBLE);
	}
	

	
	private String trimMediaMessageText(String text){
		// A 60-character message becomes its first 53 characters plus "..", which is 55.
		if(text!=null && text.length()>53){
			text = text.substring(0, 53)+DOTS;
		}
		return text;
	}
	
	private void setMediaMessage(String s){
		mediaMessageText=(TextView)findViewById(R.id.textMediaMessage);
		mediaMessageText.setText(trimMediaMessageText(s));
	}

	/**
	 * Prev and next rely on setPrevNextButtonVisibility having disabled them at the ends of the
	 * list, so itemNo ± 1 stays inside the list.
	 */
	private void initMediaUIElementListeners() {
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playMusic();
			}
		});
		buttonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseMusic();
				// Set after pauseMusic so that a later focus regain does not restart the track.
				explicitPause=true;
			}
		});
		buttonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interstitialAdLoadingByClickCount++;
				releaseMedia();
				currentAudioItem = detailContentItemList.get(currentAudioItem.getItemNo() - 1);
				loadMedia(currentAudioItem,false,true);
			}
		});
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interstitialAdLoadingByClickCount++;
				releaseMedia();
				currentAudioItem = detailContentItemList.get(currentAudioItem.getItemNo() + 1);
				loadMedia(currentAudioItem,false,true);
			}
		});
	}

	/**
	 * The third check overrides the first two, so a lone track, which is both first and last,
	 * disables both buttons.
	 */
	private void setPrevNextButtonVisibility(ImageButton buttonPrev,ImageButton buttonNext) {
		if (currentAudioItem.isFirst()) {
			buttonPrev.setEnabled(false);
			buttonNext.setEnabled(true);
		}
		if (currentAudioItem.isLast()) {
			buttonPrev.setEnabled(true);
			buttonNext.setEnabled(false);
		}
		if (currentAudioItem.isFirst() && currentAudioItem.isLast()) {
			buttonNext.setEnabled(false);
			buttonPrev.setEnabled(false);
		}
		if (!currentAudioItem.isFirst() && !currentAudioItem.isLast()) {
			buttonNext.setEnabled(true);
			buttonPrev.setEnabled(true);
		}
	}

	/**
	 * Runs when a track completes. On the last item nothing more is loaded and the player stays in
	 * its completed state.
	 */
	private void autoPlay() {
		if (!currentAudioItem.isLast()) {
			releaseMedia();
			currentAudioItem = detailContentItemList.get(currentAudioItem.getItemNo() + 1);
			loadMedia(currentAudioItem,false,true);
		}
	}

	@SuppressLint("NewApi")
	private void pauseMusic() {
		// Needs a live player. It swaps the pause button for the play button.
		getMediaPlayer().pause();
		buttonPause.setEnabled(false);
		buttonPlay.setEnabled(true);
		buttonPause.setVisibility(View.INVISIBLE);
		buttonPlay.setVisibility(View.VISIBLE);
		
		setMediaMessage(AppUtil.AUDIO_PAUSE_PREFIX+formatContent(currentAudioItem));
	}

	@SuppressLint("NewApi")
	private void playMusic() {
		// Reads the duration and position for the labels, then either shows an interstitial
		// (playback then starts from the ad's close listener) or calls startMusic directly.
		finalTime = getMediaPlayer().getDuration();
		startTime = getMediaPlayer().getCurrentPosition();

		if (oneTimeOnly == 0) {
			seekbar.setMax((int) finalTime);
		}

		totalTimeLabel.setText(String.format(STR_FORMAT_TIME, 
				TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
				TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
				);

		playingTimeLabel.setText(String.format(STR_FORMAT_TIME, 
				TimeUnit.MILLISECONDS.toMinutes((long) startTime),
				TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
				);
		// The page-view count is checked before the click count. With frequency 2, a count of 2
		// shows a loaded ad and resets to 0; if no ad is loaded, the count drops to 1, so the next
		// increment tries again.
		if((interstitialAdLoadingByPageViewCount >0) && (interstitialAdLoadingByPageViewCount%interstitialAdLoadingByPageViewFrequency==0)){
			PublisherInterstitialAd interstitialAd = AppUtil.getDetailViewInterstitialAd(this,
					getString(R.string.detail_view_interstitial_ad_unit));
			if(interstitialAd!=null && interstitialAd.isLoaded()){
				interstitialAdLoadingByPageViewCount=0;
				interstitialAd.show();
			}else{
				if(interstitialAdLoadingByPageViewCount>0){
					interstitialAdLoadingByPageViewCount--;
				}
				startMusic();
			}
		} else if((interstitialAdLoadingByClickCount >0) && (interstitialAdLoadingByClickCount%interstitialAdLoadingByClickFrequency==0)){
			PublisherInterstitialAd interstitialAd = AppUtil.getDetailViewInterstitialAd(this,
					getString(R.string.detail_view_interstitial_ad_unit));
			if(interstitialAd!=null && interstitialAd.isLoaded()){
				interstitialAdLoadingByClickCount=0;
				interstitialAd.show();
			}else{
				if(interstitialAdLoadingByClickCount>0){
					interstitialAdLoadingByClickCount--;
				}
				startMusic();
			}
		}else{
			startMusic();
		}

		seekbar.setProgress((int)startTime);
		// Starts the 100 ms position polling.
		myHandler.postDelayed(updateSongTime,100);
		buttonPause.setEnabled(true);
		buttonPlay.setEnabled(false);
		buttonPause.setVisibility(View.VISIBLE);
		buttonPlay.setVisibility(View.INVISIBLE);
	}

	private void jump(int position) {
		// Positions outside 0 to finalTime are ignored.
		if (position >= 0 && position <= finalTime) {
			startTime=position;
			getMediaPlayer().seekTo((int) startTime);
		}
	}

	private void forward() {
		int temp = (int) startTime;

		// The seek happens only when the whole 5 s step fits. For example, with finalTime 200000
		// and startTime 197000, the target 202000 is past the end, so nothing happens.
		if ((temp + forwardTime) <= finalTime) {
			startTime = startTime + forwardTime;
			getMediaPlayer().seekTo((int) startTime);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result; 
		switch (item.getItemId()) {
			// The home button closes the page with the slide-back transition.
			case android.R.id.home:
				finish();
				AppUtil.slideBack(this);
				result=true;
				break;
			default:
				result= super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide-back transition runs after the default back handling.
		AppUtil.slideBack(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player, its receiver and audio focus when the activity goes away.
		releaseMedia();
		detailContentItemList=null;

	}

	/**
	 * Clears explicitPause so the next track's focus regain can resume it, then abandons focus
	 * once the AudioManager exists.
	 */
	private void releaseMedia(){
		releaseMediaPlayer();
		explicitPause=false;
		// abandon audio focus
		if(am!=null){
			am.abandonAudioFocus(afChangeListener);
		}
	}
	
	
	/**
	 * Pauses when audio is about to switch to the speaker, for example when headphones are
	 * unplugged.
	 */
	private class BecomingNoisyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())){
				pauseMusic();
			}
		}
	}
	
	public void releaseMediaPlayer(){
		// The flag is cleared first so startMusic ignores the player. When no player exists, a
		// repeated call only clears the flag.
		mediaPrepared=false;
		if (mediaPlayer != null) {
			callback.onStop();
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean isMediaPrepared(){
		return mediaPrepared;
	}

	public MediaPlayer getMediaPlayer(){
		return mediaPlayer;
	}

	
	private String generateUrl(String urlTemplate){
		String url=urlTemplate;
		if(url.indexOf(DOUBLE_OPEN_CURLY)>0){
			String key=url.substring(url.indexOf(DOUBLE_OPEN_CURLY)+DOUBLE_OPEN_CURLY.length(), url.indexOf(DOUBLE_CLOSE_CURLY));
			String urlMapping = AppUtil.getDomain(key);
			if(retryDownloadUrlMapping && AppUtil.UNKNOWN_DOMAIN.equals(urlMapping)){
				retryDownloadUrlMapping=false;
				//reload url mappings in global scope
				AppUtil.loadUrlMapping(DetailActivity.this);
				urlMapping = AppUtil.getDomain(key);
			}
			url = url.replace(DOUBLE_OPEN_CURLY+key+DOUBLE_CLOSE_CURLY, urlMapping);
		}
		return url;
	}
	
	
	/**
	 * prepareAsync returns at once, and onPrepared later marks the track ready and either plays it
	 * or enables the play button. The error listener returns false, which per MediaPlayer makes
	 * the completion listener, and so autoPlay, run after an error. An IOException from
	 * setDataSource is rethrown unchecked.
	 */
	public void loadMediaPlayer(final DetailContentItem audioItem,final boolean startByDefault) {

		try {
			mediaPlayer = new MediaPlayer();
			// The noisy-audio receiver is registered for as long as this track's player lives.
			callback.onPlay();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(generateUrl(audioItem.getUrl()));
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@SuppressLint("DefaultLocale")
				public void onPrepared(MediaPlayer mp) {
					mediaPrepared = true;
					mediaMessageText.setText(trimMediaMessageText(AppUtil.AUDIO_LOADED_PREFIX
							+formatContent(audioItem)));
					mediaMessageText.setTextColor(getResources().getColor(R.color.green));
					if(startByDefault){
						playMusic();
					}else{
						buttonPlay.setEnabled(true); 
						buttonPlay.setVisibility(View.VISIBLE);
					}
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_IO:
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						break;
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						break;
					}
					return false;
				}
			});
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					autoPlay();
					
				}
			});
			
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

}
