package com.pritatec.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player's state as the native library reports it on _update and the service hands it to
 * IPritaTecCallback.onUpdate. The fields are public so the native side sets them by name.
 * playerState: 0 Ready, 1 Buffering, 2 LivePlay, 3 CachePlay, 4 Paused. quality is a 0..10 level,
 * bitrate in kbps, sampleRate in Hz, duration and position in seconds.
 */
public class PlayerUpdate implements Parcelable {
	public int trackIndex;
	public int playerState;
	public boolean isFinished;
	public boolean isLimited;
	public boolean isAudioPaused;
	public int quality;
	public int bitrate;
	public int sampleRate;
	public int iNumBits;
	public int elapsedSeconds;
	public float duration;
	public float position;

	public PlayerUpdate() {}

	public static final Creator<PlayerUpdate> CREATOR = new Creator<PlayerUpdate>() {
		public PlayerUpdate createFromParcel(Parcel in) {
			PlayerUpdate update = new PlayerUpdate();
			update.readFromParcel(in);
			return update;
		}

		public PlayerUpdate[] newArray(int size) {
			return new PlayerUpdate[size];
		}
	};

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(trackIndex);
		out.writeInt(playerState);
		out.writeInt(isFinished ? 1 : 0);
		out.writeInt(isLimited ? 1 : 0);
		out.writeInt(isAudioPaused ? 1 : 0);
		out.writeInt(quality);
		out.writeInt(bitrate);
		out.writeInt(sampleRate);
		out.writeInt(iNumBits);
		out.writeInt(elapsedSeconds);
		out.writeFloat(duration);
		out.writeFloat(position);
	}

	public void readFromParcel(Parcel in) {
		trackIndex = in.readInt();
		playerState = in.readInt();
		isFinished = in.readInt() != 0;
		isLimited = in.readInt() != 0;
		isAudioPaused = in.readInt() != 0;
		quality = in.readInt();
		bitrate = in.readInt();
		sampleRate = in.readInt();
		iNumBits = in.readInt();
		elapsedSeconds = in.readInt();
		duration = in.readFloat();
		position = in.readFloat();
	}

	public int describeContents() {
		return 0;
	}
}
