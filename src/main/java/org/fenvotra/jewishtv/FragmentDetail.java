/*
 * Shows a single video's detail screen, driven by a video JSON string taken from the fragment
 * arguments or from saved state. Each resume either pops the back stack with a toast when no video
 * is set, or parses the video, sends an analytics screen view, and mounts a player fragment tagged
 * "PLAYER" in the image container and a related-items list in the related container. onPause
 * removes that player and raises a paused flag, which the delayed retries in initVideoContinue
 * check so that no player is attached while the screen is in the background.
 */
package org.fenvotra.JewishTV;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import org.fenvotra.video.Video;

public class FragmentDetail extends Fragment {

    //UI
    private android.view.LayoutInflater mInflator;

    /**
     * Tab, article id and video JSON are the state round-tripped through onSaveInstanceState and
     * restoreCurrentTab; videoJson starts empty, so an unset video counts as missing in onResume.
     */
    private int currentTab;
    private int currentArticleId;
    private String videoJson = "";
    private Gson gson = new Gson();
    private boolean isFragmentPaused;

    /**
     * The arguments are only read in onResume, where restoreCurrentTab applies them over any saved
     * state.
     */
    public static FragmentDetail createWithArgs(Bundle args) {
        FragmentDetail f = new FragmentDetail();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreCurrentTab(savedInstanceState);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        restoreCurrentTab(savedInstanceState);
        setHasOptionsMenu(true);
        mInflator = inflater;

        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones restoreCurrentTab reads.
        outState.putInt("tab", currentTab);
        outState.putInt("articleId", currentArticleId);
        outState.putString("video", videoJson);
    }

    /**
     * Each value is taken only when its key is present, so a null bundle or a missing key leaves
     * the field unchanged, and a null video string never replaces videoJson.
     */
    public void restoreCurrentTab(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("tab")) {
                currentTab = savedInstanceState.getInt("tab", 0);
            }
            if(savedInstanceState.containsKey("articleId")) {
                currentArticleId = savedInstanceState.getInt("articleId", 0);
            }
            if(savedInstanceState.getString("video") != null) {
                videoJson = savedInstanceState.getString("video");
            }
        }
    }

    private void initVideo() {
        Video video = COApplication.getGson().fromJson(videoJson, Video.class);
        // When parsing yields no video, nothing follows: no screen view and no player.
        if (video != null) {
            Tracker t = COApplication.getApplication().getTracker(COApplication.TrackerName.APP_TRACKER);
            t.setScreenName(video.getTitle());
            t.send(new HitBuilders.AppViewBuilder().build());
            COApplication.UnloadMediaPlayerIfOtherId(video.getId());
            initVideoContinue();
        }
    }

    /**
     * While COApplication.ServiceStopping is true, this re-posts itself every 350 ms with no retry
     * limit; once it clears, the player is added only if the fragment isn't paused.
     */
    public void initVideoContinue() {

        Log.d("TAG", "FragmentDetail.initVideoContinue, isFragmentPaused:" + isFragmentPaused);

        // wait for the media service to finish stopping before attaching the player
        if (COApplication.ServiceStopping) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentDetail.this.initVideoContinue();
                }
            },350);
        } else {
            // A retry can fire after onPause, so this flag keeps a player from being attached to a
            // screen that has gone to the background.
            if (!isFragmentPaused) {
                Bundle args = new Bundle();
                args.putString("video", videoJson);
                Fragment fragment = FragmentPlayer.createWithArgs(args);
                FragmentActivity activity = getActivity();
                // getActivity returns null once the fragment is detached, which a late retry can
                // run into.
                if (activity != null) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.detail_imageContainer, fragment, "PLAYER")
                            .commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment videoPlayerFrag = fm.findFragmentByTag("PLAYER");
        if (videoPlayerFrag != null) {
            // The player's onPause is called directly so its pause handling runs before it is
            // removed.
            videoPlayerFrag.onPause();
            fm.beginTransaction().remove(videoPlayerFrag).commit();
        }
        isFragmentPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        isFragmentPaused = false;
        // Arguments are applied on every resume, so their values win over those restored from
        // saved state.
        restoreCurrentTab(getArguments());
        // Both branches call super.onResume; here it runs before the toast and the back-stack pop.
        if (videoJson == null || videoJson.isEmpty()) {
            super.onResume();
            Toast.makeText(getActivity(), getResources().getString(R.string.cannot_handle_link), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            initVideo();
            Bundle args = new Bundle();
            args.putInt("tab", currentTab);
            args.putBoolean("isSubList", true);
            args.putString("video", videoJson);

            android.support.v4.app.FragmentTransaction ft = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();

            Fragment fragment = new FragmentScrollerList();
            fragment.setArguments(args);
            ft.replace(R.id.related_container, fragment);
            ft.commit();

            super.onResume();
        }
    }

}
