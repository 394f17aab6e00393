/*
 * Shows a single video card in a paged scroller: thumbnail, title with subtitle, and time
 * remaining. The Video travels as JSON in the arguments or saved state. onResume parses it through
 * restoreCurrentTab, finds the text views, and then initLayout fills them and hands the video to
 * the container layout.
 */
package org.fenvotra.JewishTV;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.webimageloader.ext.ImageHelper;

import org.fenvotra.objects.VideoViewRelativeLayout;
import org.fenvotra.tools.Tools;
import org.fenvotra.video.Video;

public class FragmentScrollerPage extends Fragment {

	private Video video;
	private int currentTab = 0;
	private TextView title, seek;
	private Gson gson = new Gson();
	private boolean visible = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.restoreCurrentTab( savedInstanceState );
		return inflater.inflate(R.layout.fragment_scroller_page, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Arguments are reapplied on each resume, replacing any video restored from saved state.
		restoreCurrentTab( getArguments() );
		instantiateReferences();
		initLayout();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as JSON under the same keys that restoreCurrentTab reads back.
		String videoJson = gson.toJson(video);
		outState.putString("video", videoJson );
		outState.putInt("tab", currentTab );
	}
	
	public void restoreCurrentTab( Bundle savedInstanceState ) {
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey("tab") )
				currentTab = savedInstanceState.getInt("tab", 0);
			if ( savedInstanceState.getString("video") != null ) {
				video = gson.fromJson(savedInstanceState.getString("video"), Video.class);
			}	
		}
	}

	
	public void instantiateReferences() {
		seek  = (TextView) getView().findViewById(R.id.page_seek);
		title = (TextView) getView().findViewById(R.id.page_video_title);
	}

	public void initLayout() {
		if ( video != null ) {
			// The time remaining uses the playback position saved in shared preferences under the
			// video id as a string, or -1 when none is saved.
			if ( seek != null )
				seek.setText( Tools.evaluateTimeRemaining(
						COApplication.sharedPreferences.getInt(""+(video.getId()),-1), 
						video.getDuration()) );
			if ( title != null ) {
				title.setText(Html.fromHtml(
						"<b>"+video.getTitle()+"</b><br />" +" <font color='#CCCCCC'><small>"+video.getSubtitle()+"</small></font>"));
			}
			// Loads a thumbnail only when one of the two URLs is non-empty, preferring the large
			// one. A failed load shows the placeholder drawable.
			if ( visible && (!video.getThumbnailLarge().equals("") 
					|| !video.getThumbnailSmall().equals("")) ) {
				String thumbnail = video.getThumbnailLarge();
				if ( thumbnail.equals("")  ) thumbnail = video.getThumbnailSmall();
				ImageView _imageView = ((ImageView) getView().findViewById(R.id.page_video_thumbnail));
				new ImageHelper(COApplication.getAppContext(), COApplication.ImageLoader)
                 .setErrorResource(R.drawable.placeholder).setFadeIn(true)
                 .load(_imageView,thumbnail);
				_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			VideoViewRelativeLayout container = ((VideoViewRelativeLayout) getView().findViewById(R.id.scroller_page_container));
			if ( container != null ) {
				container.setVideo(video);
			}	
		}
	}
}
