/*
 * Shows a list of videos, either the children of one video or the results of a search, fetched
 * through DataLoader with a spinning indicator while the request runs. restoreCurrentTab pulls the
 * video, search word, scroll position and program title from arguments or saved state, updates the
 * title bar and sends an analytics screen view; it runs from several lifecycle callbacks. onResume
 * restores the scroll position when an earlier load already filled the list, and otherwise starts
 * a new load. That load's dataLoaderResponse callback fills the ListView through MainListAdapter
 * or shows a no-results row.
 */
package org.fenvotra.JewishTV;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.webimageloader.ext.ImageHelper;

import java.util.LinkedList;

import org.fenvotra.objects.VideoViewRelativeLayout;
import org.fenvotra.tools.DataLoader;
import org.fenvotra.tools.Tools;
import org.fenvotra.video.Video;

public class FragmentList extends Fragment implements DataLoader.DataLoaderListener {

    private ListView listContainer = null;
    private ImageView loader = null;
    LayoutInflater layoutInflater = null;
    /**
     * Set only when a response filled the list; onResume then skips reloading and only restores
     * scrollPos.
     */
    private boolean didFinishLoading;
    /**
     * Parsed from videoJson in restoreCurrentTab; its id picks which items to browse.
     */
    private Video video;
    private String searchWord;
    private String videoJson;
    /**
     * The first visible row is saved in onSaveInstanceState and applied in onResume with no top
     * offset.
     */
    private int scrollPos;
    /**
     * Only ever set to true, by restoreCurrentTab when a non-empty program title arrives.
     */
    public Boolean hasMoreInProgram = false;
    private String moreInProgramTitle = "";
    private Handler handler = new Handler();
    /**
     * The no-results row currently shown, kept so the next response can remove it.
     */
    private View noResultsItem;

    public static FragmentList createWithArgs(Bundle args) {
        FragmentList f = new FragmentList();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments are applied here first, so the video and search word are set before the view
        // exists.
        restoreCurrentTab(getArguments());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        restoreCurrentTab(savedInstanceState);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreCurrentTab(savedInstanceState);

        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreCurrentTab(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are applied after saved state, so their values win for the keys they hold.
        restoreCurrentTab(getArguments());

        // Must follow onCreateView, since it looks up views in getView().
        instantiateReferences();
        // A resume with an already loaded, non-empty list keeps the list and its position; a first
        // resume, or one after a no-results response, starts a fresh request.
        if (didFinishLoading && listContainer.getChildCount() >= 1) {
            listContainer.setSelectionFromTop(scrollPos, 0);
        } else {
            performAction();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video", videoJson);
        outState.putString("searchWord", searchWord);
        if (listContainer != null) {
            outState.putInt("scrollPos", listContainer.getFirstVisiblePosition());
        }
    }

    /**
     * Called from onAttach, onCreate, onCreateView, onActivityCreated and onResume; any non-null
     * bundle triggers a title update and a screen view, so one showing can send several hits.
     * Present keys are copied; missing keys leave fields as they are.
     */
    public void restoreCurrentTab(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("scrollPos")) {
                scrollPos = savedInstanceState.getInt("scrollPos");
            }
            if (savedInstanceState.getString("video") != null) {
                videoJson = savedInstanceState.getString("video");
                // The raw JSON is also stored on the parsed Video.
                video = COApplication.getGson().fromJson(videoJson, Video.class);
                video.setVideoJson(videoJson);
            }
            if (savedInstanceState.containsKey("searchWord")) {
                searchWord = savedInstanceState.getString("searchWord");
            }
            String s = "";
            // Title choice: a non-empty search word gives "Results for: " plus the word, e.g.
            // "Results for: shabbat"; otherwise it is the video's title, or an empty string when
            // there is no video.
            if (searchWord == null || searchWord.equals("")) {
                if (video != null) {
                    s = video.getTitle();
                }
            } else {
                s = "Results for: " + searchWord;
            }
            if (COApplication.activityContainer != null) {
                COApplication.activityContainer.updateTitleBar(s);
            }
            Tracker t = COApplication.getApplication().getTracker(COApplication.TrackerName.APP_TRACKER);
            t.setScreenName(s);
            t.send(new HitBuilders.AppViewBuilder().build());

            // hasMoreInProgram turns true when the title, whether restored now or earlier, is
            // non-empty.
            if (savedInstanceState.containsKey("moreInProgramTitle")) {
                moreInProgramTitle = savedInstanceState.getString("moreInProgramTitle");
            }
            if (!(moreInProgramTitle == null || moreInProgramTitle.equals(""))) {
                hasMoreInProgram = true;
            }
        }
    }

