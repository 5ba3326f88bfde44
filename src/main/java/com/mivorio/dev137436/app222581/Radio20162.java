/*
 * Shows the tracks of one audio playlist and controls their playback through a bound AudioService,
 * while a bound AudioCacheService keeps track of downloaded copies. The playlist is either loaded
 * from a JSON file by the Radio20162_PlaylistManager service, whose answers come back as
 * broadcasts, or built at once from four string-array resources. The playlist field is shared with
 * the service through setPlaylist, and most controls act on the service only when its playlist
 * matches this one. onStart binds both services and registers four receivers, and onStop saves,
 * unbinds and unregisters them. Context menu entries can also set a track as a system sound once
 * permissions are granted.
 */
package com.mivorio.dev137436.app222581;

import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons. It also acts as the adapter's
 * track-selection listener and its context-menu builder, so row taps and long presses on the list
 * come back here.
 */
public class Radio20162 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackSelectedListener, PlaylistAdapter.ContextMenuBuilder
{
    private static boolean initialized = true;

    /**
     * One helper is shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ReachabilityHelper helper = new MivorioActivity.ReachabilityHelper();
    /**
     * Created in onCreate. The layout manager is also what savePlaybackState reads and updateList
     * restores through the "listIndex" preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and survives recreation as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Lookup cache for the title view. playTrack and onStop set it to null, and updateNowPlaying
     * writes the service's track name only while it is null, so clearing it forces the next title
     * refresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Looked up only by resetProgress and cleared in onStop. While it is null, progress updates
     * change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Null until onCreateOptionsMenu runs with needRefresh set. startRefreshAnimation records a
     * deferred request in progressWhenReady while it is missing.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's copy of the playlist. It can be replaced by the service's instance when the
     * two match on connection, or by the manager's playlist on a LOADED or EXPANDED broadcast.
     */
    private Playlist playlist;
    /**
     * Restored from saved state or from Playlist.isExpandable. It decides whether the playlist
     * goes through the manager service (load, save, expand) or is built from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or updateList with a bound service starts track 0 and
     * then clears the flag.
     */
    private boolean pendingRefresh;
    private CacheStore cacheHandle;
    /**
     * Created together with the activity, so posted work runs on the thread that built the
     * activity. Lookup results use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet chosen; onCreate fills it from ColorNames. Share texts fall back to naming
     * this color when no track text exists.
     */
    int accentColor = -1;
    private PlayMode playerType = PlayMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set by audioServiceConnection and cleared only in onDestroy, so between onStop and the next
     * connection it may still point at the last bound service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set on connection. serviceBinding is set before bindService, so onStart does
     * not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding and reconciles the activity's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service in serviceRef, read here instead of
            // through a method on the binder.
            Radio20162.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio20162.this.serviceBound = true;
            // Does nothing unless the service's playlist matches this activity's, because
            // updateNowPlaying checks isPlaybackActive first.
            Radio20162.this.updateNowPlaying();

