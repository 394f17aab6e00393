/*
 * Builds a vertical list of horizontally paged video scrollers, either as a tab listing or as a
 * detail page for one video. Lifecycle callbacks copy the tab index, sub-list flag and video JSON
 * from the arguments or saved state into fields. onResume then looks up the container views before
 * performAction decides what to build. Each section is a new FrameLayout in listContainer, filled
 * with a FragmentPagedVideoScroller through a transaction that ftSectionLayoutWithId can extend
 * across calls. The browse tab loads asynchronously, and a DataLoader calls back
 * dataLoaderResponse, which adds one section per returned video.
 */
package org.fenvotra.JewishTV;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.webimageloader.ext.ImageHelper;

import java.util.LinkedList;

import org.fenvotra.tools.DataLoader;
import org.fenvotra.tools.Tools;
import org.fenvotra.video.Video;

public class FragmentScrollerList extends Fragment implements DataLoader.DataLoaderListener {
	
	private LinearLayout listContainer = null;
	private LinearLayout detailContainer = null;
	/**
	 * Video serialized as JSON, where the empty string means no video. performAction forwards it
	 * to child fragments only when it is non-empty.
	 */
	private String videoJson = ""; 
	private LinkedList<View> addedViews;
	private ImageView loader = null;

	/**
	 * When true, performAction shows one video's details with related sections. When false, it
	 * builds the tab listing chosen by currentTab.
	 */
	private boolean isSubList = false;
	/**
	 * Set when the video has a non-empty more-in-program title. The related section then moves
	 * from slot 1 to slot 2.
	 */
	private boolean hasMoreInProgram = false;
	private int currentTab = 0;
	/**
	 * Set once sections are committed or browse results arrive. An empty or failed browse response
	 * leaves it false, so the next resume retries.
	 */
	private boolean didFinishLoading;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments are read first, so later calls with saved state override any keys that state
		// contains.
		this.restoreCurrentTab(getArguments());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.restoreCurrentTab(savedInstanceState);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.restoreCurrentTab(savedInstanceState);
		return inflater.inflate(R.layout.fragment_scroller_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.restoreCurrentTab(savedInstanceState);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Arguments are reapplied on every resume, so their keys win over values restored earlier
		// in the lifecycle.
		restoreCurrentTab( getArguments() );
		instantiateReferences();
		// Rebuilds when loading never completed, or when listContainer has at most two children.
		if ( !didFinishLoading || listContainer.getChildCount() <= 2 )
			performAction();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab );
		outState.putBoolean("isSubList", isSubList );
		outState.putString("video", videoJson );
	}
	
	/**
	 * Copies tab, isSubList and video only for keys present in the bundle. A null bundle or a
	 * missing key leaves the current field value unchanged.
	 */
	public void restoreCurrentTab( Bundle savedInstanceState ) {
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey("tab") )
				currentTab = savedInstanceState.getInt("tab", 0);
			if ( savedInstanceState.containsKey("isSubList") )
				isSubList  = savedInstanceState.getBoolean("isSubList", false);	
			// Tested by value rather than containsKey, so a stored null never clears a previously
			// restored video.
			if ( savedInstanceState.getString("video") != null )
				videoJson  = savedInstanceState.getString("video");	
		}
	}
	
	
	/**
	 * Chooses what to build from isSubList and currentTab. Sections built in one call share a
	 * transaction, so they appear together on its commit.
	 */
	private synchronized void performAction() {
		
		Bundle args = new Bundle();
		// Child fragments always receive isSubList false, whatever this fragment's own flag is.
		args.putBoolean("isSubList", false );
		
		if ( !videoJson.equals("") ) {
			args.putString("video", videoJson );
		}
		if ( isSubList ) { // show the video details and place the scrollers and comments
			
			// Gson returns null for empty input, which skips the whole detail branch and leaves
			// didFinishLoading false.
			final Video video = COApplication.getGson().fromJson(videoJson, Video.class);

			if ( video != null ) {
				
				if ( COApplication.activityContainer != null )
					COApplication.activityContainer.updateTitleBar( video.getTitle() );
				
				String _tmpStr = video.getMoreInProgramTitle();
				if ( _tmpStr != null && !_tmpStr.equals("") )
					hasMoreInProgram = true;
				
				// Set video details
					detailContainer.setVisibility(View.VISIBLE);
					
					TextView 	detailDuration = 	(TextView)   detailContainer.findViewById(R.id.detailDuration);
					TextView 	detailSynopsis = 	(TextView)   detailContainer.findViewById(R.id.detailSynopsis);
					TextView 	detailPublisher = 	(TextView)   detailContainer.findViewById(R.id.detailPublisher);
					TextView 	detailAdText = 		(TextView)   detailContainer.findViewById(R.id.detailAdText);
					ImageView   detailAdImage = 	(ImageView)  detailContainer.findViewById(R.id.detailAdImage);
					TextView 	detailTitle = 		(TextView)   detailContainer.findViewById(R.id.detailTitle);
					TextView 	detailComments = 	(TextView)   detailContainer.findViewById(R.id.detailComments);
					
					final LinearLayout _detailContainer = detailContainer;
					
					//detailTitle
					if ( detailTitle != null ) {
						detailTitle.setText( Html.fromHtml(video.getTitle()+" <u><small>more</small></u>") );
						detailTitle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final TextView textView = (TextView) v;
						        CharSequence _text = textView.getText();
						        // The label text carries the toggle state. Text ending in "more"
						        // means collapsed, and a click expands to wrap content. Any other
						        // text collapses the container back to the fixed 60 height.
						        if (_text != null && _text.toString().endsWith("more") ) {
						        	
									((TextView) v).setText( Html.fromHtml(video.getTitle()+" <u><small>less</small></u>") );
									Tools.setLayoutHeight(_detailContainer, ViewGroup.LayoutParams.WRAP_CONTENT);
									
						        } else {
									((TextView) v).setText( Html.fromHtml(video.getTitle()+" <u><small>more</small></u>") );
									Tools.setLayoutHeight(_detailContainer, Tools.convert_PX_TO_DIP(60, COApplication.getAppContext()));
						        }
							}
						});
					}
					if ( detailComments != null ) {
						detailComments.setText( Html.fromHtml("<u>Loading Comments...</u>") );
						detailComments.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Scrolls the page ScrollView so the top of the comments container
								// aligns with the top of the view.
								int top = getView().findViewById(R.id.commentsContainer).getTop();
								((ScrollView)getView().findViewById(R.id.listview_scroll)).smoothScrollTo(0, top);
							}
						});
					}
					if ( detailSynopsis != null ) {
						// The parser is the image getter for img tags in the synopsis HTML.
						// LinkMovementMethod makes its links tappable.
						Tools.URLImageParser p = new Tools.URLImageParser(detailSynopsis, COApplication.getApplication());
				        Spanned htmlSpan = Html.fromHtml(video.getSynopsis(), p, null);
				        detailSynopsis.setText( htmlSpan );
						detailSynopsis.setMovementMethod(LinkMovementMethod.getInstance());
					}
					if ( detailDuration != null ) {
				        String _duration = video.getDuration();
				        // Appends the author after a bullet only when it is non-empty, giving text
				        // such as duration • author.
				        if ( !video.getAuthor().equals("") )
				        	_duration += " \u2022 "+video.getAuthor();
						detailDuration.setText( Html.fromHtml(_duration) );
					}
					String _publisher = video.getPublisher();
					if ( _publisher != null && !_publisher.equals("") ) {
						detailPublisher.setText( Html.fromHtml("<b>"+_publisher+"</b>") );
						detailPublisher.setVisibility(View.VISIBLE);
					} else
						detailPublisher.setVisibility( View.GONE );
					
					String _adText = video.getAdText();
					if ( _adText != null && !_adText.equals("") ) {
						// Html.fromHtml treats newlines as plain whitespace, so they become br
						// tags to keep the line breaks.
						_adText = _adText.replaceAll("\n","<br>");
						String _adTextLinkUrl = video.getAdTextLinkUrl();
						if ( _adTextLinkUrl != null && !_adTextLinkUrl.equals("") ) {
							detailAdText.setOnClickListener( COApplication.getUrlOnClickListener( _adTextLinkUrl ) );
						}
						detailAdText.setText( Html.fromHtml(_adText) );
						detailAdText.setVisibility(View.VISIBLE);
					} else
						detailAdText.setVisibility(View.GONE);
					
					String _adImageUrl = video.getAdImageUrl();
					if ( _adImageUrl != null && !_adImageUrl.equals("") ) {
						// Loads the ad image asynchronously with a fade-in and a scaling
						// transformation. A click listener is added only when a link URL is set.
						new ImageHelper(COApplication.getAppContext(), COApplication.ImageLoader)
		                 .setFadeIn(true)
		                 .load(detailAdImage, _adImageUrl, Tools.getScaled70PercentTransformation());
						String _adImageLinkUrl = video.getAdLinkUrl();
						if ( _adImageLinkUrl != null && !_adImageLinkUrl.equals("") ) {
							detailAdImage.setOnClickListener( COApplication.getUrlOnClickListener( _adImageLinkUrl ) );
						}
						detailAdImage.setVisibility(View.VISIBLE);
					} else
						detailAdImage.setVisibility(View.GONE);
				
				FragmentTransaction ft = null;
				// With more-in-program content, that section takes position 1 and related videos
				// take position 2; otherwise related takes position 1. The first call passes null
				// to start a transaction, and the later call reuses it.
				if ( hasMoreInProgram ) {
					ft = ftSectionLayoutWithId(R.id.moreInProgramScrollerPagerContainer, args, DataLoader.JewishTVApiMethod.MORE_IN_PROGRAM, 1, null);
					ft = ftSectionLayoutWithId(R.id.relatedScrollerPagerContainer, args, DataLoader.JewishTVApiMethod.RELATED, 2, ft);
				} else {
					ft = ftSectionLayoutWithId(R.id.relatedScrollerPagerContainer, args, DataLoader.JewishTVApiMethod.RELATED, 1, null);
				}
				
				FragmentComments _FragmentComments = new FragmentComments();
				_FragmentComments.setArguments(args);
				// The comments fragment joins the same transaction, so every detail section
				// commits at once.
				ft.replace(R.id.commentsContainer, _FragmentComments);
				ft.commit();
				didFinishLoading = true;
			}
			
			
		} else {
			
			// Clears the globally tracked current video, since a tab listing shows none.
			COApplication.currentVideoAid = 0;
			COApplication.currentVideoTitle = "";
			detailContainer.setVisibility(View.GONE);
			
			if ( COApplication.activityContainer != null )
				COApplication.activityContainer.updateTitleBar( "" );

			// Tab 0 commits the featured and most-viewed sections right away. Tab 1 loads
			// asynchronously, and any other tab builds nothing.
			if ( currentTab == 0 ) {
				
				FragmentTransaction ft = null;
				ft = ftSectionLayoutWithId(R.id.featuresScrollerPagerContainer, args, DataLoader.JewishTVApiMethod.FEATURES, 1, ft);
				ft = ftSectionLayoutWithId(R.id.mostViewedScrollerPagerContainer, args, DataLoader.JewishTVApiMethod.MOST_VIEWED, 2, ft);
				ft.commit();
				didFinishLoading = true;
				
			} else if ( currentTab == 1 ) {

				args.putInt("articleId", COApplication.KIDS ? 1070660 : 0 );
				args.putSerializable("apiMethod", DataLoader.JewishTVApiMethod.BROWSE);
				// The spinner stays visible until dataLoaderResponse stops it, on both success and
				// empty results.
				startLoader();
				DataLoader<Video> dataLoader = new DataLoader<Video>(args, Video.class);
				dataLoader.addListener(this); dataLoader.start();
				
			}
		}
		
	}
	
	
	/**
	 * Adds one browse section per Video in the result, each with its own container id and its JSON
	 * as an argument. If the first element is not a Video or no activity is attached, it stops the
	 * spinner and shows the no-results view.
	 */
	@Override
	public void dataLoaderResponse(LinkedList videos) {
		
		if ( videos != null && !videos.isEmpty() && videos.getFirst() != null 
							&& videos.getFirst() instanceof Video
							&& this.getActivity() != null ) {
			
			int pos = 0;
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			
			for (Object _obj : videos) {
				
				if ( _obj instanceof Video ) {
					
					Video video = (Video) _obj;
					final int finalPos = ++pos;
					Bundle args = new Bundle();
					args.putBoolean("isSubList", false );
					args.putString("video", video.getVideoJson());
					// The container id is the video id plus a fixed offset. Positions count from 1
					// in list order.
					fragmentTransaction = ftSectionLayoutWithId(video.getId()+2131623944, args, DataLoader.JewishTVApiMethod.BROWSE, finalPos, fragmentTransaction);
					
					// The first three sections are committed and executed immediately, then a
					// fresh transaction collects the rest for the final commit. With five videos,
					// sections 1 to 3 appear first and sections 4 and 5 on the final commit.
					if ( finalPos == 3 ) {
						fragmentTransaction.commit();
						try {
							// Forces the pending commit to run now; a failure is only printed and
							// the loop continues.
							getActivity().getSupportFragmentManager().executePendingTransactions();
						} catch (Exception e) {
							e.printStackTrace();
						}
						fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					}
					
				}
			}
			
			fragmentTransaction.commit();
			stopLoader();
			didFinishLoading = true;
			
		} else {
			stopLoader();
			if ( this.getView() != null ) {
				TextView no_results_view = (TextView) (getView().findViewById(R.id.no_results_view));
				no_results_view.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
    /**
     * Creates a FrameLayout with the given id and inserts it into listContainer at the given
     * position, or appends it when position is 0 or less. It then queues a scroller replace on ft,
     * beginning a transaction when ft is null. Returns the transaction for the caller to extend or
     * commit, or null when no activity is attached.
     */
    private FragmentTransaction ftSectionLayoutWithId( int id, Bundle args1, DataLoader.JewishTVApiMethod apiMethod, int position, FragmentTransaction ft ) {
    		
    		FrameLayout 				scroller_container 				= new FrameLayout(COApplication.getAppContext());
    		final FragmentActivity 		activity						= this.getActivity();
    		if ( activity == null )
    			return null;
    		
    		// Featured cells take 80% of the screen width and other sections 45%. The cell height
    		// is three quarters of the width.
    		float screenWidthConstant = apiMethod == DataLoader.JewishTVApiMethod.FEATURES ? COApplication.ScreenWidth * 0.8f : COApplication.ScreenWidth * 0.45f;
    		final int 					cellWidth 						= (int) screenWidthConstant;
    		final int 					cellHeight 						= (int) (cellWidth * 0.75f);
    		final int 					minCellHeight 					= Tools.convert_PX_TO_DIP(120, activity);
    		final int 					actualCellHeight 				= Math.min( minCellHeight, cellWidth);
    		final int 					additionalHeight 				= Tools.convert_PX_TO_DIP(60, activity);
    		// The height is the larger of actualCellHeight and cellHeight, plus additionalHeight.
    		// With width 1000 on a non-featured section, cellWidth is 450 and cellHeight 337. If
    		// minCellHeight were 240, actualCellHeight is min(240, 450) = 240, below 337, so the
    		// height is 337 plus additionalHeight.
    		final ViewGroup.LayoutParams _lp = new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, 
    				actualCellHeight < cellHeight ? cellHeight + additionalHeight : actualCellHeight + additionalHeight
    		);
    		
    		scroller_container.setLayoutParams( _lp );
    		scroller_container.setId(id);
    		if ( addedViews == null )
    			addedViews = new LinkedList<View>();
    		addedViews.add(scroller_container);
    		
    		if ( position > 0 )
    			listContainer.addView(scroller_container, position);
    		else
    			listContainer.addView(scroller_container);
    		
    		if ( ft == null )
    			ft = activity.getSupportFragmentManager().beginTransaction();
	    	// Copies the caller's bundle, so adding apiMethod doesn't change args reused for other
	    	// sections.
	    	Bundle args = new Bundle(args1);
			args.putSerializable("apiMethod", apiMethod);
			ft.replace(id, FragmentPagedVideoScroller.createWithArgs( args ) );
	    	return ft;

    }  
    
    private void startLoader() {
    	loader.setVisibility(View.VISIBLE);
		Animation rotation = AnimationUtils.loadAnimation(COApplication.getAppContext(), R.anim.load_indicator);
		if ( rotation != null ) {
			rotation.setRepeatCount(Animation.INFINITE);
			loader.startAnimation(rotation);
			loader.invalidate();
		}
    }
    private void stopLoader() {
    	loader.clearAnimation();
    	loader.setVisibility(View.GONE);
    }
    
    /**
     * Uses getView(), so it needs an inflated view. onResume calls it before performAction reads
     * these containers.
     */
    private void instantiateReferences() {
    	listContainer = (LinearLayout) getView().findViewById(R.id.listContainer);
    	detailContainer = (LinearLayout) getView().findViewById(R.id.detailContainer);
    	loader = (ImageView) getView().findViewById(R.id.scroller_list_loader);
    }
	
}
