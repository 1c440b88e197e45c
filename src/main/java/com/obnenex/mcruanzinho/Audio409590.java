package com.obnenex.mcruanzinho;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio409590 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	int trackInfoScrollY;
	AudioItem pendingItem;
	InfoLoadTask currentTask;
	volatile String lastBadHtml;
	private boolean needRefresh, refreshSpinning, playlistExpandable;
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean autoPlayPending, retainingInstance;
	private View trackInfoView;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	boolean showingTrackInfo;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private CacheBinding cacheBinding;
	private TextView trackTitleView, timeTotalView, timeCurrentView;
	private LocalBroadcastManager localBroadcastManager;
	int appNameId = -1;
	private int autoPlayTrack = -1, pendingRingtoneType = -1, pendingTrackIndex = -1;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean shareEnabled = true, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
	private int activeIconColor = -536870913, inactiveIconColor = -536870913, toolbarColor;
	private boolean showShareAction = true;
	private MenuItem refreshMenuItem;
	private boolean serviceBound = false, serviceBinding = false, cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private int lastRotation = -1;
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private CacheRefreshTask cacheRefreshTask;
	
	static boolean cachedFileExists(Audio409590 audio, String fileName) {
		return audio.audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audio.audioCacheService.getFilePath(fileName)).exists();
	}
	
	static void updateServicePlaylist(Audio409590 audio, Playlist newPlaylist) {
		if (audio.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(audio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int cursor = servicePlaylist.getCurrentIndex();
					if (cursor == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(cursor), audio.audioService.getCurrentItem())) {
						AudioItem track = audio.audioService.getCurrentItem();
						if (track != null) {
							cursor = newPlaylist.indexOf(track);
							if (cursor == -1)
								cursor = newPlaylist.indexOfUrl(track.url);
						}
						else
							cursor = -1;
					}
					if (newPlaylist.isValidIndex(cursor))
						newPlaylist.setCurrentIndex(cursor);
				}
				newPlaylist.playerState = audio.audioService.getState();
			}
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.autoStartIndex = 0;
		}
	}
	
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.LOAD",
				null, // uri
				this, Audio409590_PlaylistManager.class);
		loadIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", "Audio409590_playlist.json");
		loadIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}
	
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.EXPAND",
				null, // uri
				getApplicationContext(), Audio409590_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio409590/playlist_848535_647135_409590";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio409590_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409590_track_files);
		expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409590_track_titles);
		expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409590_track_descriptions);
		expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409590_track_types);
		expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", "Audio409590_playlist.json");
		expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}
	
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio409590));
		else {
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences sp = this.getPreferences(Activity.MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isActive)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isActive)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				adapter.getItem(position) :
				null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.autoStartIndex = 0;
			audioService.setContinuePlaying(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, // uri
					this, audioService.getClass());
			playIntent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}
	
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences sp = this.getPreferences(Activity.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putInt("listIndex", index);
					if (playlist != null) {
						spe.putString("playerState",
								playlist.playerState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}
	
	private boolean isPlayingPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			String repeatModeAsString = sp.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeAsString);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private void startRefreshAnimation() {
		refreshSpinning = false;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		else
			refreshSpinning = true;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist activePlaylist = audioService != null ?
				audioService.getPlaylist() :
				null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ?
							!activePlaylist.isSameOrderAs(playlist) :
							true))
				activePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("PLAYLIST_MODE", shuffleMode.name());
				spe.commit();
			}
		}
		if (showMsg != null && showMsg.length() > 0)
			showToast(showMsg);
	}
	
	private String buildShareText(AudioItem item) {
		String comment = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// At least a title, maybe more.
				String album, artist, year;
				album = item.album;
				artist = item.artist;
				year = item.year;
				boolean hasAlbum = album != null && album.length() > 0,
						hasArtist = artist != null && artist.length() > 0,
						hasYear = year != null && year.length() > 0;
				comment = title;
				if (hasAlbum || hasArtist || hasYear) {
					comment += " (";
					if (hasAlbum) {
						comment += album;
						if (hasArtist) {
							comment += ", " + artist;
							if (hasYear)
								comment += ", " + year;
						}
						else if (hasYear)
							comment += ", " + year;
					}
					else if (hasArtist) {
						comment += artist;
						if (hasYear)
							comment += ", " + year;
					}
					else if (hasYear)
						comment += year;
					comment += ")";
				}
				if (item.hasShareableUri()) {
					if (comment.length() > 0)
						comment += " ";
					comment += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0) {
				comment = item.url;
			}
		}
		return comment.length() > 0 ? getString(R.string.listening_to, comment) : "";
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.SAVE",
				null, // uri
				this, Audio409590_PlaylistManager.class);
		saveIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", "Audio409590_playlist.json");
		Audio409590_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			String shuffleModeAsString = sp.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeAsString);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.obnenex.mcruanzinho.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void requestSettingsWriteThenSetAs(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsRequest = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsRequest.setData(Uri.parse("package:com.obnenex.mcruanzinho"));
								startActivityForResult(settingsRequest, 50);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private boolean hasCellularService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;
		return result;
	}
	
	private boolean isNewHtml(String checkHtml) {
		boolean result = false;
		if (checkHtml != null && !checkHtml.equals(lastBadHtml)) result = true;
		return result;
	}
	
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelRes = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;			
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelRes);
	}
	
	private void stopTitleBlink() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}
	
	private void updatePlayPauseButtons(boolean enableState) {
		boolean playing = enableState && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String posStr;
					if (position != -1) {
						seekBar.setProgress(position);
						posStr = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						posStr = "0:00";
					}
					setCurrentTimeText(posStr);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ?
							TimeFormatter.format(duration) :
							"0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMsg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", repeatMode.name());
				spe.commit();
			}
		}
		if (showMsg != null && showMsg.length() > 0)
			showToast(showMsg);
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (button != null) {
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void applyToolbarColors(int iconColor) {
		if (iconColor != -1)
			activeIconColor = iconColor;
		else {
			// No dynamic icon color; fall back to the icon color of the toolbar theme.
			int themeId;
			
			themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeIconColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainTheme(this, themeId));
		}
		inactiveIconColor = activeIconColor;
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeId), activeIconColor);
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeIconColor);
	}
	
	private boolean canWriteSystemSettings() {
		boolean writeGranted;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			writeGranted = Settings.System.canWrite(this);
		else
			writeGranted = true;
		return writeGranted;
	}
	
	private void setTrackAs(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio409590.this,
												new String[]{
													Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case 1:
					applyTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void applyTrackAs(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
		else {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					}
					else {
						if (hasCellularService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(Audio409590.this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshSpinning = false;
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obnenex.mcruanzinho.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			if ("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obnenex.mcruanzinho.extra.STATE");
				intent.getIntExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obnenex.mcruanzinho.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.obnenex.mcruanzinho.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";
				setTrackTitleText(nowPlaying);
			}
			else if ("com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.obnenex.mcruanzinho.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null) {
				if (isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.autoStartIndex = 0;
					audioService.setContinuePlaying(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.autoStartIndex = 0;
					audioService.setContinuePlaying(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoadAndMerge("Audio409590_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.autoStartIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, // uri
							this, audioService.getClass());
					int mediaIndex = playlist != null ?
							playlist.getCurrentIndex() :
							0;
					intent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", mediaIndex);
					intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, // uri
							this, audioService.getClass());
					startService(intent);
				}
			}			
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, // uri
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, // uri
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, // uri
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceCause.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId  == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSystemSettings())
						setTrackAs(1, trackIndex);
					else
						requestSettingsWriteThenSetAs(1, trackIndex);
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings())
						setTrackAs(2, trackIndex);
					else
						requestSettingsWriteThenSetAs(2, trackIndex);
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings())
						setTrackAs(3, trackIndex);
					else
						requestSettingsWriteThenSetAs(3, trackIndex);
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String content = buildShareText(audioItem);
							if (content.length() == 0)
								content = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						}
						else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
					}
					else
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					if (intent != null)
						startActivity(intent);
				}
				return true;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						int requestId = IdGenerator.nextId();
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.obnenex.mcruanzinho.audio.action.PLAY",
								null, // uri
								this, AudioService.class);
						serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_ID", playlist.id);
						serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_MANAGER_PREFIX",
								Audio409590_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.TITLE", title);
						Intent loadIntent = Audio409590_PlaylistManager.createLoadIntent(this, "Audio409590_playlist.json");
						serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.url, false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD",
									null, // uri
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", true);
							intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.download(audioItem.url);
						else {
							Intent intent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD",
									null, // uri
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				return true;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.autoStartIndex = 0;
						audioService.setContinuePlaying(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, // uri
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.autoStartIndex = 0;
						audioService.setContinuePlaying(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, // uri
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case 18:
				// Reset position
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.autoStartIndex = 0;
						audioService.setContinuePlaying(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
				// Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.url);
							return true;
						}
						else {
							Intent intent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DELETE",
									null, // uri
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
							startService(intent);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio409590_activity_title);
		ViewStub stub;

		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio409590_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio409590_track_types,
					R.array.Audio409590_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio409590/playlist_848535_647135_409590";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio409590_track_files, R.array.Audio409590_track_titles,
						R.array.Audio409590_track_descriptions, R.array.Audio409590_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio409590_track_types,
						R.array.Audio409590_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio409590_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyToolbarColors(-1);
	}

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View heading, line;
		TextView contentsText;
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					contentsText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contentsText != null) {
							contentsText.setText(trackInfoArtist);
							contentsText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contentsText != null)
							contentsText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					contentsText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contentsText != null) {
							contentsText.setText(trackInfoAlbum);
							contentsText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contentsText != null)
							contentsText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					contentsText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contentsText != null) {
							contentsText.setText(trackInfoYear);
							contentsText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contentsText != null)
							contentsText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					contentsText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contentsText != null) {
							contentsText.setText(trackInfoShoutcast);
							contentsText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contentsText != null)
							contentsText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					contentsText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (contentsText != null) {
							contentsText.setText(trackInfoDescription);
							contentsText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (contentsText != null)
							contentsText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.url)) {
						pendingItem = audioItem;
						Audio409590StreamInfoCallback listener = new Audio409590StreamInfoCallback(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(new String[]{audioItem.url});
					}
					else {
						showTrackInfo(audioItem, ListenerStats.empty());
					}
				}
				else {
					pendingItem = audioItem;
					Audio409590TrackDetailsCallback listener = new Audio409590TrackDetailsCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String link = audioItem.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							String fileName;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder +
										"/" +
										link;
							}
							else
								fileName = link;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException ioe) {
							ioe.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(new Audio409590TrackInfoWithoutDetails(this, audioItem));
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(listener);
						currentTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			}
			else {
				if (uiHandler != null)
					uiHandler.post(new Audio409590TrackInfoFailure(this));
			}
		}
	}
	
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String statusText = "";
					if (stats != null && stats != ListenerStats.empty()) {
						String line_sep = System.getProperty("line.separator");
						trackInfoTitle = stats.getTitle().length() > 0 ?
								item.title + line_sep + line_sep + stats.getTitle() :
								item.title;
						statusText = (stats.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + line_sep
								+ getString(R.string.metadata_current_listeners,
								Integer.valueOf(stats.currentListeners),
								Integer.valueOf(stats.uniqueListeners)) + line_sep
								+ getString(R.string.metadata_peak_listeners,
								Integer.valueOf(stats.peakListeners)) + line_sep
								+ getString(R.string.metadata_max_listeners,
								Integer.valueOf(stats.maxListeners)) + line_sep
								+ getString(R.string.metadata_bitrate,
								Integer.valueOf(stats.bitrate));
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = statusText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!showShareAction) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem defaultItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (defaultItem != null)
					defaultItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				result = true;
				break;
			case R.id.share:
				String content = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						content = getString(R.string.listening_to, title);
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUri()) {
						if (content.length() > 0)
							content += " ";
						content += track.url;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
					content = buildShareText(playlist.getCurrentItem());
				if (content.length() == 0)
					content = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, // uri
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
					result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
					result = false;
				break;
			default:
				break;
		}

		if (!result)
			if (!super.onOptionsItemSelected(item))
				result = false;
			else
				result = true;

		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setTrackAs(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio409590_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneEnabled && hasCellularService())
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onTrackSelected(int position) {
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound &&
				!serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.obnenex.mcruanzinho.audio.action.START",
					null, // uri
					this, AudioService.class);
			intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obnenex.mcruanzinho.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlayerControls();
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio409590_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(Audio409590.this, playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.autoStartIndex = 0;
					}
					updatePlayerControls();
					if (audioService != null) {
						if (isPlayingPlaylist() &&
								audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the array resources and save the result.
				expandPlaylist();
			}
			else if ("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio409590_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(Audio409590.this, playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.autoStartIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							 
						case ERROR_SAVING:
							
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio409590_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopTitleBlink();
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ?
						View.VISIBLE :
						View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	final class CacheRefreshTask extends AsyncTask {
		Audio409590 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean notifyDataSetChanged = false;
			if (activityPlaylist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean allowDownloads = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int requestedCount = activity.playlist.size();
					for (int i=0; i < requestedCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String link = item.url;
						boolean isItemPlaying = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(link)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(link);
							if (ci.stale) {
								if (!(cacheAvailable && cachedFileExists(activity, ci.fileName))) {
									activity.audioCacheService.setStale(link, false);
									notifyDataSetChanged = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable && cachedFileExists(activity, ci.fileName))
									activity.audioCacheService.setStale(link, true);
								else
									activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
								notifyDataSetChanged = true;
							}
							CacheItem.CacheState status = ci.state;
							if (allowDownloads &&
									status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.url);
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!isPlaying || !isItemPlaying)) {
								activity.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
								notifyDataSetChanged = true;
							}
						}
						if (isPlaying && isItemPlaying) {
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									status = CacheItem.CacheState.STREAMING;
								else
									status = CacheItem.CacheState.PLAYING;
							}
							else {
								if (!activity.audioService.isPaused())
									continue;
								status = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(link, status);
							notifyDataSetChanged = true;
						}
					}
				}
				else {
					int requestedCount = activity.playlist.size();
					for (int i=0; i < requestedCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String link = item.url;
						if (activity.audioCacheService.hasItem(link)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(link);
							if (ci.stale) {
								if (cacheAvailable && cachedFileExists(activity, ci.fileName))
									continue;
								activity.audioCacheService.setStale(link, false);
							}
							else {
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheAvailable && cachedFileExists(activity, ci.fileName))
									activity.audioCacheService.setStale(link, true);
								else
									activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
							}
							notifyDataSetChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(notifyDataSetChanged);
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean notifyDataSetChanged = (Boolean) result;
			if (!isCancelled() && notifyDataSetChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this,
			"material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio409590_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(iconColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