    /**
     * Synchronized on the fragment, as dataLoaderResponse is, so the two never run at the same
     * time.
     */
    private synchronized void performAction() {
        Bundle args = new Bundle();
        int articleId;
        // Article id: the video's id when there is a video with a non-zero id; otherwise 0, or
        // 1070660 when COApplication.KIDS is set. Example: no video and KIDS false gives 0.
        if (video != null && video.getId() != 0) {
            articleId = video.getId();
        } else {
            if(!COApplication.KIDS){
                articleId = 0;
            }else{
                articleId = 1070660;
            }
        }

        args.putInt("articleId", articleId);
        args.putSerializable("apiMethod", DataLoader.JewishTVApiMethod.BROWSE);
        args.putString("video", videoJson);
        args.putString("searchWord", searchWord);

        // A non-empty search word replaces BROWSE under the same key, so the loader searches
        // instead of browsing.
        if (!(searchWord == null || searchWord.equals(""))) {
            args.putSerializable("apiMethod", DataLoader.JewishTVApiMethod.SEARCH);
        }

        // The indicator starts before the request, so it shows until stopLoader runs in
        // dataLoaderResponse.
        startLoader();

        DataLoader d = new DataLoader(args, Video.class);
        d.addListener(this);
        d.start();
    }

    private void instantiateReferences() {
        android.view.LayoutInflater inflator;
        inflator = (android.view.LayoutInflater) COApplication.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater = inflator;

        // Each resume clears the current video id and title held on COApplication.
        COApplication.currentVideoAid = 0;
        COApplication.currentVideoTitle = "";
        loader = ((ImageView) this.getView().findViewById(R.id.loader));
        listContainer = ((ListView) this.getView().findViewById(R.id.listview));
    }

    private void startLoader() {
        loader.setVisibility(View.VISIBLE);
        Animation rotation = AnimationUtils.loadAnimation(COApplication.getAppContext(), R.anim.load_indicator);
        if (rotation != null) {
            // The infinite repeat keeps it spinning until stopLoader clears the animation.
            rotation.setRepeatCount(Animation.INFINITE);
            loader.startAnimation(rotation);
            loader.invalidate();
        }
    }

    private void stopLoader() {
        loader.clearAnimation();
        loader.setVisibility(View.GONE);
    }

    @Override
    public synchronized void dataLoaderResponse(LinkedList videos) {
        // A null list means no results and shows one no-results row, which the next response
        // takes down. Without a view, as after the user has left, no row is added.
        if (noResultsItem != null && noResultsItem.getParent() != null) {
            ((ViewGroup) noResultsItem.getParent()).removeView(noResultsItem);
        }
        if (videos == null) {
            stopLoader();
            // Inflated against listContainer for its layout params but not attached to it; it is
            // added to the container layout instead, over the list.
            VideoViewRelativeLayout listViewItem = (VideoViewRelativeLayout) layoutInflater.inflate(R.layout.view_list_item, listContainer, false);
            if (listViewItem != null && this.getView() != null) {
                TextView noResultsView = (TextView) listViewItem.findViewById(R.id.no_results_view);
                noResultsView.setVisibility(View.VISIBLE);
                ((RelativeLayout) this.getView().findViewById(R.id.container)).addView(listViewItem);
                noResultsItem = listViewItem;
                this.getView().findViewById(R.id.container).invalidate();
            }
        } else {
            // The adapter receives the list as Object[]; getView binds only Video entries.
            listContainer.setAdapter(new MainListAdapter(COApplication.getAppContext(), videos.toArray()));
            listContainer.invalidate();
            stopLoader();
            // didFinishLoading is set only here, so after a no-results response the next resume
            // loads again.
            didFinishLoading = true;
        }
    }

    /**
     * Builds one row for a video and appends it to a LinearLayout, with the same text rules as
     * MainListAdapter.getView.
     */
    private void generateListItem(Video video, LinearLayout parentContainer) {
        VideoViewRelativeLayout listViewItem = (VideoViewRelativeLayout) layoutInflater.inflate(R.layout.view_list_item, parentContainer, false);
        if (listViewItem != null) {
            TextView seek = ((TextView) listViewItem.findViewById(R.id.listitem_seek));
            // The saved playback position is read from shared preferences keyed by the video id as
            // a string, with -1 when there is none, and combined with the duration by
            // Tools.evaluateTimeRemaining.
            String clockTxt = Tools.evaluateTimeRemaining(COApplication.sharedPreferences.getInt("" + video.getId(), -1), video.getDuration());
            seek.setText(clockTxt);

            TextView subtitle = ((TextView) listViewItem.findViewById(R.id.list_subtitle));
            subtitle.setText(video.getSubtitle());

            TextView author = ((TextView) listViewItem.findViewById(R.id.list_author));
            // Both URLs empty and a child count other than -1 marks a container. It shows the
            // plural string when the count is above 1, else the singular, so 0 and 1 both use the
            // singular; e.g. 3 children give "3 " plus the plural. A playable item shows its
            // duration, plus a bullet and the author when the author is non-empty.
            if (video.getUrlVideoHD().equals("") && video.getUrlVideoSD().equals("") && video.getNumChildren() != -1) {
                if (video.getNumChildren() > 1) author.setText(video.getNumChildren() + " " + getString(R.string.videos));
                else author.setText(video.getNumChildren() + " " + getString(R.string.video));
            } else {
                if (video.getAuthor().equals("")) {
                    author.setText(video.getDuration());
                } else {
                    author.setText(video.getDuration() + " " + getString(R.string.bullet) + " " + video.getAuthor());
                }
            }

            listViewItem.setVideo(video);
            TextView title = ((TextView) listViewItem.findViewById(R.id.list_title));
            title.setText(Html.fromHtml(video.getTitle()));

            ImageView disclosure = ((ImageView) listViewItem.findViewById(R.id.disclosure));
            disclosure.setImageDrawable(getResources().getDrawable(R.drawable.disclosure_gray));

            // An empty thumbnail URL leaves the layout's own image; otherwise the loader fades the
            // image in and shows the placeholder on error.
            if (!video.getThumbnailSmall().equals("")) {
                ImageHelper ih = new ImageHelper(COApplication.getAppContext(), COApplication.ImageLoader);
                ih.setErrorResource(R.drawable.placeholder).setFadeIn(true)
                        .load((ImageView) listViewItem.findViewById(R.id.thumbnailSmall), video.getThumbnailSmall());
            }

            parentContainer.addView(listViewItem);
            parentContainer.invalidate();
        }
    }

