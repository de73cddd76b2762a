/*
 * Throttles downloads only while the static needLimit flag is on. The caller passes the bytes just
 * read and the milliseconds spent. The limiter periodically refreshes one reused RuntimeInfo from
 * ActivityManager and picks 10 KB/s under low memory, else 512 KB/s. It then sleeps for however
 * far the chunk ran ahead of that rate. The limit and the last check time persist between calls.
 */
package com.yunos.cloudkit.fota;

import android.app.ActivityManager;
import android.content.Context;

import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DownloadSpeedLimiter implements IDownloadSpeedLimiter {
    /**
     * Extends MemoryInfo so it can be passed straight to getMemoryInfo, which fills only the
     * inherited fields. totalMem, availMemPercent and cpuPercent keep their initial values unless
     * assigned.
     */
    class RuntimeInfo extends ActivityManager.MemoryInfo {
        public long totalMem = 0;
        public double availMemPercent = 1;
        public int cpuPercent = 0;

        @Override
        public String toString() {
            return "MemoryInfo——lowMemory:" + this.lowMemory + ",threshold:"
                    + this.threshold + ",availMem:" + this.availMem
                    + ",totalMem:" + totalMem + ",availMemPercent:"
                    + availMemPercent + ",cpuPercent:" + cpuPercent;
        }
    }

    private static final long DEFAULT_LIMIT = 512 * 1024;
    private static final long MIN_LIMIT = 10 * 1024;
    /**
     * Static and public, so one switch covers every instance. While it is false,
     * limitDownloadSpeed returns at once without checking memory.
     */
    public static boolean needLimit = false;// 默认为false
    private Context context = null;
    private ActivityManager am = null;
    private RuntimeInfo memoryInfo = new RuntimeInfo();
    private long timeStamp = 0;
    private long limit = DEFAULT_LIMIT;

    public DownloadSpeedLimiter(Context context) {
        this.context = context;
        am = (ActivityManager) this.context
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void limitDownloadSpeed(long length, long timeSpent) {
        if (!needLimit) {
            return;
        }
        // 每3秒重新检查一次内存状态
        if (timeStamp == 0
                || System.currentTimeMillis() - timeStamp > 3 * 1000) {
            getRuntimeInfo();
            if (memoryInfo.lowMemory) {
                UpdateLog.d("lowMemory speed limit  " + MIN_LIMIT);
                limit = MIN_LIMIT;
            } else
                limit = DEFAULT_LIMIT;

            timeStamp = System.currentTimeMillis();
        }
        if (limit > 0) {
            // 按限速(字节/秒)计算应耗时间，与实际耗时的差值即为需要等待的时间
            long delayTime = (long) (length / ((double) limit / 1000) - timeSpent);
            if (delayTime > 0) {
                try {
                    UpdateLog.d("====Thread.sleep===DownloadSpeedLimiter:");
                    Thread.sleep(delayTime);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refills the single reused memoryInfo object in place.
     */
    private void getRuntimeInfo() {
        am.getMemoryInfo(memoryInfo);
    }

    private long getTotalMemory() {
        String filePath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        long totalMemory = 0;
        try {
            FileReader localFileReader = new FileReader(filePath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            firstLine = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
            // The first line looks like "MemTotal: 2048 kB", so splitting on whitespace puts the
            // number at index 1, and 2048 kB becomes 2097152 bytes. Any IOException leaves the
            // result at 0.
            fields = firstLine.split("\\s+");

            totalMemory = Integer.valueOf(fields[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
            localBufferedReader.close();

        } catch (IOException e) {
        }

        return totalMemory;
    }

    private int getCpuPercent() {
        try {
            // Runs top once and only logs its output. The method returns 0 both on success and on
            // IOException.
            ProcessBuilder pb = new ProcessBuilder("/system/bin/top", "-n",
                    "1", "-m", "5");
            Process p = pb.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                UpdateLog.d(line);
            }
            br.close();

            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