            // A paused service is shown by making the elapsed-time text blink.
            if ((Radio20162.this.audioService != null) && (Radio20162.this.isPlaybackActive()) && (Radio20162.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                Radio20162.this.startBlinking();
            }

            if ((Radio20162.this.playlist != null) && (Radio20162.this.audioService != null))
            {
                // Three cases. If the service holds a non-empty matching playlist, the activity
                // adopts that instance. If it holds a non-empty different one, nothing changes and
                // the service keeps playing its own list. If it holds none or an empty one, it
                // receives this activity's playlist.
                Playlist servicePlaylist = Radio20162.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (Radio20162.this.playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's instance means the current index and playback
                        // state seen by the adapter are the same object the service updates.
                        Radio20162.this.playlist = servicePlaylist;
                        Radio20162.this.audioService.type = 3;
                        Radio20162.this.audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio20162.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it gets this playlist without starting
                    // playback, since autoplay is turned off.
                    Radio20162.this.audioService.setPlaylist(Radio20162.this.playlist);
                    Radio20162.this.audioService.type = 3;
                    Radio20162.this.audioService.setAutoplay(false);
                }
                // A deferred request to start from the top is carried out only once the service is
                // reachable, which is why it waits for this callback.
                if (Radio20162.this.pendingRefresh)
                {
                    Radio20162.this.playTrack(0);
                    Radio20162.this.pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio20162.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding, makes sure the service has this screen's cache file
     * loaded, and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Radio20162.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio20162.this.cacheServiceBound = true;
            AudioCacheService cacheService = Radio20162.this.audioCacheService;
            String fileName = "Radio20162_cache.dat";
            if (fileName.length() > 0)
            {
                // If another cache file is loaded, its data is saved first and this file's name is
                // left in pendingLoadFileName. If this file is already loaded, the pending name is
                // emptied. If nothing is loaded, this file is loaded directly.
                if ((cacheService.loadedFileName != null) && (cacheService.loadedFileName.length() != 0))
                {
                    if (!fileName.equals(cacheService.loadedFileName))
                    {
                        cacheService.pendingLoadFileName = fileName;
                        cacheService.saveCache(cacheService.loadedFileName);
                    }
                    else
                    {
                        cacheService.pendingLoadFileName = "";
                    }
                }
                else
                    cacheService.loadCache(fileName);
            }
            // A new sync task starts on every cache connection. It holds the activity in a plain
            // field and is cancelled in onStop.
            Radio20162.this.cacheSyncTask = new CacheSyncTask();
            Radio20162.this.cacheSyncTask.activity = Radio20162.this;
            Radio20162.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Radio20162.this.cacheServiceBound = false;
            // cacheHandle is dropped together with the flag, since the cache it refers to belongs
            // to the departed service.
            Radio20162.this.cacheHandle = null;
        }
    };
    /**
     * The menu group of a pending set-as-sound request, which is also its permission request code,
     * and in pendingTrackIndex the track the sound will be taken from. onContextItemSelected passes
     * the menu item id as that index, and that id is the track position. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Read by onRequestPermissionsResult and onActivityResult to learn which track to set once a
     * permission comes back.
     */
    private int pendingTrackIndex = -1;
    /**
     * These four flags are checked both when the context menu is built and when an entry is
     * chosen, so clearing one removes the entry and also ignores a stale selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so registrations pair up per start and stop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The cache reconciliation started after each cache-service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When false, onCreateOptionsMenu removes the share item altogether.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    private boolean cacheServiceBound;
    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Set by onToolbarSwatchReady and used as the control bar's background.
     */
    private int toolbarColor;
    /**
     * These start values last only until applyThemeColor sets them. With color -1 and no
     * toolbar_theme attribute, themeColor keeps its start value.
     */
    private int themeColor = -536870913;
    private int darkThemeColor = -536870913;
    /**
     * Each run of the blink task shows the time view when this is true and hides it when false,
     * then flips the flag, so successive runs alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The task is scheduled and cancelled through the helper's own handler, interval and blinking
     * flag by startBlinking and stopBlinking.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run()
        {
            if (Radio20162.this.currentTimeView != null)
            {
                if (Radio20162.this.blinkVisible)
                    Radio20162.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Radio20162.this.currentTimeView.setVisibility(View.INVISIBLE);
                Radio20162.this.blinkVisible = (!Radio20162.this.blinkVisible);
            }
        }
    });
    /**
     * A refresh animation asked for before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. It is captured in onSaveInstanceState and restored
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog. showTrackInfo or the lookup listeners fill them,
     * and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. Set before showDialog(3), read in
     * onPrepareDialog(3), saved as "GettingTrackInfo", and cleared when a lookup finishes, fails
     * or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup running in the background. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's path by hasNewHtml and saved as "LastBad7Html". It is volatile, so
     * a write from one thread is seen by reads on another.
     */
    volatile String lastHtml;
    /**
     * Refreshes the seek bar and time text once a second. It re-posts itself only while the
     * service reports playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (Radio20162.this.audioService == null)
                return;
            if (Radio20162.this.seekBar != null)
            {
                int position = Radio20162.this.audioService.getPosition();
                // -1 means the service has no position. The time then shows "0:00", while the seek
                // bar is still given the raw value.
                if (position != -1)
                {
                    Radio20162.this.seekBar.setProgress(position);
                    Radio20162.this.setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    Radio20162.this.seekBar.setProgress(position);
                    Radio20162.this.setCurrentTimeText("0:00");
                }
                if (Radio20162.this.audioService.isPlaying())
                    Radio20162.this.seekBar.postDelayed(Radio20162.this.progressUpdater, 1000L);
            }
            else
            {
                int position = Radio20162.this.audioService.getPosition();
                if (position != -1)
                    Radio20162.this.setCurrentTimeText(TimeFormat.format(position));
                else
                    Radio20162.this.setCurrentTimeText("0:00");

                if (Radio20162.this.audioService.isPlaying())
                    Radio20162.this.currentTimeView.postDelayed(Radio20162.this.progressUpdater, 1000L);
            }
        }
    };

  /**
   * Returns "radio_event". Callers use it next to the analytics title when a track is played or
   * the list refreshed.
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for an item. With a title, artist, album and year are added in
   * parentheses and the path is appended when hasPath holds. Without a title, the path alone is
   * used. Example: title "Song", artist "A", no album, year "1999", hasPath true, path "p.mp3"
   * gives "Song (A, 1999) p.mp3".
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      text = item.title;
      // An empty or null title drops the artist, album and year as well, since only the path is
      // used.
      if (!(text != null && text.length() > 0)) {
        if ((item.path != null) && (item.path.length() > 0))
          text = item.path;
        else
          text = "";
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Only the parts that exist are joined with ", ". An item with only an album and year
        // gives " (Album, Year)", and one with only a year gives " (Year)".
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum)
              text += ", " + album;
            if (hasYear)
              text +=  ", " + year;
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.hasPath()) {
          if (text.length() > 0)
            text += " ";
          text += item.path;
        }
      }
    }
    // The result is always wrapped in listening_to, so even an empty text yields a non-empty
    // sentence. Callers check the raw text from this method only when it is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * The menu group is 1 for ringtone, 2 for notification and 3 for alarm, and maps to the matching
   * RingtoneManager type. If the storage permission is already granted, the sound is set at once
   * and the pending pair is cleared. Otherwise the pair is kept so that onRequestPermissionsResult
   * can finish the job.
   */
  private void checkStoragePermissionAndSet(int group, int trackIndex)
  {
    // The pair is stored before the check, so the rationale dialog can reuse pendingRequestCode as
    // the request code and onRequestPermissionsResult can read the track.
    this.pendingRequestCode = group;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
    {
      switch (group)
      {
      case 1:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      // Once the sound is set directly, no permission answer is outstanding, so the pair is
      // cleared.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
      return;
    }
    // The system returns true here when the user has refused once before without asking not to be
    // asked again, so an explanation comes first.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
    {
      showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          // The negative button and any other value drop the pending request.
          case DialogInterface.BUTTON_POSITIVE:
            // pendingRequestCode still holds the menu group, so the result arrives in
            // onRequestPermissionsResult with code 1, 2 or 3.
            ActivityCompat.requestPermissions(Radio20162.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio20162.this.pendingRequestCode);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Radio20162.this.pendingRequestCode = -1;
            Radio20162.this.pendingTrackIndex = -1;
            break;
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Radio20162.this.pendingRequestCode = -1;
          Radio20162.this.pendingTrackIndex = -1;
        }
      });
      return;
    }
    // No rationale is needed, so the system prompt is shown directly with the group as the request
    // code.
    ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
  }

  /**
   * Asks the manager service to load the playlist JSON, passing maxAge in milliseconds. The answer
   * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * latter falls back to expanding from resources.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.LOAD", null, this, Radio20162_PlaylistManager.class);
    String fileName = "Radio20162_playlist.json";
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * True only for a non-null value that differs from lastHtml; null gives false. lastHtml itself
   * is left unchanged here.
   */
  private boolean hasNewHtml(String html)
  {
    if (html != null) {
      if (html.equals(this.lastHtml))
         return false;
      return true;
    }
    return false;
  }

  /**
   * Requires a bound cache service and a non-empty path, then checks that the local file the
   * service maps the path to exists. CacheSyncTask calls it from its background thread.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getFilePath(path)).exists());
  }

  /**
   * Only the ringtone, notification and alarm types are accepted. Any other value throws,
   * including on setAsSound's error-toast paths, so callers must pass one of these.
   */
  private String getSoundTypeName(int soundType)
  {
    String name;
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
	   name = getString(R.string.ringtone);
	   return name;
    case RingtoneManager.TYPE_NOTIFICATION:
	   name = getString(R.string.notification_sound);
	   return name;
    case RingtoneManager.TYPE_ALARM:
	   name = getString(R.string.alarm_sound);
	   return name;
    }
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }

  /**
   * Runs on the lookup's completion. The task state is cleared at once, while the dialog work is
   * posted to the handler so it happens on the activity's thread: the progress dialog (id 3) is
   * removed and the info dialog (id 2) is shown with the gathered texts.
   */
  void showTrackInfo(final AudioItem resultItem, final StreamSource result)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run(){
          Radio20162.this.removeDialog(3);

          // A null result or StreamSource.none() means the stream lookup gave nothing, so only the
          // item's title and description are shown.
          if ((result != null) && (result != StreamSource.none()))
          {
            String lineSep = System.getProperty("line.separator");
            // A non-empty source name goes under the title after a blank line. For title "Morning"
            // and name "News" the title becomes "Morning", two line separators, then "News".
            if (result.getName().length() > 0)
              Radio20162.this.trackInfoTitle = resultItem.title + lineSep + lineSep + result.getName();
            else
              Radio20162.this.trackInfoTitle = resultItem.title;
	        // Online status, current and total listeners, peak, maximum and bitrate each get their
	        // own line from formatted string resources; any non-zero online value counts as
	        // online.
	        Radio20162.this.trackInfoShoutcast = (((result.online != 0) ? Radio20162.this.getString(R.string.metadata_status_online) : Radio20162.this.getString(R.string.metadata_status_offline)) + lineSep + Radio20162.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + lineSep + Radio20162.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + Radio20162.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + Radio20162.this.getString(R.string.metadata_bitrate, result.bitrate));
          }
          else
          {
            Radio20162.this.trackInfoTitle = resultItem.title;
            Radio20162.this.trackInfoShoutcast = "";
          }
          // These are emptied so that onPrepareDialog hides the artist, album and year rows for
          // stream results.
          Radio20162.this.trackInfoArtist = "";
          Radio20162.this.trackInfoAlbum = "";
          Radio20162.this.trackInfoYear = "";
          Radio20162.this.trackInfoDescription = resultItem.description;
          // A fresh result starts at the top of the description.
          Radio20162.this.trackInfoScrollY = 0;
          Radio20162.this.showingTrackInfo = true;
          Radio20162.this.showDialog(2);
          Radio20162.this.hasNewHtml(resultItem.path);
        }
      });
    }
  }

  /**
   * Writes the mode into the activity's playlist and, when bound, into the service's, then stores
   * its enum name under PLAYLIST_MODE, where getPlaylistMode reads it first. commit writes
   * synchronously. A null or empty message shows no toast.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
  {
    if (this.playlist != null)
      this.playlist.playMode = mode;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.playMode = mode;
    // The same preferences file and keys are read by getPlaylistMode and getRepeatMode, so the
    // choice outlives this activity.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app222581.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Like setPlaylistMode, but the service is told through setRepeatMode and the choice is stored
   * under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app222581.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Dismissing with
   * back or a touch outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
    // negative button uses the system "Cancel" label with the same listener
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when the caller reports playing and this activity's playlist is the one in
   * the service. Exactly one of play and pause is visible.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // isPlaybackActive is checked as well, so a playing service that belongs to another playlist
    // still shows play here.
    boolean showPause = (playing) && (isPlaybackActive());
    if (this.playButton == null)
      this.playButton = findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Explains why the app needs to change system settings. On OK it opens the system screen for
   * this package with request code 50, and onActivityResult then resumes with the storage check.
   * Any other button or a cancel drops the pending pair.
   */
  private void requestWriteSettingsPermission(int group, int trackIndex)
  {
    this.pendingRequestCode = group;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev137436.app222581"));
          Radio20162.this.startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Radio20162.this.pendingRequestCode = -1;
          Radio20162.this.pendingTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Radio20162.this.pendingRequestCode = -1;
        Radio20162.this.pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so it counts as held.
   * From API 23 the system's current answer is used.
   */
  private boolean canWriteSettings()
  {
	   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		      return true;

	   return Settings.System.canWrite(this);
  }

  /**
   * Gives the service the freshly loaded playlist while keeping its place. If the old and service
   * playlists differ and the service's does not match plist, the method returns early and the
   * service keeps its own list. Otherwise plist takes over the current index of the service's
   * track and its playback state.
   */
  private void syncPlaylistWithService(Playlist plist)
  {
	  if ((this.audioService == null) || (plist == null))
		  return;
	  Playlist servicePlaylist = this.audioService.getPlaylist();
	  if (servicePlaylist != null)
	  {
		  Playlist.invalidate();
		  Playlist current = this.playlist;
		  boolean identical;
		  // The same object, or an equal value in every listed field, counts as identical; then no
		  // index search is needed. A null activity playlist is never identical.
		  if (current == servicePlaylist)
			  identical = true;
		  else if (current instanceof Playlist)
			  identical = Values.equal(servicePlaylist.name, current.name) && Values.equal(servicePlaylist.className, current.className)
			      && Values.equal(servicePlaylist.updateMode, current.updateMode) && Values.equal(servicePlaylist.folder, current.folder)
			      && Values.equal(servicePlaylist.playMode, current.playMode) && Values.equal(servicePlaylist.timestamp, current.timestamp)
			      && Values.equal(servicePlaylist.repeatMode, current.repeatMode) && Values.equal(servicePlaylist.currentIndex, current.currentIndex)
			      && Values.equal(servicePlaylist.items, current.items) && Values.equal(servicePlaylist.file, current.file);
		  else
			  identical = false;

		  if (!identical)
		  {
			  // The service is playing something else, so it is left alone and does not receive
			  // plist.
			  if (!servicePlaylist.matches(plist))
				  return;
			  int idx = servicePlaylist.getCurrentIndex();
			  findIndex: {
				  // The service's own index is trusted when it still points at its current item.
				  // Example: index 2 holding the playing track gives plist index 2. Otherwise the
				  // track is searched for in plist.
				  if ((idx == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(idx), this.audioService.getCurrentItem())))
				  {
					  AudioItem item = this.audioService.getCurrentItem();
					  if (item != null)
					  {
						  // look for the same item first, then fall back to a path match
						  findItem: {
							  // First pass: an item equal to the service's current item. Breaking
							  // out of findItem keeps its index, while a completed loop falls
							  // through to -1.
							  if ((plist.items != null) && (item != null))
							  {
								  int size = plist.items.size();
								  for (idx = 0; idx < size; idx++)
								  {
									  if (item.equals(plist.items.get(idx)))
										  break findItem;
								  }
							  }
							  idx = -1;
						  }
						  // Second pass: the first item whose path matches case-insensitively.
						  // Breaking out of findIndex skips the reset to -1 below.
						  if (idx == -1)
						  {
							  String path = item.path;
							  if ((plist.items != null) && (path != null))
							  {
								  int size = plist.items.size();
								  for (int i = 0; i < size; i++)
								  {
									  if (path.equalsIgnoreCase(plist.items.get(i).path))
									  {
										  idx = i;
										  break findIndex;
									  }
								  }
							  }
							  idx = -1;
						  }
					  }
					  else
					  {
						  idx = -1;
					  }
				  }
			  }

			  // An index that is not valid for plist, including -1, leaves plist's current index
			  // unchanged.
			  if (plist.isValidIndex(idx))
			    plist.setCurrentIndex(idx);

		  }
		  // The playback state is copied even when the playlists were identical, so the list can
		  // show the right play state.
		  plist.playbackState = this.audioService.getPlaybackState();
	  }
	  // Reached when the service had no playlist, when the two were identical, or when they
	  // matched, so in each of these cases the service ends up holding plist.
	  this.audioService.setPlaylist(plist);
	  this.audioService.type = 3;
	  }

	  /**
	   * One Toast is reused, so quick successive messages replace each other instead of queueing.
	   */
	  private void showToast(String message)
	  {
		  if ((message == null) || (message.length() <= 0))
		      return;
		    if (this.toast == null)
		      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    if (this.toast != null)
		    {
		      this.toast.setText(message);
		      this.toast.show();
		    }
	  }


	  /**
	   * A color of -1 means the text color of the toolbar_theme theme is used. darkThemeColor is
	   * derived from themeColor through ThemeUtils.adjustColor, or equals it when no theme is
	   * found. SRC_IN tints the play, pause and stop icons while keeping their shapes, and the
	   * title and time texts take the same color.
	   */
	  private void applyThemeColor(int color)
	  {
		  if (color == -1)
		  {
			  int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			  if (themeResId != 0)
				  this.themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
		  }
		  else
		  {
			  this.themeColor = color;
		  }
		  this.darkThemeColor = this.themeColor;
		  int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		  if (themeResId != 0)
			  this.darkThemeColor = ThemeUtils.adjustColor(ThemeUtils.wrapTheme(this, themeResId), this.themeColor);
		  ImageView play = findViewById(R.id.play);
		  if (play != null)
			  play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		  ImageView pause = findViewById(R.id.pause);
		  if (pause != null)
			  pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		  TextView title = findViewById(R.id.track_title);
		  if (title != null)
			  title.setTextColor(this.themeColor);
		  TextView time = findViewById(R.id.time_current);
		  if (time != null)
			  time.setTextColor(this.themeColor);
		  ImageView stop = findViewById(R.id.stop);
		  if (stop != null)
			  stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	  }

	  /**
	   * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
	   * telephony available for a ringtone. Only then is SetRingtoneService started.
	   */
	  private void setAsSound(int trackIndex, int soundType)
	  {
		    // The check compares with "mounted", the value Environment reports for usable external
		    // storage. Read-only storage is refused here.
		    if ("mounted".equals(Environment.getExternalStorageState())) {
		        if (this.playlist != null)
		        {
		          AudioItem item;
		          // An out-of-range index yields no item and leads to the could-not-get-item toast
		          // instead of an exception.
		          if (this.playlist.isValidIndex(trackIndex))
		            item = this.playlist.getItem(trackIndex);
		          else
		            item = null;
		          if (item != null)
		          {
		            // A live stream has no file that could become a sound.
		            if (item.type.isStream())
		            {
		              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		            }
		            else if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
		            {
		              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            }
		            else
		            {
		              // SetRingtoneService gets the item, the playlist's folder and the
		              // RingtoneManager type. It answers with RINGTONE_SET or ERROR broadcasts,
		              // which SetRingtoneReceiver listens for.
		              Intent intent = new Intent(this, SetRingtoneService.class);
		              intent.putExtra("com.mivorio.dev137436.app222581.SetRingtoneService.AUDIO_ITEM", item);
		              intent.putExtra("com.mivorio.dev137436.app222581.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		              intent.putExtra("com.mivorio.dev137436.app222581.SetRingtoneService.RINGTONE_TYPE", soundType);
		              startService(intent);
		            }
		          }
		          else
		          {
		            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		          }
		        }
		        else
		        {
		          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		    }
		    else
		    {
		      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		    }
	  }

  /**
   * Clears the track info fields and the description's scroll offset before a lookup fills them.
   */
  void resetTrackInfo()
  {
    this.trackInfoTitle = "";
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoShoutcast = "";
    this.trackInfoDescription = "";
    this.trackInfoScrollY = 0;
  }

  /**
   * Brings an info dialog that is already built back to the top of its text; showDialog(2) then
   * fills it through onPrepareDialog.
   */
  void updateTrackInfoViews()
  {
    ScrollView scrollView = this.trackInfoView != null ? this.trackInfoView.findViewById(R.id.scrollview) : null;
    if (scrollView != null)
      scrollView.scrollTo(0, this.trackInfoScrollY);
  }

  /**
   * The view is looked up lazily, so the method can run before or after onStop cleared other
   * cached views. A missing view makes it do nothing.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = findViewById(R.id.time_current);
    if (this.currentTimeView == null) {
      return;
    }
    this.currentTimeView.setText(text);
  }

  /**
   * Moves the playlist cursor, then plays only if the adapter has an item at the index and the
   * service reference is set. Otherwise just the cursor changes. The service receives this
   * playlist and a play intent carrying TRACK_INDEX.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    // The item is taken from the adapter's playlist rather than this.playlist, so a list the
    // adapter has not received yet cannot be played from.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null)
      item = adapter.items != null ? adapter.items.getItem(index) : null;
    else
      item = null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.type = 3;
      this.audioService.setAutoplay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app222581.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view makes updateNowPlaying write the new track name, since it sets
      // the title only while this field is null.
      this.trackTitleView = null;

      // With a reference but no live binding, after a disconnect for example, the same intent is
      // bound again.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // The now-playing update happens in onServiceConnected once the binding completes.
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateNowPlaying();
      }
    }
  }

  /**
   * statusText is updated even when no title view exists, so the text is saved and can be restored
   * later.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = findViewById(R.id.track_title);
    if (this.trackTitleView != null)
    	this.trackTitleView.setText(title);
  }

  /**
   * The Radio20162 playlist skeleton, with file, update mode, sort and repeat modes and class
   * name, is put in the manager's static slot before the EXPAND request. That request carries the
   * ids of the four track arrays and asks for a save afterwards. The refresh animation runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio20162_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistFile = "Radio20162/radio_playlist_222581_137436_20162";
    expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    expander.sortOrder = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Radio20162_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio20162_track_files);
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio20162_track_titles);
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio20162_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio20162_track_types);
    String playListName = "Radio20162_playlist.json";
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", playListName);
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The first call creates the adapter with this activity as context, track listener and menu
   * builder; later calls only swap its playlist. The scroll position saved by savePlaybackState is
   * restored each time.
   */
  private void updateList()
  {
    if (this.recyclerView == null) {
      return;
    }
    int index = 0;
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }

    // An automatic start from track 0 happens only if the service is stopped, or paused on a
    // different playlist; a paused matching playlist is left to resume. The request is cleared
    // either way once the service is bound.
    if ((this.pendingRefresh) && (this.playlist != null) && (this.audioService != null)) {
      boolean isMatch = this.playlist.matches(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isMatch))) {
        playTrack(0);
      }
      this.pendingRefresh = false;
    }
  }

  /**
   * Order of precedence: the stored preference, then the activity's playlist, then the service,
   * then SEQUENTIAL. Example: nothing stored, no playlist yet, service bound gives the service's
   * mode. A stored name that is not a constant makes valueOf throw.
   */
  private Playlist.PlaylistMode getPlaylistMode() {
    String stored = getSharedPreferences("com.mivorio.dev137436.app222581.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    Playlist.PlaylistMode m = stored != null ? Playlist.PlaylistMode.valueOf(stored) : null;
    if (m == null) {
      if (this.playlist != null)
        m = this.playlist.playMode;
      else if (this.audioService != null)
        m = this.audioService.getPlaylistMode();
      else
        m = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return m;
  }

  /**
   * Only the stored preference is consulted, and it falls back to OFF. An unknown stored name
   * makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    String stored = getSharedPreferences("com.mivorio.dev137436.app222581.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
    return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
   * playback state name and current track. These go to the activity's own preferences, not the
   * shared mode file.
   */
  private void savePlaybackState() {
    if (this.layoutManager == null)
      return;
    int vpos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (vpos == -1)
      vpos = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", vpos);
        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True when the service's playlist matches this activity's, whether or not anything is playing.
   * Most controls and the service receiver use it to ignore a service that is busy with another
   * playlist.
   */
  private boolean isPlaybackActive() {
    if (this.audioService == null)
      return false;
    if (this.playlist == null) {
      return false;
    }
    boolean playing = this.playlist.matches(this.audioService.getPlaylist());
    return playing;
  }

  /**
   * When the service is unavailable, the device is assumed to have a phone.
   */
  private boolean hasPhoneService() {
    boolean phoneService = true;
    TelephonyManager mgr = (TelephonyManager)getSystemService("phone");
    if (mgr == null) {
      phoneService = true;
    }
    else {
      int phoneType = mgr.getPhoneType();
      phoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return phoneService;
  }

  /**
   * Expands the refresh item's action view while the item exists. Otherwise the request is
   * remembered in progressWhenReady and replayed when the options menu is created.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressWhenReady = false;
    }
    else {
      this.progressWhenReady = true;
    }
  }

  /**
   * The deferred request is cleared even when no menu item exists yet, so a later menu creation
   * does not start the animation.
   */
  void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  /**
   * Cancels the pending blink and leaves the time text visible. When currentTimeView is null,
   * nothing is cancelled and the helper stays marked as blinking.
   */
  private void stopBlinking() {
    if ((this.blinkHelper != null) && (this.currentTimeView != null)) {
      BlinkHelper blinker = this.blinkHelper;
      blinker.handler.removeCallbacks(blinker.task);
      blinker.blinking = false;
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The blinking flag keeps repeated Paused events from scheduling a second chain of blink tasks.
   */
  private void startBlinking() {
    if (this.blinkHelper != null) {
      BlinkHelper blinker = this.blinkHelper;
      if (!blinker.blinking) {
        blinker.handler.postDelayed(blinker.task, blinker.interval);
        blinker.blinking = true;
      }
    }
  }

  /**
   * Also looks up the seek bar if onStop had cleared it, so a stop rewinds both the bar and the
   * time text.
   */
  private void resetProgress() {
    if (this.seekBar == null)
      this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Only for the service's matching playlist: writes the track name if the title cache was
   * cleared, shows the current position, and starts the once-a-second updater while playing.
   * Without a track the time shows "0:00". Play and pause buttons are then set from the service's
   * state.
   */
  private void updateNowPlaying() {
    if ((this.audioService == null) || (!isPlaybackActive()))
      return;
    if (this.audioService.hasTrack()) {
      if (this.trackTitleView == null) {
        setTrackTitle(this.audioService.getTrackName());
      }
      int position = this.audioService.getPosition();
      if (position != -1)
        setCurrentTimeText(TimeFormat.format(position));
      else
        setCurrentTimeText("0:00");
      if ((this.audioService.isPlaying()) && (this.currentTimeView != null))
        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
    }
    else {
      setCurrentTimeText("0:00");
    }

    updatePlayPauseButtons(this.audioService.isPlaying());
  }

  /**
   * The playlist goes through the manager's static slot and is written to the JSON file named
   * here. The resulting PLAYLIST_SAVED broadcast is ignored by PlaylistManagerReceiver.
   */
  private void savePlaylist() {
    String playListName = "Radio20162_playlist.json";
    Intent intent = new Intent("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.SAVE", null, this, Radio20162_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", playListName);
    Radio20162_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void onTrackSelected(int position)
  {
    // Negative positions are ignored, so a row that has no adapter position yet cannot start
    // playback.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its group as the action and the track position as its item id;
   * onContextItemSelected reads the position back from that id. The info entry is added only when
   * the position has an item, and the ringtone entry also needs a phone.
   */
  @Override
  public final void buildTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position)))
      return;
    AudioItem item = this.playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneAllowed) && (hasPhoneService()))
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio20162_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The class names of this screen's parents come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
   * storage step runs next. Otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts it at the current index. Pause and stop
   * only send actions. Previous and next go to the service when it owns this playlist, and
   * otherwise move the local cursor and redraw the list without starting playback.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();

    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.type = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Without a playlist the service is asked for index 0.
        intent.putExtra("com.mivorio.dev137436.app222581.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev137436.app222581.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }

    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlaybackActive()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.playlist != null) {
        // The cursor moves without playback, so the adapter is redrawn to show the new current
        // row.
        this.playlist.moveToPrevious();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaybackActive()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles between
      // the two.
      if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Each press moves one step through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
      // toast naming the new mode. Without a playlist the cycle starts from OFF.
      Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeat)
      {
      default:
        break;
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * The item id carries the track position, as set up by buildTrackContextMenu, so -1 and unknown
   * groups go to the base class. Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13
   * download or cancel, 14 to 18 control playback, and 19 deletes a cached copy. A handled group
   * returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();
    if (position == -1)
      return super.onContextItemSelected(menuItem);
    switch (menuItem.getGroupId())
    {
      case 1:
        if (this.ringtoneAllowed)
        {
          // Writing system settings is checked before storage, so a missing write permission takes
          // the user to the settings screen first, and storage is asked for after returning.
          if (canWriteSettings())
            checkStoragePermissionAndSet(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (this.notificationAllowed)
        {
          if (canWriteSettings())
            checkStoragePermissionAndSet(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (this.alarmAllowed)
        {
          if (canWriteSettings())
            checkStoragePermissionAndSet(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;
      case 4:
        if (this.shareAllowed)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
              String text = getNowPlayingText(item);
              String shareText = text;
              // An empty item text is replaced by a sentence naming the accent color.
              if (text.length() == 0) {
			       shareText = getString(R.string.listening_to, ColorNames.nameOf(this, this.accentColor));
              }
			  intent = new Intent("android.intent.action.SEND");
			  intent.setType("text/plain");
		      intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            item.type.isStream();
            // showDialog(3) shows the progress dialog, and its onPrepareDialog starts the lookup
            // for this item.
            this.pendingTrackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);
          // Only downloadable, non-stream items can be downloaded. The bound service is used
          // directly; otherwise the cache service is started with a DOWNLOAD intent.
          if ((item != null) && (item.isDownloadable()) && (!item.type.isStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(item.path, false, true);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev137436.app222581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", item.path);
              // With AUTOPLAY set, the DOWNLOADED broadcast makes AudioCacheServiceReceiver start
              // the track once it is cached.
              intent.putExtra("com.mivorio.dev137436.app222581.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(item.path, false, false);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev137436.app222581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", item.path);
            intent.putExtra("com.mivorio.dev137436.app222581.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            AudioCacheService service = this.audioCacheService;
            String path = item.path;
            if ((service.cache != null) && (path != null) && (path.length() > 0))
            {
              CacheItem.CacheStatus status = service.cache.getStatus(path);
              // Taken together, the two tests send a cancel only for a path whose status is
              // DOWNLOADING.
              if ((status != CacheItem.CacheStatus.QUEUED) && (status == CacheItem.CacheStatus.DOWNLOADING))
              {
                // The cancel goes through the cache service's own context to FileDownloader with
                // the track's path.
                Intent intent = new Intent("com.mivorio.dev137436.app222581.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", path);
                service.startService(intent);
              }
            }
          }
        }
        break;
      case 14:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop (group 17) act only when the service plays this playlist and the chosen
        // track is available; they affect whatever the service is currently playing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isTrackAvailable(position)))
        {
          this.audioService.type = 3;
          this.audioService.setAutoplay(false);
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isTrackAvailable(position)))
        {
          this.audioService.type = 3;
          this.audioService.setAutoplay(false);
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        // Rewinds a track. If the service owns this playlist and the track is available, the
        // service is reset and the saved cache position zeroed. Otherwise only the cache position
        // is zeroed, when the cache service is bound. The list is redrawn if either happened.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean reset;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isTrackAvailable(position)))
          {
            this.audioService.type = 3;
            this.audioService.setAutoplay(false);
            this.audioService.reset();
            if (this.audioCacheService != null)
              this.audioCacheService.setProgress(this.playlist.getItemPath(position), 0);
            reset = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getItemPath(position), 0);
            reset = true;
          }
          else
          {
            reset = false;
          }
          if (reset)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            // With the cache service bound the file is deleted directly; otherwise a DELETE intent
            // starts the service with the path.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCachedFile(item.path);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev137436.app222581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", item.path);
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Builds the controls, restores saved state, then gets the playlist. If the manager is not
   * already expanding, an expandable playlist is loaded from its file and a plain one is built at
   * once from resources. If the manager is expanding, only the flags and the refresh animation are
   * set up.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio20162_activity_title);
    boolean trackInfoOpen;
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      // The control bar layout is swapped into the stub before inflating, so the screen shares the
      // audio_main layout with other players.
      stub.setLayoutResource(R.layout.radio_controls);
      // The inflated controls keep the id given in their own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and gets this activity as its click listener; a button missing
    // from the layout is skipped.
    if (this.playButton == null)
      this.playButton = findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = findViewById(R.id.stop);
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    this.recyclerView = findViewById(R.id.recycler);

    // Fixed size tells RecyclerView that content changes do not change the list's own size, so it
    // can skip relayout.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.accentColor == -1) {
      this.accentColor = ColorNames.nameOf(this);
    }
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // a pending track info request counts like a visible track info dialog
      trackInfoOpen = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the title through setTrackTitle fills the title view at once, before any service
      // connection.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoOpen = false;
    }

    // A refresh request never survives recreation.
    this.pendingRefresh = false;

    if (!Radio20162_PlaylistManager.isExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        long maxAge = 0L;
        // A day in milliseconds is the normal maximum age of the saved playlist. It drops to 0
        // when a track info dialog was showing or pending before recreation.
        if ((!this.showingTrackInfo) && (!trackInfoOpen))
          maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistFile = "Radio20162/radio_playlist_222581_137436_20162";
        expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Radio20162_track_files);
        String[] titles = res.getStringArray(R.array.Radio20162_track_titles);
        String[] descrs = res.getStringArray(R.array.Radio20162_track_descriptions);
        String[] types = res.getStringArray(R.array.Radio20162_track_types);

        expander.expandedItems = null;
        expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;

        expand: {
          // The four arrays must all exist and have equal lengths. Example: 5 files with 4 titles
          // leave expandedItems null, while timestamp and DONE are still set.
          if ((files != null) && (titles != null) && (descrs != null) && (types != null) && (files.length == titles.length) && (files.length == descrs.length) && (files.length == types.length))
          {
            expander.expandedItems = new ArrayList<>(files.length);
            int count = files.length;

            for (int i = 0; i < count; i++)
            {
              if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED)
                break expand;
	            String filePath = files[i];
	            // Each type string must be the exact name of a TrackType constant, or valueOf
	            // throws and onCreate fails.
	            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
	            AudioItem.Builder builder = new AudioItem.Builder();
	            builder.path = filePath;
	            builder.title = titles[i];
	            builder.description = descrs[i];
	            builder.type = trackType;
	            AudioItem item = builder.build();
	            expander.expandedItems.add(item);
            }
          }
          expander.timestamp = System.currentTimeMillis();
          expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
        }

        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.sortOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The built playlist goes straight to the list, since no manager broadcast will come for
        // it.
        this.playlist = expander.build();
        updateList();
      }
    }
    else {
      // With saved state the flags were already restored above; only a fresh start recomputes them
      // while the manager is busy.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this);
        this.needRefresh = this.playlistExpandable;
      }

      if (Radio20162_PlaylistManager.isLoadingOrExpanding(this))
        startRefreshAnimation();
    }

    // The hardware volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Passes the contentAdLayout view to ActivityTracker.track for this screen.
    ActivityTracker.track(this, findViewById(R.id.contentAdLayout));

    // "window" is the window service name; the rotation is read from its default display.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may replace them later.
    applyThemeColor(-1);
  }

  /**
   * Id 2 is the track info dialog. Its view is kept in trackInfoView for onPrepareDialog, and OK
   * or cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog; cancelling it
   * stops the lookup and discards the dialog. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Radio20162.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Radio20162.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (Radio20162.this.trackInfoTask != null)
          {
              Radio20162.this.trackInfoTask.cancel(true);
              Radio20162.this.trackInfoTask = null;
              Radio20162.this.pendingTrackInfoItem = null;
              // removeDialog drops the managed instance, so it is not shown again on recreation
              // and the next lookup gets a new one.
              Radio20162.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Share is forced into the toolbar with its icon, or removed when shareMenuVisible is false.
   * Refresh stays only when needRefresh holds, and a deferred animation starts once its item
   * exists. The base class's three-argument variant finishes the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareItem;
    if (this.shareMenuVisible) {
      shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefresh) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        startRefreshAnimation();
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Only the lookup and the service reference are dropped here; unbinding and unregistering have
   * already been done in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
  }

  /**
   * Returns true when handled here; otherwise the base class gets the item. The shuffle entries
   * deliberately return false after setting the mode, so the base class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    switch (item.getItemId())
    {
    case R.id.share:
    	String sharetext = "";
          // The share text prefers the service: its track name, unless it is the no_track
          // placeholder, followed by the current item's path. Without a track in the service, the
          // playlist's current item is used. An empty result names the accent color.
          if ((this.audioService != null) && (this.audioService.hasTrack()))
          {
            String trackName = this.audioService.getTrackName();
            if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
              sharetext = getString(R.string.listening_to, trackName);
            AudioItem currentTrack = this.audioService.getCurrentItem();
            if ((currentTrack != null) && (currentTrack.hasPath())) {
              if (sharetext.length() > 0) {
                sharetext += " ";
              }
              sharetext += currentTrack.path;
            }
          }
          else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
          {
            sharetext = getNowPlayingText(this.playlist.getCurrentItem());
          }

          String shareText = sharetext;
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ColorNames.nameOf(this, this.accentColor));
          }

          Intent sendIntent = new Intent("android.intent.action.SEND");
          sendIntent.setType("text/plain");
          sendIntent.putExtra("android.intent.extra.TEXT", shareText);
          startActivity(sendIntent);
          consumed = true;
          break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      consumed = true;
      break;
    case R.id.refresh:
      // The scroll position and current track are saved before the playlist is expanded again.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      consumed = true;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
      consumed = false;
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      consumed = false;
      break;

    // The repeat entries work only with a playlist; without one they fall through to the base
    // class.
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
      else {
        consumed = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
      else {
        consumed = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
      else {
        consumed = false;
      }
      break;
    case R.id.goto_current_track:
      // Scrolls to the current track, or shows a toast when there is no playlist, no current item
      // or no layout manager.
      if ((this.playlist != null) && (this.playlist.hasCurrentItem()) && (this.layoutManager != null))
        this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      consumed = true;
      break;
    case R.id.video_feed:
      startActivity(new Intent(this, VideoFeedActivity.class));
      consumed = true;
      break;
    default:
      consumed = false;
      break;
    }
    return (consumed) || (super.onOptionsItemSelected(item));
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saved on every pause, so updateList can restore the scroll position when the activity comes
    // back.
    savePlaybackState();

    this.retainedInstance = false;
  }

  /**
   * Id 2 fills the info dialog. Each of artist, album, year, stream statistics and description has
   * a heading, a divider line and a text, all three shown only when the value is non-empty. Id 3
   * starts the lookup for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView tv;
    View heading;
    View line;
    if (id == 2) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        tv = this.trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            tv.setText(this.trackInfoTitle);
          else {
            // An empty title still shows the track_has_no_title text, so the title row never
            // collapses.
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        heading = this.trackInfoView.findViewById(R.id.artist_heading);
        line = this.trackInfoView.findViewById(R.id.artist_line);
        tv = this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(this.trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        tv = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(this.trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        tv = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(this.trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(this.trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        tv = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(this.trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, Radio20162.this.trackInfoScrollY);
                  }
                });
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Streams are looked up by path through StreamCallbacks. Other items are read from an asset
      // file descriptor or from their path, and the result goes to TrackInfoLoadListener. Each
      // task is kept in trackInfoTask so it can be cancelled.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isStream()) {
          // A stream is looked up only when its path differs from lastHtml. Otherwise the info
          // dialog shows only its title and description, with no stream statistics.
          if (hasNewHtml(item.path)) {
            this.pendingTrackInfoItem = item;
            StreamCallbacks streamCallbacks = new StreamCallbacks(new StreamSourceListener(this, item));
            this.trackInfoTask = streamCallbacks;
            streamCallbacks.execute(item.path);
          }
          else {
            // No new lookup is made for this stream; TrackInfoResetRunnable receives the activity
            // and item on the handler instead.
            this.handler.post(new TrackInfoResetRunnable(this, item));
          }
        }
        else
        {
          this.pendingTrackInfoItem = item;
          TrackInfoCallback callback = new TrackInfoLoadListener(this, item);
          if (item.isAsset())
          {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
            this.trackInfoTask = assetTrackInfoTask;
            try
            {
              String assetFileName = item.path;
              // A screen made anew may prepare this dialog before its playlist is back.
              String trackFolder = this.playlist != null ? this.playlist.folder : null;
              if ((trackFolder != null) && (!"".equals(trackFolder)))
                assetFileName = trackFolder + "/" + assetFileName;
              AssetFileDescriptor afd = getAssets().openFd(assetFileName);
              assetTrackInfoTask.execute(afd);
            }
            catch (IOException e)
            {
              // If opening the asset fails, the lookup state is cleared and the progress dialog is
              // replaced by the unable_to_get_track_info toast.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;
	              if (this.handler != null) {
	                this.handler.post(new TrackInfoErrorRunnable(this));
	              }
            }
          }
          else{
            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
            this.trackInfoTask = urlTask;
            urlTask.execute(item.path);
          }
        }
      }
      else if (this.handler != null)
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Radio20162.this.removeDialog(3);
            Radio20162.this.showToast("No item was selected");
          }
        });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the menu groups sent by checkStoragePermissionAndSet, and they
   * map to the ringtone, notification and alarm types. The track index comes from pendingTrackIndex. An empty result
   * array means the request was interrupted, so nothing is set. The pending pair is cleared on
   * every path, including codes this class does not handle.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed on restart. The manager's last status decides: after
   * EXPANDED the playlist is expanded again, after SAVED it is reloaded with a one-day maximum
   * age, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      ActivityTracker.resume();
      PlaylistStatus status = Radio20162_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change. onPause clears the mark
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The description scroll offset is read from the live dialog only while it is showing; otherwise
   * the key is left out and onCreate falls back to 0. The remaining fields are written as they
   * are, nulls included.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View v = this.trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        this.trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  /**
   * Reads the default play mode, binds the audio service unless bound or binding, binds the cache
   * service, and registers the four receivers. updateNowPlaying then returns at once on a first
   * start, and after a restart it uses the reference kept from the earlier binding.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev137436.app222581.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev137436.app222581.extra.PLAYER_TYPE", 3);
      // Binding does not run onStartCommand, so the START action and PLAYER_TYPE extra reach the
      // service only through onBind.
      bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheServiceBound turns true only when the connection arrives.
    if (!this.cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

    if (this.audioServiceReceiver == null)
    {

    	// Service broadcasts for state, now-playing text, position, track change and errors all go
    	// to one AudioServiceReceiver.
    	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.broadcast.STATE_CHANGED");

    	filter.addAction("com.mivorio.dev137436.app222581.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev137436.app222581.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev137436.app222581.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev137436.app222581.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, filter);
    }

    if (this.ringtoneReceiver == null)
    {
      // Results of SetRingtoneService, started by setAsSound.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app222581.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }

    }

    if (this.playlistReceiver == null)
    {
      // Every manager outcome for this screen's playlist: loaded, not loaded, saved, expanded and
      // error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, filter);
    }

    if (this.audioCacheReceiver == null)
    {
      // Cache outcomes that can carry the AUTOPLAY extra used by AudioCacheServiceReceiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(this.audioCacheReceiver, filter);
    }

    updateNowPlaying();
  }

  /**
   * An expandable playlist is saved unless the manager is already saving or expanding. The sync
   * task is cancelled, both services unbound, the receivers unregistered, and the cached title and
   * seek bar views dropped. The audio service is unbound even if its connection never arrived.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio20162_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      // Cancelling lets the background loop stop early, and onPostExecute then skips the redraw.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBinding)
    {

      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.audioCacheReceiver != null)
    {
      unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    // Stops the animation and clears any deferred request, so a later menu does not start it.
    stopRefreshAnimation();
  }

  /**
   * A toolbarColor of -1 leaves the control bar background unchanged. textColor goes to applyThemeColor, where -1
   * means the color is taken from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    // The base class calls this with the colors it picked for the toolbar.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout llControls = findViewById(R.id.music_controls);
      if (llControls != null) {
        llControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Supplies the layout for the base class's content-view hook; the control bar stub inside it is
   * filled in onCreate.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * A download started with autoplay (DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY) plays its
   * track, as a tap on the track's row does.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    /**
     * Ignores broadcasts without AUTOPLAY true or when there is no playlist. Otherwise it plays
     * the first item whose path equals FROM_URI, compared case-sensitively, through
     * onTrackSelected.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String fromUri = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
      if ((Radio20162.this.playlist == null) || (!intent.getBooleanExtra("com.mivorio.dev137436.app222581.extra.AUTOPLAY", false)))
        return;
      for (int i = 0; i < Radio20162.this.playlist.size(); i++)
        if (fromUri.equals(Radio20162.this.playlist.getItemPath(i)))
        {
          Radio20162.this.onTrackSelected(i);
          return;
        }
    }
  }

  /**
   * Runs on a background thread and brings cache entries in line with the files and the service.
   * Completed entries whose files are gone are marked incomplete, queued entries start downloading
   * on Wi-Fi, and stale PLAYING or STREAMING marks become STOPPED. The current track gets
   * STREAMING, PLAYING or PAUSED. It returns whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio20162 activity;

    CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] param)
    {
      boolean changed = false;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        String storageState = Environment.getExternalStorageState();
        // Read-only storage still counts, since only the file's existence is checked.
        boolean storageReady = ("mounted".equals(storageState)) || ("mounted_ro".equals(storageState));
        boolean wifiReady = NetworkChecker.isWifiConnected();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem currentItem;

          currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();

          // isCancelled is checked on each pass, so onStop can end the loop part way.
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item == null)
              continue;
            String itemPath = item.path;
            boolean isCurrentlyPlayingTrack = false;
            if ((currentItem != null) && (item.path != null) && (currentItem.path != null))
              isCurrentlyPlayingTrack = AudioItem.normalizePath(item.path).equalsIgnoreCase(AudioItem.normalizePath(currentItem.path));
            if (this.activity.audioCacheService.contains(itemPath))
            {
              CacheItem cacheItem = this.activity.audioCacheService.getItem(itemPath);
              if (cacheItem.completed)
              {
                boolean available = false;
                if ((storageReady) && (this.activity.isCachedFileAvailable(itemPath)))
                  available = true;
                if (!available)
                {
                  this.activity.audioCacheService.setCompleted(itemPath, false);
                  changed = true;
                }
              }
              CacheItem.CacheStatus status = cacheItem.status;
              // Queued items are downloaded only on Wi-Fi and only when downloadable and not
              // streams, without autoplay.
              if ((wifiReady) && (status == CacheItem.CacheStatus.QUEUED))
              {
                if ((item.isDownloadable()) && (!item.type.isStream()))
                  this.activity.audioCacheService.startDownload(item.path, false, false);
              }
              else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentlyPlayingTrack)))
              {
                this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }
            // The playing track's status is written on every pass, which can replace the STOPPED
            // or QUEUED handling above for that track.
            if ((isCurrentPlaylist) && (isCurrentlyPlayingTrack))
              if (this.activity.audioService.isPlaying())
              {
                if (this.activity.audioService.isStreaming())
                {
                  this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.STREAMING);
                  changed = true;
                }
                else
                {
                  this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.PLAYING);
                  changed = true;
                }
              }
              else if (this.activity.audioService.isPaused())
              {
                this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.PAUSED);
                changed = true;
              }
          }
        }
        else
        {
          // Without the audio service only missing files are checked; no playback statuses change.
          int count = this.activity.playlist.size();
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item == null)
              continue;
            String path = item.path;
            if (this.activity.audioCacheService.contains(path))
            {
              CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
              if (!cacheItem.completed)
                continue;
              boolean available = false;
              if ((storageReady) && (this.activity.isCachedFileAvailable(path)))
                available = true;
              if (available)
                continue;
              this.activity.audioCacheService.setCompleted(path, false);
              changed = true;
            }
          }
        }
      }
      else if (this.activity.playlist != null) {
    	  AudioCacheService service = this.activity.audioCacheService;
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread. A cancelled task, or one that changed nothing, leaves the list
     * alone.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Mirrors the service's broadcasts in the controls. All broadcasts are ignored while the service
   * plays another playlist, and unknown or missing state names are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!Radio20162.this.isPlaybackActive())
          return;
        if ("com.mivorio.dev137436.app222581.broadcast.STATE_CHANGED".equals(action)) {
          AudioService.PlaybackState state;
          String stateName = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app222581.extra.PLAYER_TYPE", 0);
          if (stateName == null)
            return;
          try {
            state = AudioService.PlaybackState.valueOf(stateName);
          }
          catch (IllegalArgumentException e) {
            return;
          }
         switch (state) {
          // Preparing shows the new track name, the pause button and a zeroed position while the
          // stream or file is opened.
          case Preparing:
            if (Radio20162.this.audioService != null)
              Radio20162.this.setTrackTitle(Radio20162.this.audioService.getTrackName());
            Radio20162.this.updatePlayPauseButtons(true);
            Radio20162.this.stopBlinking();
            if (Radio20162.this.seekBar != null)
              Radio20162.this.seekBar.setProgress(0);
            Radio20162.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
                Radio20162.this.resetProgress();
                Radio20162.this.updatePlayPauseButtons(false);
                Radio20162.this.stopBlinking();
                // A stop clears the title unless it is already the no_track placeholder.
                if ((Radio20162.this.statusText != null) && (!Radio20162.this.statusText.equals(Radio20162.this.getString(R.string.no_track))))
              Radio20162.this.setTrackTitle("");
            break;
          case Playing:
        	  Radio20162.this.updateNowPlaying();
              Radio20162.this.updatePlayPauseButtons(true);
              Radio20162.this.stopBlinking();
            break;
          case Paused:
        	  Radio20162.this.updatePlayPauseButtons(false);
              Radio20162.this.startBlinking();
              break;
          default:
              break;
          	}
              // Every recognised state ends with a redraw, so the rows show the new playback
              // state.
              RecyclerView.Adapter adapter = Radio20162.this.recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
      }
          else if ("com.mivorio.dev137436.app222581.broadcast.POSITION_CHANGED".equals(action)) {
              if (Radio20162.this.seekBar != null) {
                  // The position comes from the SEEK_POSITION extra, 0 when it is missing, and
                  // drives both the bar and the time text.
                  int position = intent.getIntExtra("com.mivorio.dev137436.app222581.extra.SEEK_POSITION", 0);
                  Radio20162.this.seekBar.setProgress(position);
                  Radio20162.this.setCurrentTimeText(TimeFormat.format(position));
              }
              else {
                  int position = intent.getIntExtra("com.mivorio.dev137436.app222581.extra.SEEK_POSITION", 0);
                  Radio20162.this.setCurrentTimeText(TimeFormat.format(position));
              }
          }
          else if ("com.mivorio.dev137436.app222581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.NOW_PLAYING_TEXT");
              // An empty text becomes the no_track placeholder. A non-empty text is blanked while
              // the service is stopped and the title already shows something other than no_track.
              if ((nowPlaying == null) || (nowPlaying.length() == 0))
              {
              	nowPlaying = Radio20162.this.getString(R.string.no_track);
              }
              else {
                  if (Radio20162.this.audioService != null) {
                      if (Radio20162.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                          if ((Radio20162.this.statusText != null) && (!Radio20162.this.statusText.equals(Radio20162.this.getString(R.string.no_track)))) {
                          	nowPlaying = "";
                          }
                      }
                  }
              }
              Radio20162.this.setTrackTitle(nowPlaying);
          }
          else if ((!"com.mivorio.dev137436.app222581.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev137436.app222581.broadcast.ERROR".equals(action))) {
              String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.ERROR_MESSAGE");
              if (errorMsg != null) {
                  Radio20162.this.setTrackTitle(errorMsg);
              }
          }
      }

  }

  /**
   * LOADED and EXPANDED both adopt the playlist left in the manager's static slot. Its repeat mode
   * is taken from getRepeatMode and its play mode from getPlaylistMode. NOT_LOADED falls back to
   * expanding from resources. SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
  {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
        // Worked out from the old playlist before it is replaced: the service shares it if it
        // holds no playlist or one matching the old one.
        boolean sharesPlaylist = false;
        if ((Radio20162.this.audioService != null) && ((Radio20162.this.audioService.getPlaylist() == null) || (Radio20162.this.audioService.getPlaylist().matches(Radio20162.this.playlist))))
          sharesPlaylist = true;
        Playlist.RepeatMode repeatMode = Radio20162.this.getRepeatMode();
        Playlist.PlaylistMode playlistMode = Radio20162.this.getPlaylistMode();
        // The manager leaves its result in a static slot. A null slot leaves everything unchanged.
        Playlist newPlaylist = Radio20162_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio20162.this.playlist = newPlaylist;
          // The saved user choices replace whatever modes the file held.
          Radio20162.this.playlist.repeatMode = repeatMode;
          Radio20162.this.playlist.playMode = playlistMode;
          Radio20162.this.syncPlaylistWithService(Radio20162.this.playlist);
          Radio20162.this.updateList();

          // Writing the loaded list back keeps the file in step with the modes and index just
          // applied.
          Radio20162.this.savePlaylist();

          // A service that followed this playlist is handed the new instance, so both keep sharing
          // one object.
          if (sharesPlaylist) {
            Radio20162.this.audioService.setPlaylist(Radio20162.this.playlist);
            Radio20162.this.audioService.type = 3;
          }

          Radio20162.this.updateNowPlaying();
          if ((Radio20162.this.audioService != null) && (Radio20162.this.isPlaybackActive()) && (Radio20162.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            Radio20162.this.startBlinking();
        }
      }
      else if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A file that could not be loaded is rebuilt from the resource arrays instead.
        Radio20162.this.expandPlaylist();
      }
      else if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sharesPlaylist = false;
        if ((Radio20162.this.audioService != null) && ((Radio20162.this.audioService.getPlaylist() == null) || (Radio20162.this.audioService.getPlaylist().matches(Radio20162.this.playlist))))
          sharesPlaylist = true;
        Playlist.RepeatMode repeatMode = Radio20162.this.getRepeatMode();
        Playlist.PlaylistMode playlistMode = Radio20162.this.getPlaylistMode();
        Playlist newPlaylist = Radio20162_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio20162.this.playlist = newPlaylist;
          Radio20162.this.playlist.repeatMode = repeatMode;
          Radio20162.this.playlist.playMode = playlistMode;
          Radio20162.this.syncPlaylistWithService(Radio20162.this.playlist);
          Radio20162.this.updateList();

          if (sharesPlaylist) {
            Radio20162.this.audioService.setPlaylist(Radio20162.this.playlist);
            Radio20162.this.audioService.type = 3;
          }
        }
        // The refresh animation stops after an expansion even when the slot was empty.
        Radio20162.this.stopRefreshAnimation();
      }
      else if ((!"com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.ERROR".equals(action))) {
        // Only an ERROR_EXPANDING status stops the animation; unknown status names are ignored.
        String statusStr = intent.getStringExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status;
          try {
            status = PlaylistStatus.valueOf(statusStr);
          }
          catch (IllegalArgumentException e) {
            return;
          }
          switch (status) {
          case ERROR_EXPANDING:
            Radio20162.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev137436.app222581.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev137436.app222581.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

}
