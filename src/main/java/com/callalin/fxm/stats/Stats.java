/*
 * Samples the process's memory footprint and CPU share on a background thread and keeps the latest
 * readings in static fields for Unity to poll. StartCollect launches a Collector that calls
 * refreshPss and then refreshCpuUsage in an endless loop, and the getters return whatever those
 * calls last stored.
 */
package com.callalin.fxm.stats;

import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Stats {

	/**
	 * Holds a percentage string, the placeholder "not yet" once collection starts, or an exception
	 * message after a failure.
	 */
	private static String _cpuUsage = null;
	private static int _totalPss = 0;
	private static Debug.MemoryInfo _memInfo = null;

	public static void StartCollect() {
		Collector collect = new Collector();
		collect.start();
	}

	public static void refreshPss() {
		_memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(_memInfo);
		_totalPss = _memInfo.getTotalPss();
	}

	public static int GetTotalPss() {
		return _totalPss; //get memory use
	}

	public static String GetCpuUsage() {
		return _cpuUsage;
	}

	/**
	 * Reads this app's CPU percentage from the output of top.
	 */
	public static void refreshCpuUsage() {//get cpu use
		try {
			Process process = Runtime.getRuntime().exec("top -m 100 -n 1 -s cpu");
			InputStream inputStream = process.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					process.destroy();
					return;
				}
				if (line.contains(UnityPlayer.currentActivity.getPackageName())) {
					int startI = line.indexOf("%");
					// Takes the four characters before the first % plus the % itself, so a % at
					// index 10 gives substring(6, 11). A % before index 4, or no % at all, throws,
					// and the catch stores the exception message instead.
					_cpuUsage = line.substring(startI - 4, startI + 1);
					process.destroy();
					return;
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			_cpuUsage = e.getMessage();
			return;
		}
	}

	public static class Collector extends Thread {
		@Override
		public void run() {

			try {	
				_cpuUsage = "not yet";
				while (true) {
					refreshPss();
					refreshCpuUsage();
				}
			} catch (Exception e) {
				_cpuUsage = e.getMessage();
			}
		}
	}
}
