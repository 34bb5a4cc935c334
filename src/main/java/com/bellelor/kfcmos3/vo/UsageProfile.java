/*
 * Records one usage session as an ordered list of page tracks. newUsageProfile creates an empty
 * profile. Each later newTrack call closes the duration of the previous track and appends the next
 * page. end closes the last track and sets the session duration and the exit page. Both
 * synchronized methods share the transient timestamps that drive this timing.
 */
package com.bellelor.kfcmos3.vo;

import java.io.Serializable;
import java.util.ArrayList;

public class UsageProfile implements Serializable {
	
	private ArrayList<Track> tracks;
	private long startTime;
	private long duration;
	private String uid;
	private String deviceId;
	private String appId;
	private String appVer;
	private String containerVer;
	private String exitPageId;
	
	/**
	 * Marked transient, so Java serialization skips these fields and they read back as 0.
	 */
	private transient long lastTrackTime;
	private transient long firstTrackTime;
	
	private UsageProfile() {
	}
	
	public synchronized void newTrack(String pageId) {
		Track track = new Track();
		track.pageId = pageId;
		// A zero lastTrackTime marks the first call; if the list is not empty at that point, the
		// invariant is broken and the call is rejected.
		if(lastTrackTime == 0) {
			if(tracks.size() > 0) {
				throw new IllegalArgumentException("Should never happen");
			} else {
				lastTrackTime = System.currentTimeMillis();
				firstTrackTime = lastTrackTime;
				startTime = firstTrackTime;
				track.orderNo = 0;
			}
		} else {
			//update the current last track
			Track lastTrack = tracks.get(tracks.size() - 1);
			long now = System.currentTimeMillis();
			// Example: page A opens at 1000 ms and page B at 4000 ms, so A gets a duration of 3000
			// and B gets orderNo 1.
			lastTrack.duration =  now - lastTrackTime;
			track.orderNo = lastTrack.orderNo + 1;
			lastTrackTime = now;
		}
		tracks.add(track);
	}

	/**
	 * With no tracks nothing changes and duration stays 0; calling end again recomputes both
	 * durations from the current time.
	 */
	public synchronized void end() {
		if (tracks.size() != 0) {
			long now = System.currentTimeMillis();
			Track lastTrack = tracks.get(tracks.size() - 1);
			lastTrack.duration = now - lastTrackTime;
			this.duration = now - firstTrackTime;
			this.exitPageId = lastTrack.pageId;
		}
	}
	
	/**
	 * Returns the live list, so any change the caller makes alters the profile.
	 */
	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public long getStartTime() {
		return startTime;
	}


	public String getDeviceId() {
		return deviceId;
	}

	public String getAppId() {
		return appId;
	}
	
	public String getAppVer() {
		return appVer;
	}

	public String getContainerVer() {
		return containerVer;
	}

	public String getUid() {
		return uid;
	}

	public long getDuration() {
		return duration;
	}

	public String getExitPageId() {
		return exitPageId;
	}
	
	public static UsageProfile newUsageProfile(String userId, String appId, String deviceId, String appVer, String containerVer) {
		UsageProfile usageProfile = new UsageProfile();
		usageProfile.uid = userId;
		usageProfile.appId = appId;
		usageProfile.deviceId = deviceId;
		usageProfile.appVer = appVer;
		usageProfile.containerVer = containerVer;
		usageProfile.tracks = new ArrayList<Track>();
		usageProfile.startTime = 0;
		usageProfile.duration = 0;
		usageProfile.lastTrackTime = 0;
		usageProfile.firstTrackTime = 0;
		
		return usageProfile;
	}
	
	public static class Track {
		int orderNo;
		long duration;
		String pageId;
	}
}
