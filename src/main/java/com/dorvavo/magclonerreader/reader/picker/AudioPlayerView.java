/*
 * Shows a list of audio pickers and a play/pause button, and plays one picker at a time through a
 * single MediaPlayer it owns. select is the one place a player is made: it frees any earlier
 * player, prepares the Hyperlink asynchronously and starts once preparation ends, which is also
 * when the play is tracked. The prepared flag keeps the button from acting on a player still
 * preparing, and release returns the view to a no-player state while keeping the selection.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.utils.AmazonChecker;

import java.util.ArrayList;

/**
 * The reader's audio player: lists the issue's audio pickers and plays the selected one's
 * Hyperlink. Each play that starts is tracked.
 */
public class AudioPlayerView extends FrameLayout {

	private final TextView title;
	private final Button playPause;
	private final LinearLayout list;
	/**
	 * Starts empty so togglePlay can test isEmpty before setPickers has run.
	 */
	private ArrayList<Picker> pickers = new ArrayList<Picker>();
	private Issue issue;
	private Picker selected;
	private MediaPlayer player;
	private boolean prepared;

	public AudioPlayerView(Context context, ViewGroup root) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.audio_player, this, true);
		title = (TextView) findViewById(R.id.audioTitle);
		playPause = (Button) findViewById(R.id.audioPlayPause);
		list = (LinearLayout) findViewById(R.id.audioList);
		playPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePlay();
			}
		});
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void toggleVisibility() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public void setPickers(ArrayList<Picker> pickers, Issue issue) {
		this.pickers = pickers;
		this.issue = issue;
		list.removeAllViews();
		for (final Picker picker : pickers) {
			TextView row = new TextView(getContext());
			row.setText(picker.Name);
			row.setTextColor(0xFFFFFFFF);
			row.setPadding(0, 8, 0, 8);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					select(picker);
				}
			});
			list.addView(row);
		}
	}

	public boolean isSelected(Picker picker) {
		// Matches by Id rather than by reference, and is false when either side is null.
		return selected != null && picker != null && selected.Id == picker.Id;
	}

	/**
	 * Shows the player and plays the picker's audio from the start.
	 */
	public void select(final Picker picker) {
		// Frees the previous player first, so switching pickers never leaves two playing.
		release();
		selected = picker;
		title.setText(picker.Name);
		show();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
				playPause.setText(R.string.audio_pause);
				// Tracked here rather than in select, so a source that fails to prepare is not
				// counted.
				AmazonChecker.getEventTracker(getContext()).trackAudioPlayed(issue.getTitleId(),
						getResources().getConfiguration(), issue.getId(), picker.Id, false);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playPause.setText(R.string.audio_play);
			}
		});
		try {
			player.setDataSource(picker.Hyperlink);
			player.prepareAsync();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A bad data source leaves no player but keeps the selection, so the next play tap
			// tries the same picker again.
			release();
		}
	}

	private void togglePlay() {
		if (player == null) {
			// With no player, play falls back to the previous selection, else the first listed
			// picker; with neither, the tap does nothing.
			if (selected != null || !pickers.isEmpty()) {
				select(selected != null ? selected : pickers.get(0));
			}
		} else if (prepared && player.isPlaying()) {
			player.pause();
			playPause.setText(R.string.audio_play);
		} else if (prepared) {
			player.start();
			playPause.setText(R.string.audio_pause);
		}
	}

	/**
	 * Stops and frees the player; the selection stays, so play starts it again.
	 */
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		playPause.setText(R.string.audio_play);
	}
}
