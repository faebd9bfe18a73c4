/*
 * Mutable Parcelable record of whether a media app, launcher or firmware update is pending, with
 * the next version string for each. Callers fill it through the three set*Info methods. toBundle
 * and createFromBundle then carry it inside a Bundle under one fixed key, and Parcel serialization
 * writes and reads the six fields.
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {

	private boolean hasMediaAppUpdate;

	private String mediaAppNextVersion;

	private boolean hasLauncherUpdate;

	private String launcherNextVersion;

	private boolean hasFirmwareUpdate;

	private String firmwareNextVersion;

	public UpdateInfo() {
	}

	public void setMediaAppInfo(boolean hasUpdate, String nextVersion) {
		hasMediaAppUpdate = hasUpdate;
		mediaAppNextVersion = nextVersion;
	}

	public void setLauncherInfo(boolean hasUpdate, String nextVersion) {
		hasLauncherUpdate = hasUpdate;
		launcherNextVersion = nextVersion;
	}

	public void setFirmwareInfo(boolean hasUpdate, String nextVersion) {
		hasFirmwareUpdate = hasUpdate;
		firmwareNextVersion = nextVersion;
	}

	public boolean hasMediaAppUpdate() {
		return hasMediaAppUpdate;
	}

	public String getMediaAppNextVersion() {
		return mediaAppNextVersion;
	}

	public boolean hasLauncherUpdate() {
		return hasLauncherUpdate;
	}

	public String getLauncherNextVersion() {
		return launcherNextVersion;
	}

	public boolean hasFirmwareUpdate() {
		return hasFirmwareUpdate;
	}

	public String getFirmwareNextVersion() {
		return firmwareNextVersion;
	}

	/**
	 * True when any of the three flags is set. The version strings are not consulted.
	 */
	public boolean hasAnyUpdate() {
		return hasMediaAppUpdate || hasLauncherUpdate || hasFirmwareUpdate;
	}

	/**
	 * Reads must match writeToParcel exactly in order and type: a flag int, then a version string,
	 * for media app, launcher and firmware in turn. Changing one side alone misreads every later
	 * field.
	 */
	private UpdateInfo(Parcel in) {
		hasMediaAppUpdate = in.readInt() != 0;
		mediaAppNextVersion = in.readString();

		hasLauncherUpdate = in.readInt() != 0;
		launcherNextVersion = in.readString();

		hasFirmwareUpdate = in.readInt() != 0;
		firmwareNextVersion = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as ints of 1 or 0, and the reader treats any non-zero value as true.
		dest.writeInt(hasMediaAppUpdate ? 1 : 0);
		dest.writeString(mediaAppNextVersion);

		dest.writeInt(hasLauncherUpdate ? 1 : 0);
		dest.writeString(launcherNextVersion);

		dest.writeInt(hasFirmwareUpdate ? 1 : 0);
		dest.writeString(firmwareNextVersion);
	}

	public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
		@Override
		public UpdateInfo createFromParcel(Parcel in) {
			return new UpdateInfo(in);
		}

		@Override
		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}
	};

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(UPDATE_INFO, this);
		return bundle;
	}

	/**
	 * A null bundle, or one without the key, yields a fresh instance with all flags false and null
	 * versions instead of null.
	 */
	public static UpdateInfo createFromBundle(Bundle bundle) {
		if (bundle != null && bundle.containsKey(UPDATE_INFO)) {
			return bundle.getParcelable(UPDATE_INFO);
		} else {
			return new UpdateInfo();
		}
	}

	private static final String UPDATE_INFO = "update_info";

	@Override
	public String toString() {
		return "UpdateInfo{" +
				"hasMediaAppUpdate=" + hasMediaAppUpdate +
				", mediaAppNextVersion='" + mediaAppNextVersion + '\'' +
				", hasLauncherUpdate=" + hasLauncherUpdate +
				", launcherNextVersion='" + launcherNextVersion + '\'' +
				", hasFirmwareUpdate=" + hasFirmwareUpdate +
				", firmwareNextVersion='" + firmwareNextVersion + '\'' +
				'}';
	}
}
