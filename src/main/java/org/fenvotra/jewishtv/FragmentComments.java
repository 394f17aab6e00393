package org.fenvotra.JewishTV;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.LinkedList;

import org.fenvotra.tools.DataLoader;
import org.fenvotra.tools.Tools;
import org.fenvotra.video.Comment;
import org.fenvotra.video.Video;

public class FragmentComments extends Fragment implements DataLoader.DataLoaderListener, DataLoader.DataLoaderObjectCountListener {
	
	// default values for storage, make subclasses for different styles
	private Video video;
	private boolean didFinishLoading;
	private boolean didStartLoading;
	private ImageView loader = null;
	
	// Gson object
    private Gson gson;

    public Boolean isSubList = false;

    /**
     * Creates the fragment and its Gson instance
     *
     */
	public FragmentComments() {
        gson = new Gson();
	}
	
    /**
     * Private method to create all dynamic components
     * 
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Restored before super and again at later lifecycle points; a null bundle leaves the
        // current state unchanged.
        restoreCurrentTab(savedInstanceState);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
    /**
     * Private method to create the main view
     * 
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreCurrentTab(savedInstanceState);

		// Create the main view 
		return inflater.inflate(R.layout.fragment_comments, container, false);
	}
	
	/**
     * Restores the state once the activity is created.
     * 
     */
    @Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
        restoreCurrentTab(savedInstanceState);
	}

	/**
     * Restores the arguments and loads the comments if not loaded yet.
     * 
     */
	@Override
    public void onResume() {
        super.onResume();
        // The arguments are read on every resume, so their video replaces any restored from saved
        // state; without a "video" entry the load below throws.
        restoreCurrentTab(getArguments());
    	instantiateReferences();
        // Loading starts once; a resume while it is still pending waits for its response.
        if (!didFinishLoading && !didStartLoading) {
        	performAction();
        }
	}
	
    /**
     * Restores the sublist status and the video from the given bundle.
     * 
     * @param savedInstanceState {@link Bundle} instance to restore from
     * 
     */
    public void restoreCurrentTab(Bundle savedInstanceState) {
    	
    	// throttle logic to only handle if necessary
    	if (savedInstanceState == null)
    		return;

        if (savedInstanceState != null) {

            // get the is sublist status
            if (savedInstanceState.containsKey("isSubList")) {
            	isSubList = savedInstanceState.getBoolean("isSubList", false);
            }

            if (savedInstanceState.getString("video") != null) {
        		Video video = gson.fromJson(savedInstanceState.getString("video"), Video.class);
        		this.video = video;

            }
        }
    }

	private void instantiateReferences() {
		// get the loader reference
		loader = (ImageView) getView().findViewById(R.id.loader);
	}
	
    /**
     * Sets up the post comment link and starts loading the comments.
     */
	private synchronized void performAction() {

		// Set the post comment link
		getView().findViewById(R.id.postComment).setOnClickListener(
				COApplication.getUrlOnClickListener("http://www.media.example/" + this.video.getId() + "/#comment")
		);
		
		// create the loader arguments
		Bundle bundleData = new Bundle();
	    // Comments are requested by the video id.
	    bundleData.putInt("articleId", this.video.getId());
	    bundleData.putSerializable("apiMethod", DataLoader.JewishTVApiMethod.COMMENTS);

		// start the comment loder
	    didStartLoading = true;
	    startLoader();
		DataLoader<Comment> dl = new DataLoader<Comment>(bundleData, Comment.class);
		dl.addListener(this);
		dl.countListener = this;
		dl.start();
	}

	private void startLoader() {
		loader.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(COApplication.getAppContext(), R.anim.load_indicator);
		if (a != null) {
			a.setRepeatCount(Animation.INFINITE);
			loader.startAnimation(a);
			loader.invalidate();
		}
	}

	private void stopLoader() {
		loader.clearAnimation(); 
		loader.setVisibility(View.GONE);
	}

	@Override
	public void dataLoaderResponse(LinkedList response) {
		stopLoader();
		
		View fragView = getView();
		if (fragView != null) {
		
			final LinearLayout parentLayoutContainer = (LinearLayout) fragView.findViewById(R.id.commentsSection);

		    // A null or empty response shows the no-comments placeholder and sets the count to 0.
		    if (response == null || response.size() == 0) {
	
		    	ViewGroup comment_view = (ViewGroup) getLayoutInflater(null).inflate(R.layout.view_comment, parentLayoutContainer, false);
		    	if (comment_view != null) {
		    		comment_view.findViewById(R.id.no_comments_view).setVisibility(View.VISIBLE);
		    		parentLayoutContainer.addView(comment_view);
		    	}

		    	// no comments so lets reload comment count
				dataLoaderResponseCount(0);

		    } else {
			    Handler handler = new Handler();
			    for (Object _obj : response) {
		            if (_obj instanceof Comment) {
	
		            	final Comment comment = (Comment) _obj;
		            	
	                	// Each comment is built on a later pass of the main thread; equal delays
	                	// keep the posted order, so comments appear in response order.
	                	handler.postDelayed(new Runnable(){
					        public void run(){
					        	generateCommentView(comment, parentLayoutContainer);
					        }
					    }, 1);
		            }
		        }
		    }
		    parentLayoutContainer.invalidate();
		}
		
		stopLoader();

		didFinishLoading = true;
	}
	
    /**
     * returns the string value for count field
     * @return {@link String} count field value
     */
	@Override
    public String getCountFieldName() {
        return "CommentCount";
    }

	@Override
	public void dataLoaderResponseCount(int objCount) {
		
		// Requires a video to have been restored; the count is stored on it before the label
		// updates.
		video.setCommentCount(objCount);

		if (getActivity() != null) {
			TextView detailComments = (TextView) this.getActivity().findViewById(R.id.detailComments);
			if (detailComments != null) {
				// update the comment thread
				detailComments.setText(Html.fromHtml("<u>" + this.video.getCommentCount() + " Comments</u>"));
			}
		}
	}

	/**
     * Builds the view for a comment and adds it to the container
     * 
     * @param comment the comment to show
     * @param parentLayoutContainer the container to add the view to
     */
    private void generateCommentView(Comment comment, LinearLayout parentLayoutContainer) {

		// Posted builds can run after the fragment has left its activity; those are skipped.
		if (getActivity() != null) {
			
	    	ViewGroup comment_view = (ViewGroup) getLayoutInflater(null).inflate(R.layout.view_comment, parentLayoutContainer, false);
	    	if (comment_view != null) {
		    	setTextHideIfBlank(comment_view.findViewById(R.id.comment_date), comment.getDate());
				// The title is always shown, even when blank.
				setTextViewText(comment_view.findViewById(R.id.comment_title), comment.getTitle(), false);
				setTextHideIfBlank(comment_view.findViewById(R.id.comment_text), comment.getMainText());
				setTextHideIfBlank(comment_view.findViewById(R.id.comment_author), comment.getAuthor());
				setTextHideIfBlank(comment_view.findViewById(R.id.comment_location), comment.getLocation());
				setTextHideIfBlank(comment_view.findViewById(R.id.comment_affiliate), comment.getAffiliate());
				
				if (comment.getIsAdmin() ) {
					// Admin comments get the same dark background as the dividers.
					comment_view.setBackgroundColor(Color.parseColor("#222222"));
				}

	    		parentLayoutContainer.addView(comment_view);
	    		
	    		View divider_view = new View(COApplication.getAppContext());
	    		// Divider one unit high and full width, added after each comment.
	    		Tools.setLayoutHeightAndWidth(divider_view, 1, ViewGroup.LayoutParams.MATCH_PARENT);
	    		divider_view.setBackgroundColor(Color.parseColor("#222222"));

	    		parentLayoutContainer.addView(divider_view);
	    	}
			parentLayoutContainer.invalidate();
		}
	}
	
    /**
     * Helper method to make setting and hiding fields much easier and clean
     * 
     * @param view {@link TextView} to set
     * @param content {@link String} to set text to
     */
    private static void setTextHideIfBlank(View view, String content) {
    	setTextViewText(view, content, true);
    }
    
    /**
     * Sets the HTML text of a text view and optionally hides it when blank
     * 
     * @param view {@link TextView} to set
     * @param content {@link String} text
     * @param hideIfBlank whether or not to hide the text if it's 0 length.
     */
    private static void setTextViewText(View view, String content, boolean hideIfBlank) {
    	TextView tview = (TextView) view; 
    	tview.setText(Html.fromHtml(content));

    	// Only an exactly empty string hides the view; text that renders as nothing stays visible.
    	// Content must not be null.
    	if (content.equals("") && hideIfBlank) {
    		tview.setVisibility(View.GONE);
    	}
    }
}
