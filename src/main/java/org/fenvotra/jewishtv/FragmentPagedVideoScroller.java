/*
 * Shows one horizontally scrolling row of video tiles for a section: features, most viewed,
 * related, more in program, or a browse category tied to one video. The argument bundle carries
 * "apiMethod", "video" (JSON) and "scrollPos". restoreCurrentTab turns these into per-section view
 * ids and a title, and onCreateView gives the inflated views those ids. onResume either starts a
 * load through performAction or refills the list from videos already kept. dataLoaderResponse
 * stores the list and, through didFinishRotating, builds a MainListAdapter once any pending
 * orientation change has settled; didFinishLoading records whether that has happened.
 */
package org.fenvotra.JewishTV;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.webimageloader.ext.ImageHelper;

import it.sephiroth.android.library.widget.HListView;

import java.util.LinkedList;

import org.fenvotra.objects.VideoViewRelativeLayout;
import org.fenvotra.tools.DataLoader;
import org.fenvotra.tools.Tools;
import org.fenvotra.video.Video;

/**
 * Receives results from DataLoader through dataLoaderResponse.
 */
public class FragmentPagedVideoScroller extends Fragment implements DataLoader.DataLoaderListener {
	private DataLoader.JewishTVApiMethod apiMethod;
	private HListView mListView;
	private ImageView loader;
	private int mScreenHorizontal;
	private int scrollPos;
	/**
	 * Orientation reported by the last onConfigurationChanged; 0 means no change is pending.
	 */
	private int pendingOrientation;
	private int pagerId;
	private int pagerContainerId;
	/**
	 * Set only at the end of a non-null dataLoaderResponse; it picks onResume's path and lets
	 * configuration changes rebuild the adapter.
	 */
	private boolean didFinishLoading;
	public Boolean isSubList = false;
	private Video video; //can be null
	/**
	 * Pixel width for each tile, applied in MainListAdapter; stays 200 until didFinishRotating
	 * computes it.
	 */
	private float desiredItemWidth = 200;
	private TextView sectionTitleTextView;
	private TextView sectionCountTextView;
	private String sectionTitle;
	/**
	 * Loaded list, kept so a recreated view can be refilled without loading again.
	 */
	private LinkedList videos = null;
	/**
	 * Raw JSON of the section's video, reused for saved state and for the full-list screen.
	 */
	private String videoJson;
	
	/**
	 * The fragment is not attached yet, so restoreCurrentTab sets the ids, but getStringIfActivity
	 * gives an empty title; onResume restores from the same arguments again once an activity
	 * exists.
	 */
	public static FragmentPagedVideoScroller createWithArgs(Bundle args) {
		FragmentPagedVideoScroller f = new FragmentPagedVideoScroller();
		f.setArguments(args);
		f.restoreCurrentTab(args);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// savedInstanceState is null on first creation; restoreCurrentTab ignores null.
		restoreCurrentTab(savedInstanceState);
	    View rootView = inflater.inflate(R.layout.fragment_paged_video_scroller, container, false);
		assert rootView != null;
	    // Ids must be assigned before the views are looked up, since instantiateReferences finds
	    // the list by pagerId.
	    rootView.findViewById(R.id.pagerContainer).setId(this.pagerContainerId);
		rootView.findViewById(R.id.h_listview).setId(this.pagerId);
	    return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		restoreCurrentTab(this.getArguments());
		// A view made again after the load, as on return from the full list, is looked up anew
		// and filled from the loaded videos.
		this.instantiateReferences();
		if (!this.didFinishLoading) {
			if (this.isSubList) this.stopLoader();
			this.performAction();
		} else {
			// A null adapter means the view was rebuilt after the load, so the kept list is shown
			// again through dataLoaderResponse.
			if (this.mListView.getAdapter() == null) this.dataLoaderResponse(this.videos);
			this.mListView.setSelectionFromLeft(this.scrollPos, 0);
		}
	}
	
