/*
 * Keeps a firmware package up to date by polling an update server, downloading the package and
 * handing it to another activity for installation. A caller sets the name, base URL and installed
 * version, then calls prepare, which builds the URLs and paths and loads the local version file.
 * checkUpdate starts a background CheckUpdate task, which reads the minimum supported version and
 * the server's version file. That task downloads the firmware into a ".tmp" file, resuming with a
 * Range header when an earlier tmp record matches, checks its MD5 and renames it into place.
 * startUpdate writes a delete mark and launches the install intent, and a later prepare removes
 * the files once the marked version equals the installed one.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.File;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class FirmwareUpdater {
	/**
	 * Name of the version file on the server (under the update URL) and in the app's external
	 * files directory.
	 */
	public static final String VERSION_FILE_NAME = "Firmware.version";
	/**
	 * Delete mark written by markCurrentVersionToDelete; it holds the version number that
	 * startUpdate handed off for installation.
	 */
	public static final String DELETE_MARK_FILE_NAME = "Update.delete";
	/**
	 * Server file whose trimmed body is parsed as an integer into mMinSupportedVersion.
	 */
	public static final String MIN_SUPPORTED_VERSION_FILE_NAME = "Firmware_min_supported_version.txt";

	/**
	 * Task results; onPostExecute only logs them.
	 */
	private static final int UPDATE_RESULT_FINISHED = 1;
	private static final int UPDATE_RESULT_INTERNET_FAILURE = 2;

	/**
	 * While mState is STATE_CHECKING, checkUpdate refuses to start a second task.
	 */
	private static final int STATE_IDLE = 1;
	private static final int STATE_CHECKING  = 2;

	private String mName = "";
	private String mUpdateUrl = "";
	private String mMinSupportedVersionUrl = "";
	private String mVersionUrl = "";
	private String mVersionFile = "";
	/**
	 * -1 means unknown; checkUpdate does nothing until setInstalledVersion supplies a value, and
	 * deleteMarkedVersion compares the delete mark against it.
	 */
	private int mInstalledVersion = -1;
	private int mState = STATE_IDLE;
	/**
	 * mTotalBytes is the expected final size, counting the mSavedBytes already on disk from a
	 * resumed download; mLoadedBytes is the count the download listener last reported.
	 */
	private int mTotalBytes = 0;
	private int mSavedBytes = 0;
	private int mLoadedBytes = 0;
	/**
	 * Last percentage written to the log; OnBytesLoaded logs again only once progress is more than
	 * 5 points above it.
	 */
	private float mPrevPrintedPercent = 0.0f;

	/**
	 * -1 until the server's minimum supported version file has parsed as a number.
	 */
	private int mMinSupportedVersion = -1;
	/**
	 * These four fields describe the firmware already downloaded and staged; mCurrentVersion -1
	 * means none is staged.
	 */
	private int mCurrentVersion = -1;
	private String mCurrentFirmwareFileOnServer = "";
	private String mVersionFileDeleteMark = "";
	private String mVersionTmpFile = "";
	private String mFirmwareFile = "";
	private String mUpdateAction = "";

	Context mContext = null;

	/**
	 * Type number on the first meaningful line of a version file; only this type has its remaining
	 * fields parsed.
	 */
	private static int VERSION_FILE_TYPE_V1 = 1;

	public FirmwareUpdater (Context context) {
		this.mContext = context;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setUpdateUrl(String updateUrl) {
		this.mUpdateUrl = updateUrl;
	}

	public void setInstalledVersion (int currentVersion) {
		this.mInstalledVersion = currentVersion;
	}

	public void clearInstalledVersion() {
		mInstalledVersion = -1;
	}

	/**
	 * Must run before checkUpdate and startUpdate, since it fills in every URL and path they use;
	 * setInstalledVersion should come first, because deleteMarkedVersion compares against
	 * mInstalledVersion.
	 */
	public void prepare() {
		// get min supported version url
		this.mMinSupportedVersionUrl = this.mUpdateUrl + "/" + FirmwareUpdater.MIN_SUPPORTED_VERSION_FILE_NAME;

		// get version url
		this.mVersionUrl = this.mUpdateUrl + "/" + FirmwareUpdater.VERSION_FILE_NAME;

		// get current version and current firmware file
		this.mVersionFile = this.mContext.getExternalFilesDir(null) + "/" + FirmwareUpdater.VERSION_FILE_NAME;
		this.mVersionTmpFile = this.mVersionFile + ".tmp";
		this.mVersionFileDeleteMark = this.mContext.getExternalFilesDir(null) + "/" + FirmwareUpdater.DELETE_MARK_FILE_NAME;

		// load version file
		VersionFile versionFile = loadVersionFile(this.mVersionFile);
		// A missing or unparsable file gives type -1, so the staged-firmware fields keep their
		// defaults.
		if (versionFile.type() == VERSION_FILE_TYPE_V1) {
			this.mCurrentVersion = versionFile.version();
			this.mCurrentFirmwareFileOnServer = versionFile.firmwareFile();
			this.mFirmwareFile = versionFile.localPath();
			this.mUpdateAction = versionFile.action();
		}

		// The installed version matches the delete mark, so the staged firmware has been installed
		// and is forgotten.
		if (this.deleteMarkedVersion()) {
			this.mCurrentVersion = -1;
			this.mCurrentFirmwareFileOnServer = "";
			this.mFirmwareFile = "";
			this.mUpdateAction = "";
		}
	}

	/**
	 * Returns true only when a task was started; returns false while a check is running or while
	 * the installed version is unknown.
	 */
	public boolean checkUpdate() {
		boolean result = false;

		int curState;
		synchronized (this) {
			curState = this.mState;
		}

		if (curState == STATE_CHECKING) {
			return result;
		}

		if (this.mInstalledVersion == -1) {
			return result;
		}

		// Progress is reset so that getLoadedPercent reports 0 until the new download reports
		// bytes.
		this.mTotalBytes = 0;
		this.mSavedBytes = 0;
		this.mLoadedBytes = 0;
		// Set before the task runs so that a second call sees STATE_CHECKING; only onPostExecute
		// sets it back to idle.
		this.mState = STATE_CHECKING;
		CheckUpdate checkUpdate = new CheckUpdate(this);
		// Runs on the thread pool rather than the default serial executor, so other AsyncTasks are
		// not blocked behind the download.
		checkUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return true;
	}

	public boolean isChecking() {
		synchronized (this) {
			return (this.mState == STATE_CHECKING);
		}
	}

	/**
	 * Percentage of mLoadedBytes over mTotalBytes plus mSavedBytes, or 0 before any size is known;
	 * for example, a fresh download with total 1000 and 250 loaded gives 25.0.
	 */
	public float getLoadedPercent() {
		synchronized (this) {
			int total = this.mTotalBytes + this.mSavedBytes;
			int loaded = this.mLoadedBytes;
			float result = 0.0f;
			if (total != 0) {
				result = ((float)loaded / total) * 100.0f;
			}

			return result;
		}
	}

	/**
	 * Launches the activity for mUpdateAction with the staged file's URI; nothing happens when the
	 * file is missing. The delete mark is written before launching, so that prepare clears the
	 * staged files after the install. A relative path is resolved inside the app's private files
	 * directory.
	 */
	public void startUpdate(Activity activity) {
		// get our name
		String name = "";
		if (!this.mName.equals("")) {
			name = this.mName + " ";
		}

		// check if firmware file is absolute or internal
		File firmwareFile = new File(this.mFirmwareFile);
		if (firmwareFile.isAbsolute()) {
			// check if file exists
			ScreenLog.message("FirmwareUpdater", name + String.format("About to start firmware update from absolute file %s...", this.mFirmwareFile));
			if (firmwareFile.exists()) {
				ScreenLog.message("FirmwareUpdater", name + String.format("Starting update from absolute file %s...", firmwareFile.toString()));
				this.markCurrentVersionToDelete();

				Intent intent = new Intent();
				intent.setAction(this.mUpdateAction);
				intent.setData(Uri.fromFile(firmwareFile));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				activity.startActivity(intent);
			}
		} else {
			// check if file exists
			ScreenLog.message("FirmwareUpdater", name + String.format("About to start firmware update from internal file %s...", this.mFirmwareFile));

			firmwareFile = this.mContext.getFileStreamPath(this.mFirmwareFile);
			if (firmwareFile.exists()) {
				ScreenLog.message("FirmwareUpdater", name + String.format("Starting update from internal file %s...", firmwareFile.toString()));
				this.markCurrentVersionToDelete();

				Intent intent = new Intent();
				intent.setAction(this.mUpdateAction);
				intent.setData(Uri.fromFile(firmwareFile));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				activity.startActivity(intent);
			}
		}
	}

	public boolean hasMinSupportedVersion() {
		return (this.mMinSupportedVersion != -1);
	}

	public int minSupportedVersion() {
		return this.mMinSupportedVersion;
	}

	public boolean hasCurrentVersion() {
		return (this.mCurrentVersion != -1);
	}

	public int currentVersion() {
		return this.mCurrentVersion;
	}

	/**
	 * Saves mCurrentVersion as decimal text in the delete mark file; any exception is swallowed,
	 * so a failed write only means the files are not cleaned up later.
	 */
	private void markCurrentVersionToDelete() {
		// get our name
		String name = "";
		if (!this.mName.equals("")) {
			name = this.mName + " ";
		}

		// save it
		try {
			ScreenLog.message("FirmwareUpdater", name + String.format("Marking version %d to delete with delete mark %s", this.mCurrentVersion, this.mVersionFileDeleteMark));
			FileUtilities.saveFile(this.mContext, this.mVersionFileDeleteMark, Integer.toString(this.mCurrentVersion));
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when the delete mark parses and equals mInstalledVersion; then it removes
	 * the version file, the mark and the firmware file. For example, a mark of "42" with installed
	 * version 42 deletes all three, while installed 41 keeps them.
	 */
	private boolean deleteMarkedVersion() {
		boolean result = false;

		// get our name
		String name = "";
		if (!this.mName.equals("")) {
			name = this.mName + " ";
		}

		// read text file
		String s = FileUtilities.loadFile(this.mContext, this.mVersionFileDeleteMark);

		// parse it
		int version = -1;
		// A missing or non-numeric mark leaves version at -1, which skips deletion.
		try {
			version = Integer.parseInt(s.trim());
		} catch (Exception e) {
		}

		// check if we have marked version
		if (version != -1) {
			if (version == this.mInstalledVersion) {
				ScreenLog.message("FirmwareUpdater", name + "Deleting current version...");
				// we have to delete current version
				FileUtilities.deleteFile(this.mContext, this.mVersionFile);
				FileUtilities.deleteFile(this.mContext, this.mVersionFileDeleteMark);
				FileUtilities.deleteFile(this.mContext, this.mFirmwareFile);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Lines are trimmed, and blank lines or lines starting with "//" or "#" are skipped. The
	 * remaining lines are numbered from 0: 0 type, 1 version, 2 ignored, 3 server firmware file
	 * name, 4 MD5, 5 local path, 6 action; any extra lines are ignored. Unparsable numbers stay -1
	 * and are logged.
	 */
	private VersionFile loadVersionFileFromString(String text) {
		VersionFile result = new VersionFile();

		int type = -1;
		int version = -1;
		String firmwareFile = "";
		String firmwareMd5 = "";
		String localPath = "";
		String action = "";

		String lines[] = text.split("\n");
		int lineNo = 0;

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("//") || line.startsWith("#") || line.length() == 0) {
				continue;
			}

			if (lineNo == 0) {
				try {
					type = Integer.parseInt(line.trim());
				} catch (Exception e) {
					ScreenLog.message("FirmwareUpdater", String.format("loadVersionFile error: %s", e.getMessage()));
				}
			} else {
				// check version
				if (type == FirmwareUpdater.VERSION_FILE_TYPE_V1) {
					if (lineNo == 1) {
						try {
							version = Integer.parseInt(line.trim());
						} catch (Exception e) {
							ScreenLog.message("FirmwareUpdater", String.format("loadVersionFile error: %s", e.getMessage()));
						}
					} else if (lineNo == 2) {
						// mark delete path -- ignored
					} else if (lineNo == 3) {
						firmwareFile = line.trim();
					} else if (lineNo == 4) {
						firmwareMd5 = line.trim();
					} else if (lineNo == 5) {
						localPath = line.trim();
					} else if (lineNo == 6) {
						action = line.trim();
					}
				}
			}

			// Only meaningful lines advance lineNo, so comment lines may sit between fields.
			lineNo++;
		}

		result.setType(type);
		result.setVersion(version);
		result.setFirmwareFile(firmwareFile);
		result.setFirmwareMd5(firmwareMd5);
		result.setLocalPath(localPath);
		result.setAction(action);

		return result;
	}

	private VersionFile loadVersionFile(String fileName) {
		// read file
		String text = FileUtilities.loadFile(this.mContext, fileName);

		// parse version file
		return loadVersionFileFromString(text);
	}

	/**
	 * Writes the layout that loadVersionFileFromString reads: "#" header lines, which the parser
	 * skips, and the placeholder "unused" in the ignored third slot.
	 */
	private String formatVersionFile(VersionFile versionFile) {
		String result = "";
		result += "# this file type\n";
		result += String.format("%d\n", versionFile.type());
		result += "# version\n";
		result += String.format("%s\n", versionFile.version());
		result += "# delete mark local path\n";
		result += "unused\n"; // placeholder for the delete mark local path
		result += "# firmware file\n";
		result += String.format("%s\n", versionFile.firmwareFile());
		result += "# firmware md5\n";
		result += String.format("%s\n", versionFile.firmwareMd5());
		result += "# firmware local path\n";
		result += String.format("%s\n", versionFile.localPath());
		result += "# action\n";
		result += String.format("%s\n", versionFile.action());

		return result;
	}

	/**
	 * Returns saveFile's result; the task's callers do not check it.
	 */
	private boolean saveVersionFile(VersionFile versionFile, String fileName) {
		String text = formatVersionFile(versionFile);
		return FileUtilities.saveFile(this.mContext, fileName, text);
	}

	/**
	 * Runs one whole update check off the UI thread and also serves as the progress listener
	 * passed to inputStreamToFile.
	 */
	private class CheckUpdate extends AsyncTask<String, String, Integer> implements FileUtilities.BytesLoadedListener {
		private FirmwareUpdater mUpdater = null;

		public CheckUpdate(FirmwareUpdater updater) {
			this.mUpdater = updater;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Every return path closes httpClient first. Failures before the version comparison return
		 * UPDATE_RESULT_INTERNET_FAILURE, and failures after it return UPDATE_RESULT_FINISHED.
		 */
		protected Integer doInBackground(String... params) {
			// get our name
			String name = "";
			if (!mName.equals("")) {
				name = mName + " ";
			}

			Calendar calendar = Calendar.getInstance();
			long ts = calendar.getTimeInMillis() / 1000L;
			ScreenLog.message("FirmwareUpdater", String.format(name + "Started update check at %d...", ts));

			// create http client
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("examplevendor:android_stb_launcher");

			// check minimal supported version
			String url = "";
			try {
				url = UrlQueryParameters.addQuery(mMinSupportedVersionUrl);

				HttpGet get = new HttpGet(url);
				HttpResponse response = httpClient.execute(get);

				// A non-200 answer for the minimum version aborts the whole check before the
				// version file is fetched.
				if (response.getStatusLine().getStatusCode() != 200) {
					ScreenLog.message("FirmwareUpdater", name + String.format("Failed to download: %s", url));
					httpClient.close();
					return UPDATE_RESULT_INTERNET_FAILURE;
				}

				// read result
				String text = FileUtilities.inputStreamToString(response.getEntity().getContent());
				// An empty or non-numeric body keeps the previous minimum version.
				if (!text.equals("")) {
					try {
						int prevMinSupportedVersion = mMinSupportedVersion;
						mMinSupportedVersion = Integer.parseInt(text.trim());
						if (prevMinSupportedVersion != mMinSupportedVersion) {
							ScreenLog.message("FirmwareUpdater", name + String.format("New min supported version: %d", mMinSupportedVersion));
						}
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {
				ScreenLog.message("FirmwareUpdater", name + String.format("Something is wrong: %s", e.getMessage()));
				httpClient.close();
				return UPDATE_RESULT_INTERNET_FAILURE;
			}

			// check version on server
			HttpResponse response;
			HttpEntity entity;
			VersionFile versionFileOnServer;
			try {
				url = UrlQueryParameters.addQuery(mVersionUrl);

				HttpGet get = new HttpGet(url);
				response = httpClient.execute(get);

				if (response.getStatusLine().getStatusCode() != 200) {
					ScreenLog.message("FirmwareUpdater", name + String.format("Failed to download: %s", url));
					httpClient.close();
					return UPDATE_RESULT_INTERNET_FAILURE;
				}

				// read result
				entity = response.getEntity();
				String text = FileUtilities.inputStreamToString(entity.getContent());

				// parse result
				versionFileOnServer = loadVersionFileFromString(text);
				// Version -1 means the body was not a parsable type 1 file with a numeric version;
				// this is treated like a network failure.
				if (versionFileOnServer.version() == -1) {
					httpClient.close();
					return UPDATE_RESULT_INTERNET_FAILURE;
				}
			} catch (Exception e) {
				ScreenLog.message("FirmwareUpdater", name + String.format("Something is wrong: %s", e.getMessage()));
				httpClient.close();
				return UPDATE_RESULT_INTERNET_FAILURE;
			}

			ScreenLog.message("FirmwareUpdater", name + String.format("Version installed: %d", mInstalledVersion));
			ScreenLog.message("FirmwareUpdater", name + String.format("Update version on server: %d", versionFileOnServer.version()));

			// if the version on server is not newer than the installed one, finish update process
			if (mInstalledVersion >= versionFileOnServer.version()) {
				// The staged firmware is no newer than what is installed, so it is dropped along
				// with its files.
				mCurrentVersion = -1;

				// delete version file and firmware file
				FileUtilities.deleteFile(mContext, mVersionFile);
				FileUtilities.deleteFile(mContext, mFirmwareFile);

				httpClient.close();
				return UPDATE_RESULT_FINISHED;
			}

			// load prev tmp version file
			VersionFile prevVersionTmpFileOnServer = loadVersionFile(mVersionTmpFile);

			boolean needToDownloadFirmware = true;
			// The staged firmware can be reused if the server still names the same file and local
			// path and the file is on disk. In that case only the version file and the fields are
			// refreshed, for example when the version number rises but the package is unchanged.
			if (mCurrentVersion != -1) {
				if (mCurrentFirmwareFileOnServer.equals(versionFileOnServer.firmwareFile()) &&
						mFirmwareFile.equals(versionFileOnServer.localPath()) &&
						FileUtilities.fileExists(mContext, mFirmwareFile)) {
					// just save the new version file
					saveVersionFile(versionFileOnServer, mVersionFile);
					mCurrentVersion = versionFileOnServer.version();
					mCurrentFirmwareFileOnServer = versionFileOnServer.firmwareFile();
					mFirmwareFile = versionFileOnServer.localPath();
					mUpdateAction = versionFileOnServer.action();

					httpClient.close();
					return UPDATE_RESULT_FINISHED;
				} else {
					// Otherwise the stale staged firmware is removed before downloading.
					mCurrentVersion = -1;
					// delete version file and firmware file
					FileUtilities.deleteFile(mContext, mVersionFile);
					FileUtilities.deleteFile(mContext, mFirmwareFile);
				}
			}

			// save tmp version file
			saveVersionFile(versionFileOnServer, mVersionTmpFile);

			// try to download new firmware file
			if (needToDownloadFirmware) {
				// Download URL is the update URL plus "/" plus the firmware file name from the
				// server's version file.
				url = UrlQueryParameters.addQuery(mUpdateUrl + "/" + versionFileOnServer.firmwareFile());
				ScreenLog.message("FirmwareUpdater", name + String.format("We have to download new firmware file: %s...", url));

				boolean tryContinueDownload = false;

				// check if we have prev tmp firmware file
				if (prevVersionTmpFileOnServer.version() != -1) {
					// check if we need to continue download with Range header or delete old tmp file
					boolean deletePrevFile = true;

					// Resume only when the earlier tmp record names the same server file and local
					// path; otherwise its partial ".tmp" file belongs to another package and is
					// removed.
					if (prevVersionTmpFileOnServer.firmwareFile().equals(versionFileOnServer.firmwareFile()) &&
							prevVersionTmpFileOnServer.localPath().equals(versionFileOnServer.localPath())) {
						deletePrevFile = false;
						tryContinueDownload = true;
					}

					if (deletePrevFile) {
						ScreenLog.message("FirmwareUpdater", name + String.format("Deleteing prev firmware tmp file: %s", prevVersionTmpFileOnServer.localPath() + ".tmp"));
						FileUtilities.deleteFile(mContext, prevVersionTmpFileOnServer.localPath() + ".tmp");
					}
				}

				// -1 means downloading from the start; otherwise it holds the byte offset of the
				// existing partial file.
				int skipBytes = -1;
				if (tryContinueDownload) {
					skipBytes = FileUtilities.fileSize(mContext, prevVersionTmpFileOnServer.localPath() + ".tmp");
				}

				// run download
				String localFilename = versionFileOnServer.localPath() + ".tmp";
				try {
					HttpGet get = new HttpGet(url);

					boolean downloadWholeFile = true;
					boolean ignoreDownload = false;
					if (skipBytes != -1) {
						// try to set range
						ScreenLog.message("FirmwareUpdater", name + String.format("Continuing download from %d bytes", skipBytes));
						// For example, 300 bytes already on disk gives "bytes=300-".
						get.addHeader("Range", String.format("bytes=%d-", skipBytes));

						response = httpClient.execute(get);
						downloadWholeFile = false;

						// 206 means the server sends only the rest, which gets appended. 416 is
						// taken to mean the tmp file is already complete. Any other status retries
						// with a fresh request without the header.
						if (response.getStatusLine().getStatusCode() != 206) {
							if (response.getStatusLine().getStatusCode() == 416) {
								// the tmp file already holds the whole firmware
								ignoreDownload = true;
							} else {
								// range is not supported
								ScreenLog.message("FirmwareUpdater", name + "Range is not supported, downloading whole file");
								skipBytes = -1;
								downloadWholeFile = true;
								get = new HttpGet(url);
							}
						}
					}

					if (downloadWholeFile) {
						// execute download
						response = httpClient.execute(get);

						// Returns FINISHED rather than a network failure, and the tmp version file
						// is left in place for the next check.
						if (response.getStatusLine().getStatusCode() != 200) {
							ScreenLog.message("FirmwareUpdater", String.format(name + "Failed to download: %s", url));
							httpClient.close();
							return UPDATE_RESULT_FINISHED;
						}
					}

					if (!ignoreDownload) {
						// get body
						entity = response.getEntity();

						// sync to control totalBytes and savedBytes
						synchronized (mUpdater) {
							// For example, resuming at 300 bytes with a content length of 700
							// gives mSavedBytes 300 and mTotalBytes 1000; an unknown length
							// (negative) gives 0, which keeps progress at 0.
							mSavedBytes = 0;
							if (skipBytes != -1) {
								mSavedBytes = skipBytes;
							}
							mTotalBytes = entity.getContentLength() >= 0 ? (int)entity.getContentLength() + mSavedBytes : 0;
						}

						// download file
						ScreenLog.message("FirmwareUpdater", name + String.format("Saving firmware to file: %s", localFilename));
						// The flag is true only for a download from the start (skipBytes -1) and
						// false when resuming; this task receives the byte reports.
						if (!FileUtilities.inputStreamToFile(mContext, entity.getContent(), localFilename, skipBytes == -1, null, this)) {
							ScreenLog.message("FirmwareUpdater", String.format(name + "Failed to download or write: %s", url));
							httpClient.close();
							return UPDATE_RESULT_FINISHED;
						}
					}
				} catch (Exception e) {
					ScreenLog.message("FirmwareUpdater", name + String.format("Something is wrong: %s", e.getMessage()));
					httpClient.close();
					return UPDATE_RESULT_FINISHED;
				}

				// verify md5 file
				String md5 = FileUtilities.calculateMd5Hex(mContext, localFilename);
				if (!md5.equals(versionFileOnServer.firmwareMd5())) {
					ScreenLog.message("FirmwareUpdater", String.format(name + "Wrong md5, for file: %s, in versionFile: %s", md5, versionFileOnServer.firmwareMd5()));
					// the next check downloads the firmware anew
					FileUtilities.deleteFile(mContext, localFilename);
					FileUtilities.deleteFile(mContext, mVersionTmpFile);
					httpClient.close();
					return UPDATE_RESULT_FINISHED;
				}

				// rename file
				renameFile(localFilename, versionFileOnServer.localPath());

				// delete tmp file
				FileUtilities.deleteFile(mContext, localFilename);

				// remove tmp version file
				FileUtilities.deleteFile(mContext, mVersionTmpFile);

				// write version file
				saveVersionFile(versionFileOnServer, mVersionFile);
				// The fields are updated after the version file is written, so startUpdate can use
				// the new file and action without another prepare.
				mCurrentVersion = versionFileOnServer.version();
				mCurrentFirmwareFileOnServer = versionFileOnServer.firmwareFile();
				mFirmwareFile = versionFileOnServer.localPath();
				mUpdateAction = versionFileOnServer.action();
			}

			httpClient.close();
			return UPDATE_RESULT_FINISHED;
		}

		/**
		 * Runs on the UI thread once doInBackground returns, and is the only place that returns
		 * the updater to STATE_IDLE.
		 */
		protected void onPostExecute(Integer result) {
			// get our name
			String name = "";
			if (!mName.equals("")) {
				name = mName + " ";
			}

			ScreenLog.message("FirmwareUpdater", name + String.format("Update check finished with the result: %d", result));

			// sync and reset state to STATE_IDLE
			synchronized (mUpdater) {
				mState = STATE_IDLE;
			}
		}

		/**
		 * Log progress counts the resumed bytes too; for example, 300 saved plus 200 loaded of
		 * 1000 total is 50%, which is logged if it exceeds the last logged value by more than 5.
		 */
		@Override
		public void OnBytesLoaded(int loadedBytes) {
			synchronized (mUpdater) {
				mLoadedBytes = loadedBytes;
			}

			// report loaded bytes
			float percent = mTotalBytes == 0 ? 0 : (float) (mLoadedBytes + mSavedBytes) / mTotalBytes * 100.0f;
			if (percent > mPrevPrintedPercent + 5.0f) {
				String name = "";
				if (!mName.equals("")) {
					name = mName + " ";
				}

				ScreenLog.message("FirmwareUpdater", String.format(name + "Loading firmware: %d%%", (int) percent));
				mPrevPrintedPercent = percent;
			}
		}

		/**
		 * Relative paths resolve to the app's private files directory. If the rename fails, the
		 * existing target is deleted and the rename is tried once more, with that second result
		 * ignored.
		 */
		private void renameFile(String fileFrom, String fileTo) {
			File fFrom = new File(fileFrom);
			File fTo = new File(fileTo);

			// if file is not absolute considered to be internal
			if (!fFrom.isAbsolute()) {
				fFrom = mContext.getFileStreamPath(fileFrom);
			}
			if (!fTo.isAbsolute()) {
				fTo = mContext.getFileStreamPath(fileTo);
			}

			if (!fFrom.renameTo(fTo)) {
				// try to delete file first
				if (fTo.isAbsolute()) {
					try {
						fTo.delete();
					} catch (Exception e) {

					}
				} else {
					try {
						mContext.deleteFile(fileTo);
					} catch (Exception e) {

					}
				}

				fFrom.renameTo(fTo);
			}
		}
	}

	/**
	 * In-memory form of a version file; -1 and empty strings mark fields that were not read.
	 */
	private class VersionFile {
		private int mType = -1;
		private int mVersion = -1;

		private String mFirmwareFile = "";
		private String mFirmwareMd5 = "";
		private String mLocalPath = "";
		private String mAction = "";

		public VersionFile() {

		}

		public VersionFile(int type, int version, String markDeletePath, String firmwareFile, String firmwareMd5, String localPath, String action) {
			mType = type;
			mVersion = version;
			mFirmwareFile = firmwareFile;
			mFirmwareMd5 = firmwareMd5;
			mLocalPath = localPath;
			mAction = action;
		}

		public VersionFile(VersionFile other) {
			mType = other.type();
			mVersion = other.version();
			mFirmwareFile = other.firmwareFile();
			mFirmwareMd5 = other.firmwareMd5();
			mLocalPath = other.localPath();
			mAction = other.action();
		}

		public int type() {
			return mType;
		}

		public void setType(int type) {
			mType = type;
		}

		public int version() {
			return mVersion;
		}

		public void setVersion(int version) {
			mVersion = version;
		}

		public String firmwareFile() {
			return mFirmwareFile;
		}

		public void setFirmwareFile(String file) {
			mFirmwareFile = file;
		}

		public String firmwareMd5() {
			return mFirmwareMd5;
		}

		public void setFirmwareMd5(String md5) {
			mFirmwareMd5 = md5;
		}

		public String localPath() {
			return mLocalPath;
		}

		public void setLocalPath(String localPath) {
			mLocalPath = localPath;
		}

		public String action() {
			return mAction;
		}

		public void setAction(String action) {
			mAction = action;
		}

		public boolean cmp(VersionFile other) {
			boolean result = false;

			if (mVersion == other.version() &&
					mFirmwareFile == other.firmwareFile() &&
					mFirmwareMd5 == other.firmwareMd5() &&
					mLocalPath == other.localPath() &&
					mAction == other.action()) {

				result = true;
			}

			return result;
		}
	}
}
