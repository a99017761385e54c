/*
 * Builds an install identifier from a random UUID plus CPU, Android ID, IMSI, SIM serial and build
 * serial values, and caches it in the static sID for the rest of the process. When external
 * storage reports mounted, the value is kept in three files that back each other up. On each read,
 * the first non-empty copy is rewritten to the other two; if none has data, a new value is
 * generated. Every device lookup goes through AppJniHelper.getActivity(), so that must return a
 * live activity before any call.
 */
package com.RenvoZa.Rummy;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AppDeviceInfo {
	/**
	 * Once set, later getDeviceInfo calls return this value without touching the files.
	 */
	private static String sID = null;
	private static AppDeviceInfo _instance = null;
	private String TAG = "AppDeviceInfo";
	private static final String FILENAME = ".urummy_account_install.dat";
	private static final String FILENAME2 = ".urummyaccount.dat";
	private static final String DIREENAME = ".com.RenvoZa.Rummy";

	private AppDeviceInfo() {
	}

	public static AppDeviceInfo getInstance() {
		if (_instance == null) {
			_instance = new AppDeviceInfo();
		}
		return _instance;
	}

	/**
	 * Returns "" if an exception escapes the file logic, leaving sID null so that the next call
	 * retries. uniqId plays no part in the result.
	 */
	public static String getDeviceInfo(String uniqId) {
		String tag = "getDeviceInfo";

		String outID = "";
		if (sID == null) {
			try {
				File installation1 = new File(AppJniHelper.getActivity().getFilesDir(), FILENAME);

				TFDebugLog.d(tag, "getUuid installation3 isExternalStorageReadable = " + isExternalStorageReadable() + " isExternalStorageWritable = " + isExternalStorageWritable());
				if (isExternalStorageReadable() && isExternalStorageWritable()) {
					// installation2 lives in an app-private directory. installation3 goes there
					// too, or into the files dir under FILENAME2 when the directory cannot be
					// created, so it never clashes with installation1.
					File installation = AppJniHelper.getActivity().getDir(DIREENAME, Context.MODE_PRIVATE);
					File installation2 = new File(installation, FILENAME);

					TFDebugLog.d(tag, "getUuid installation : " + installation.getPath());

					boolean isSuess = true;
					if (!installation.exists()) {
						TFDebugLog.d(tag, "getUuid installation3 has not file");
						isSuess = installation.mkdirs();
						TFDebugLog.d(tag, "getUuid installation3 create " + isSuess);
					}

					File installation3 = null;
					if (isSuess) {
						installation3 = new File(installation, FILENAME2);
					} else {
						installation3 = new File(AppJniHelper.getActivity().getFilesDir(), FILENAME2);
					}

					TFDebugLog.d(tag, "getUuid installation1 : " + installation1.getPath());
					TFDebugLog.d(tag, "getUuid installation2 : " + installation2.getPath());
					TFDebugLog.d(tag, "getUuid installation3 : " + installation3.getPath());

					sID = null;
					boolean hasCorrectData = false;

					// Writing "" makes writeInstallationFile generate a fresh value. Reading it
					// back ensures sID matches the exact bytes on disk before they are copied to
					// the other two files.
					if (!installation1.exists() && !installation2.exists() && !installation3.exists()) {
						TFDebugLog.d(tag, "all empty");
						writeInstallationFile(installation1, "");
						sID = readInstallationFile(installation1);
						writeInstallationFile(installation2, sID);
						writeInstallationFile(installation3, sID);
					} else {
						TFDebugLog.d(tag, "getUuid has one not empty");
						String fileContent = "";
						// 检查文件数据是否正确，这里文件 3 的优先级高一些
						if (installation3.exists()) {
							fileContent = readInstallationFile(installation3);
							TFDebugLog.d(tag, "installation3 fileContent = " + fileContent + " fileContent lenght = " + fileContent.length());
							//数据正确，那么恢复其它备份
							if (!fileContent.isEmpty()) {
								writeInstallationFile(installation2, fileContent);
								writeInstallationFile(installation1, fileContent);
								hasCorrectData = true;
							}
						}
						if (!hasCorrectData && installation2.exists()) {
							fileContent = readInstallationFile(installation2);
							TFDebugLog.d(tag, "installation2 fileContent = " + fileContent + " fileContent lenght = " + fileContent.length());
							//数据正确，那么恢复其它备份
							if (!fileContent.isEmpty()) {
								writeInstallationFile(installation3, fileContent);
								writeInstallationFile(installation1, fileContent);
								hasCorrectData = true;
							}
						}
						if (!hasCorrectData && installation1.exists()) {
							fileContent = readInstallationFile(installation1);
							TFDebugLog.d(tag, "installation1 fileContent = " + fileContent + " fileContent lenght = " + fileContent.length());
							//数据正确，那么恢复其它备份
							if (!fileContent.isEmpty()) {
								writeInstallationFile(installation2, fileContent);
								writeInstallationFile(installation3, fileContent);
								hasCorrectData = true;
							}
						}

						if (hasCorrectData && !fileContent.isEmpty()) {
							TFDebugLog.d(tag, "hasCorrectData is true");
							sID = fileContent;
						} else {
							TFDebugLog.d(tag, "hasCorrectData is false");
							writeInstallationFile(installation1, "");
							sID = readInstallationFile(installation1);
							writeInstallationFile(installation2, sID);
							writeInstallationFile(installation3, sID);
						}
					}
					TFDebugLog.d(tag, "getUuid sID length :" + sID.length() + "sid= " + sID);
					// The "&uuid:" prefix marks the value as coming from the three-file path.
					outID = "&uuid:" + sID;
				} else {
					// Without mounted storage only installation1 is used, and the raw value
					// returns at once, skipping the final log.
					if (!installation1.exists())
						writeInstallationFile(installation1, "");
					sID = readInstallationFile(installation1);
					TFDebugLog.d(tag, "getUuid  sID1 : " + sID);
					outID = sID;
					return outID;
				}

			} catch (Exception e) {
				TFDebugLog.d(tag, "getUuid  Exception : " + e.toString());
			}

		} else {
			// The prefix is decided by the storage state at this call, so the same cached sID can
			// come back with or without "&uuid:".
			outID = isExternalStorageReadable() && isExternalStorageWritable() ? "&uuid:" + sID : sID;
		}
		TFDebugLog.d(tag, "getUuid  outID : " + outID);

		return outID;
	}

	/**
	 * Any IOException, including a missing file, yields "", which callers treat as "no data".
	 * Bytes are decoded with the platform default charset.
	 */
	private static String readInstallationFile(File installation) {
		try {
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		} catch (IOException e) {
			TFDebugLog.d("readInstallationFile", "readInstallationFile err " + e.toString());
			return "";
		}
	}

	/**
	 * A non-empty uuid is written verbatim. A null or empty one triggers a new value of the form
	 * "<uuid>&cpu:…&android_id:…&imsi:…&SimSerialNumber:…&SerialNumber:…", where a helper
	 * returning null appends the text "null". The stream truncates the file first, so a failed
	 * write can leave it empty.
	 */
	private static void writeInstallationFile(File installation, String uuid) {
		try {
			if (uuid != null) {
				TFDebugLog.d("writeInstallationFile", "write uuid: " + uuid);
			}
			try (FileOutputStream out = new FileOutputStream(installation)) {
				if (uuid != null && !uuid.isEmpty()) {
					out.write(uuid.getBytes());
				} else {
					String id = UUID.randomUUID().toString();
					id = id + "&cpu:" + getCpu();
					id = id + "&android_id:" + getAndroidID();
					id = id + "&imsi:" + getIMSI();
					id = id + "&SimSerialNumber:" + getSimSerialNumber();
					id = id + "&SerialNumber:" + getSerialNumber();
					out.write(id.getBytes());
				}
			}
		} catch (IOException e) {
			TFDebugLog.d("writeInstallationFile", "writeInstallationFile err " + e.toString());
		}
	}

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable. Because getDeviceInfo also needs readable, the
		// three-file path runs only in this state.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public static String getAndroidID() {
		String android_id = "";
		try {
			// Stays "" if the lookup throws.
			android_id = Settings.Secure.getString(AppJniHelper.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			TFDebugLog.e("getAndroidID", " Exception : " + e.toString());
			e.printStackTrace();
		}
		return android_id;
	}

	public static String getSimSerialNumber() {
		try {
			// Any exception, such as a missing permission, yields "".
			TelephonyManager telephonyManager = (TelephonyManager) AppJniHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getSimSerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getSerialNumber() {
		return Build.SERIAL;
	}

	public static String getCpu() {
		String str = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader("/proc/cpuinfo");
			br = new BufferedReader(fr);
			// Only the first line of /proc/cpuinfo is used, split once at a colon followed by
			// whitespace. For example, "key\t: value" gives "value".
			String array[] = br.readLine().split(":\\s+", 2);
			str = array[1];
			return str;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both readers are closed on every path. The method returns null when reading fails.
			try {
				if (fr != null)
					fr.close();
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getIMSI() {
		String imsi = "";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager)
					AppJniHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

			// Keeps "" if the service call throws. Otherwise the service's result is returned as
			// is.
			imsi = mTelephonyMgr.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imsi;
	}
}