	private void instantiateReferences() {
		this.loader = (ImageView) this.getView().findViewById(R.id.scroller_loader);
		
		//Instantiate reference to inner list view
		this.mListView = (HListView) this.getView().findViewById(this.pagerId);
		this.sectionTitleTextView = (TextView)this.getView().findViewById(R.id.text_section_title);
		this.sectionCountTextView = (TextView)this.getView().findViewById(R.id.text_section_count);

		//set section title
		if (this.sectionTitleTextView != null) this.sectionTitleTextView.setText(this.sectionTitle);
		
		//set "Browse video" button
		ViewGroup sectionHeaderView = (ViewGroup)this.getView().findViewById(R.id.section_header);
		// Only BROWSE sections get a clickable header. It replaces the whole content with
		// FragmentList on the back stack, and does nothing when videoJson is null or empty.
		if (sectionHeaderView != null && this.apiMethod.equals(DataLoader.JewishTVApiMethod.BROWSE)) sectionHeaderView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (FragmentPagedVideoScroller.this.videoJson != null && !FragmentPagedVideoScroller.this.videoJson.equals("")) {
				Bundle args = new Bundle();
				args.putString("video", FragmentPagedVideoScroller.this.videoJson);
				FragmentPagedVideoScroller.this.getActivity().getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, FragmentList.createWithArgs(args))
					.addToBackStack(null)
					.commit();
			}
		}});

	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("apiMethod", this.apiMethod);
		outState.putString("video", this.videoJson);
		// Scroll position is saved only once the list view has been looked up.
		if (this.mListView != null) outState.putInt("scrollPos", this.mListView.getFirstVisiblePosition());
	}

	/**
	 * getString needs an attached activity, so an empty string is returned while detached.
	 */
	private String getStringIfActivity(int resourceId) {
		return (this.getActivity() != null) ? this.getString(resourceId) : "";
	}

	/**
	 * Each key is optional and read independently. "video" is read before "apiMethod" because the
	 * BROWSE case needs the parsed video.
	 */
	public void restoreCurrentTab(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("scrollPos")) this.scrollPos = savedInstanceState.getInt("scrollPos");
				
				if (savedInstanceState.containsKey("video")) {
					this.videoJson = savedInstanceState.getString("video");
					this.video = COApplication.getGson().fromJson(this.videoJson, Video.class);
					// If the JSON yields no video, apiMethod, ids and title keep their previous
					// values.
					if (this.video == null) return;
					this.video.setVideoJson(this.videoJson);
				}
				
				if (savedInstanceState.containsKey("apiMethod")) {
					this.apiMethod = (DataLoader.JewishTVApiMethod)savedInstanceState.get("apiMethod");
					switch (this.apiMethod) {
						case FEATURES:
						    this.pagerId = R.id.featuresScrollerPager;
							this.pagerContainerId = R.id.featuresScrollerPagerContainer;
							this.sectionTitle = this.getStringIfActivity(R.string.tab_first);
							break;
						case MOST_VIEWED:
						    this.pagerId = R.id.mostViewedScrollerPager;
							this.pagerContainerId = R.id.mostViewedScrollerPagerContainer;
							this.sectionTitle = this.getStringIfActivity(R.string.tab_mostviewed);
							break;
						case RELATED:
						    this.pagerId = R.id.relatedScrollerPager;
							this.pagerContainerId = R.id.relatedScrollerPagerContainer;
							this.sectionTitle = this.getStringIfActivity(R.string.radiogroup_related);
							break;
						case MORE_IN_PROGRAM:
						    this.pagerId = R.id.moreInProgramScrollerPager;
							this.pagerContainerId = R.id.moreInProgramScrollerPagerContainer;
							this.sectionTitle = this.getStringIfActivity(R.string.radiogroup_moreInProgram);
							break;
						case BROWSE:
							//ids are offset by the video id so each browse section gets its own
						    this.pagerId = R.id.Browse1 + this.video.getId();
							this.pagerContainerId = R.id.Browse2 + this.video.getId();
							this.sectionTitle = this.video.getTitle();
							break;
						// Any other method leaves ids and title unchanged.
						default:
							break;
					}
				}
		}
	}
	
	/**
	 * articleId comes from the section video when it has a non-zero id; otherwise, when the KIDS
	 * flag is set, a fixed id is used, and in all other cases 0 is sent.
	 */
	private synchronized void performAction() {
		
		//Setup arguments for WebService call
		final Bundle args = new Bundle();
		int articleId = 0;
        if (this.video != null && this.video.getId() != 0) articleId = this.video.getId();
        else if (COApplication.KIDS) articleId = 1070660;
        args.putInt("articleId", articleId);
        args.putSerializable("apiMethod", this.apiMethod);
        this.startLoader();
        
        //Make call to WebService
        if (this.video != null && this.video.getChildVideos() != null) {
        	//already has videos, skip loading web data
    		this.dataLoaderResponse(this.video.getChildVideos());
		} else {
			final DataLoader<Video> dl = new DataLoader<Video>(args, Video.class);
			dl.addListener(this);
			// Loads asynchronously; the result reaches dataLoaderResponse through the listener.
			dl.start(); //loading data undergoes callback, calls dataLoaderResponse on completion
		}
	}

	/**
	 * A null list hides the loader and leaves didFinishLoading false, so the next onResume tries
	 * again. The adapter is built only when the view and activity are present; otherwise onResume
	 * builds it later through the null-adapter check.
	 */
	public synchronized void dataLoaderResponse(LinkedList videos) {
		if (videos == null) {
			this.stopLoader();
			return;
		}
		
		//Save reference to data, call didFinishRotating
		this.videos = videos;
		if (this.mListView != null && this.getActivity() != null) this.didFinishRotating();
		
		String sectionCount = videos.size()+" videos";
		// For example, 12 loaded videos with getNumChildren 40 show an underlined "View all 40
		// videos"; with 0 children it shows "12 videos".
		if (this.video != null && this.video.getNumChildren() > 0) sectionCount = "<u>View all "+this.video.getNumChildren()+" videos</u>";
		// Assumes instantiateReferences has already run, since the count view is used without a
		// null check.
		this.sectionCountTextView.setText(Html.fromHtml(sectionCount));
		
		//set more in program title to series title
		if (this.apiMethod == DataLoader.JewishTVApiMethod.MORE_IN_PROGRAM) this.sectionTitleTextView.setText(this.video.getMoreInProgramTitle());
		
		this.stopLoader();
		this.didFinishLoading = true;
		
	}
	private void startLoader() {
		//Skip if ImageView is null
		if (this.loader!=null) this.loader.setVisibility(View.VISIBLE);

		//Begin animating loader
		Animation indicatorAnim = AnimationUtils.loadAnimation(COApplication.getAppContext(), R.anim.load_indicator);
		if (indicatorAnim != null && this.loader != null) {
			// -1 equals Animation.INFINITE, so the indicator spins until stopLoader clears it.
			indicatorAnim.setRepeatCount(-1);
			this.loader.startAnimation(indicatorAnim);
			this.loader.invalidate();
		}
	}
	private void stopLoader() {
		//Skip if ImageView is null
		if (this.loader!=null) {
			this.loader.clearAnimation();
			this.loader.setVisibility(View.GONE);
			this.loader.invalidate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.pendingOrientation = newConfig.orientation;
		// Before loading finishes, only pendingOrientation is recorded, and dataLoaderResponse
		// applies it later.
		if (this.didFinishLoading) this.didFinishRotating(); //if data loaded, we can adjust for the new layout. Otherwise it gets called in dataLoaderResponse();
	}

    private void didFinishRotating() {
    	
    	FragmentActivity activity = this.getActivity();
    	int currentOrientation = activity.getResources().getConfiguration().orientation;
		// Until the activity's configuration reports the new orientation, this re-posts itself
		// every 35 ms, so the layout is built for the final orientation.
		if (this.pendingOrientation != currentOrientation && this.pendingOrientation != 0) {
			//hasn't finished rotating, try again shortly
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			  @Override       
			  public void run() {
				  FragmentPagedVideoScroller.this.didFinishRotating();
			  }
			}, 35);
			return;
		}
		
    	//Set some layout parameters
    	this.mScreenHorizontal = COApplication.ScreenWidth;
    	// In landscape the stored height is used as the horizontal extent.
    	if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) this.mScreenHorizontal = COApplication.ScreenHeight;
    	
		float desiredItemFraction = (this.apiMethod == DataLoader.JewishTVApiMethod.FEATURES) ? 0.8f : 0.45f;
		// For example, with ScreenWidth 1080 a features tile is 864 px wide and any other
		// section's tile is 486 px.
		float desiredItemWidthPx = desiredItemFraction * COApplication.ScreenWidth;
		this.desiredItemWidth = desiredItemWidthPx;
    	
    	
    	activity.getSupportFragmentManager();
    	// A new adapter is built from the kept list on each call, so rotations re-render every
    	// tile at the new width.
    	this.mListView.setAdapter(new MainListAdapter(COApplication.getAppContext(), this.videos.toArray()));
	}
	  
    /**
     * Binds each Video to a VideoViewRelativeLayout tile inflated from fragment_scroller_page.
     */
    public class MainListAdapter extends ArrayAdapter<Object> {
    	private final Context context;
    	private final Object[] videos;
    	public MainListAdapter(Context context, Object[] videos) {
            super(context, R.layout.fragment_scroller_page, videos);
            this.context = context;
            this.videos = videos;
    	}
    	/**
    	 * Casting convertView, or passing a typed null, routes the call to the
    	 * VideoViewRelativeLayout overload below.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		if (convertView != null) {
    			return this.getView(position, (VideoViewRelativeLayout)convertView, parent);
    		} else {
    			return this.getView(position, null, parent);
    		}
    	}
        public View getView(int position, VideoViewRelativeLayout convertView, ViewGroup parent) {
    		
	    	//process video
    		ViewHolder holder;
    		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		if (convertView == null) {
    			convertView = (VideoViewRelativeLayout)inflater.inflate(R.layout.fragment_scroller_page, parent, false);
    			holder = new ViewHolder();
    			holder.title = (TextView)convertView.findViewById(R.id.page_video_title);
    			holder.seek = (TextView)convertView.findViewById(R.id.page_seek);
    			holder.imageView = (ImageView)convertView.findViewById(R.id.page_video_thumbnail);
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
    		// Entries that are not Video are returned without rebinding, so a recycled view keeps
    		// its earlier content.
    		if (this.videos[position] == null || !(this.videos[position] instanceof Video)) return convertView;
        	Video video = (Video)this.videos[position];
    		
    		//set seek on view, if there is one for this video
    		if (holder.seek != null) holder.seek.setText(Tools.evaluateTimeRemaining(COApplication.sharedPreferences.getInt(video.getId()+"", -1), video.getDuration()));
    		if (holder.title != null) holder.title.setText(Html.fromHtml("<b>"+video.getTitle()+"</b><br /> <font color='#CCCCCC'><small>"+video.getSubtitle()+"</small></font>"));
    		
    		//set image
    		if (!video.getThumbnailLarge().equals("") || !video.getThumbnailSmall().equals("")) {
    			String imageUrl = video.getThumbnailLarge();
    			if (imageUrl.equals("")) imageUrl = video.getThumbnailSmall();
    			new ImageHelper(COApplication.getAppContext(), COApplication.ImageLoader).setErrorResource(R.drawable.placeholder).setFadeIn(true).load(holder.imageView, imageUrl);
    			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		}
    		
    		// Width is set on every bind because recycled views may carry an older width.
    		Tools.setLayoutWidth(convertView, (int)FragmentPagedVideoScroller.this.desiredItemWidth);
	    	convertView.setVideo(video);
	    	convertView.invalidate();

    		return convertView;
        }

    	/**
    	 * Caches child lookups in the tile's tag so recycled tiles skip findViewById.
    	 */
    	public class ViewHolder {
	        TextView title;
	        TextView seek;
	        ImageView imageView;
	    }
	}


}
