/*
 * Shows one episode of the current playlist, picked by the TRACK_INDEX extra, as its title,
 * formatted date and HTML description. The remaining overrides set the toolbar, navigation and
 * analytics behaviour for the base activity.
 */
package com.velvibex.elvispresley;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

/** The episode an episode row opens: its title, date and description (HTML). */
public class Podcast26476_Episode extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index refers to whatever playlist the manager holds now; a missing extra gives -1,
        // for which getItem returns null.
        AudioItem episode = Podcast26476_PlaylistManager.getCurrentPlaylist().getItem(getIntent().getIntExtra("TRACK_INDEX", -1));
        setTitle(episode.title);
        ((TextView) findViewById(R.id.title)).setText(episode.title);
        ((TextView) findViewById(R.id.date)).setText(episode.date != null ? DateUtils.formatDateTime(this, DateParser.parse(episode.date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : "");
        ((NestedScrollWebView) findViewById(R.id.description)).loadData(episode.description, "text/html", "UTF-8");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up navigation returns to the Podcast26476 screen.
        return new String[] {Podcast26476.class.getName()};
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // This is the title set from the episode in onCreate, so analytics see the episode's
        // title.
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }
}