    /**
     * Binds Video objects into view_list_item rows; the array passed in backs both the
     * ArrayAdapter and the direct lookups in getView.
     */
    public class MainListAdapter extends ArrayAdapter<Object> {
        private final Context context;
        private final Object[] videos;

        public MainListAdapter(Context context, Object[] videos) {
            super(context, R.layout.view_list_item, videos);
            this.context = context;
            this.videos = videos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both branches reach the VideoViewRelativeLayout overload: the cast selects it
            // directly, and a null literal resolves to it as the more specific type, so this
            // method never calls itself.
            return convertView != null ? getView(position, (VideoViewRelativeLayout) convertView, parent) : getView(position, null, parent);
        }

        /**
         * A new row is inflated only when none is recycled; its views are found once and kept in a
         * ViewHolder tag, which recycled rows reuse. Each holder field is null-checked, so a
         * layout that lacks one of these views is tolerated.
         */
        public View getView(int position, VideoViewRelativeLayout convertView, ViewGroup parent) {
            VideoViewRelativeLayout returnedView = null;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;
            if (convertView == null) {
                convertView = (VideoViewRelativeLayout) inflater.inflate(R.layout.view_list_item, parent, false);
                assert convertView != null;
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.list_title);
                holder.seek = (TextView) convertView.findViewById(R.id.listitem_seek);
                holder.subtitle = (TextView) convertView.findViewById(R.id.list_subtitle);
                holder.author = (TextView) convertView.findViewById(R.id.list_author);
                holder.imageView = (ImageView) convertView.findViewById(R.id.thumbnailSmall);
                holder.disclosure = (ImageView) convertView.findViewById(R.id.disclosure);

                if (holder.disclosure != null) {
                    // The disclosure image is set once, at inflation, since it does not depend on
                    // the item.
                    holder.disclosure.setImageDrawable(COApplication.getAppContext().getResources().getDrawable(R.drawable.disclosure_gray));
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // instanceof is false for null, so only Video entries are bound; any other entry
            // leaves the row's content as it was.
            if (videos[position] != null && videos[position] instanceof Video) {

                Video video = (Video) videos[position];
                if (holder.seek != null) {
                    holder.seek.setText(Tools.evaluateTimeRemaining(COApplication.sharedPreferences.getInt("" + video.getId(), -1), video.getDuration()));
                }

                if (holder.title != null) {
                    holder.title.setText(Html.fromHtml(video.getTitle()));
                }

                if (holder.subtitle != null) {
                    holder.subtitle.setText(video.getSubtitle());
                }

                if (holder.author != null) {
                    // Same container-versus-playable text rule as in generateListItem.
                    if (video.getUrlVideoHD().equals("") && video.getUrlVideoSD().equals("") && video.getNumChildren() != -1) {
                        if (video.getNumChildren() > 1) holder.author.setText(video.getNumChildren() + " " + getString(R.string.videos));
                        else holder.author.setText(video.getNumChildren() + " " + getString(R.string.video));
                    } else {
                        if (video.getAuthor().equals("")) {
                            holder.author.setText(video.getDuration());
                        } else {
                            holder.author.setText(video.getDuration() + " " + getString(R.string.bullet) + " " + video.getAuthor());
                        }
                    }
                }

                if (holder.imageView != null) {
                    if (!video.getThumbnailSmall().equals("")) {
                        ImageHelper ih = new ImageHelper(COApplication.getAppContext(), COApplication.ImageLoader);
                        ih.setErrorResource(R.drawable.placeholder).setFadeIn(true)
                                .load(holder.imageView, video.getThumbnailSmall());
                    } else {
                        // A recycled row would otherwise keep the previous item's thumbnail.
                        holder.imageView.setImageResource(R.drawable.placeholder);
                    }
                }
                // Attaches the Video to the row so the row carries the item it shows.
                convertView.setVideo(video);
                convertView.invalidate();
            }
            returnedView = convertView;
            return returnedView;
        }

        /**
         * Holds a row's child views so recycled rows skip findViewById.
         */
        public class ViewHolder {

            TextView seek;
            TextView title;
            TextView subtitle;
            TextView author;
            ImageView imageView;
            ImageView disclosure;
        }
    }
}
