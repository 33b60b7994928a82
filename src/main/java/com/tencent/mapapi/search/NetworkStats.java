/*
 * Keeps process-wide HTTP request statistics and turns them into adaptive connect timeouts, read
 * timeouts, retry counts and backoff delays. A request thread gets a RequestRecord through
 * attachConnection, which stamps a start time. onResponseEnd, onSendEnd and onBytesReceived then
 * each measure the time since the previous stamp, restamp, and update shared last, max, min and
 * average figures. The getters combine those figures with current connectivity and the shared
 * failCount, and the timeout getters store their result on the caller's record so the next call
 * escalates. onRequestEnd removes the thread's record, and the static initializer picks base
 * limits from the network active at class load.
 */
package com.tencent.mapapi.search;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * All state is static, so every thread in the process shares the same limits, counters and record
 * list.
 */
public final class NetworkStats {

    /**
     * These initial values are only defaults; the static initializer reassigns all eight limits
     * before any method can read them.
     */
    private static int	baseConnectTimeout		= 10000;	// 基础连接超时时间
    private static int	maxConnectTimeout		= 15000;	// 最大连接超时时间
    /**
     * connectTimeoutStep serves several roles: the minimum connect timeout, the increment per
     * escalation and per failure in both timeout getters, and the fast-response threshold that
     * onBytesReceived uses to forgive a failure.
     */
    private static int	connectTimeoutStep		= 5000;		// 连接超时步长

    private static int	baseReadTimeout			= 20000;	// 基础读取超时时间
    private static int	maxReadTimeout			= 25000;	// 最大读取超时时间
    /**
     * readTimeoutStep is the minimum read timeout and the margin that the read timeout must keep
     * above this thread's last connect and read timeouts.
     */
    private static int	readTimeoutStep			= 15000;    // 读取超时步长

    private static int	baseRetryCount			= 1;		// 基础重试次数
    private static int	maxRetryCount			= 3;        // 最大重试次数

    /**
     * A RequestRecord is keyed by thread id. Its startTime is restamped at the end of each phase,
     * so responseTime, sendTime and recvTime each measure only their own phase.
     */
    public static final class RequestRecord {
        public HttpURLConnection	connection;		// http 连接
        public long					threadId;		// 线程ID
        public long					startTime;		// 开始时间
        public long					connectCost;	// 连接耗时
        public long					responseTime;	// 首次响应时间
        public long					sendTime;		// 发送耗时
        public int					bytesReceived;	// 接收字节数
        public long					recvTime;		// 接收耗时
        public long					cancelTime;		// 取消时间
        /**
         * This holds the value last returned by getConnectTimeout for the thread, or the response
         * time after a completed receive. The next connect timeout must exceed it by
         * connectTimeoutStep.
         */
        public int					lastConnectTimeout;	// 上次连接超时
        public int					lastReadTimeout;	// 上次读取超时
        public int					reuseCount;
        public int					errorCount;
    }

    /**
     * The list is created lazily by createRecord. While it is null, lookups return null and no
     * averages are updated. The list object itself is the lock for every iteration over it.
     */
    private static ArrayList<RequestRecord> records;

    private static long		maxConnectCost;     // 最大连接时间
    private static long		minConnectCost;     // 最小连接时间

    /**
     * Each average is taken over all current records with a positive value for that phase,
     * including records that belong to other threads.
     */
    private static long		avgResponseTime;    // 平均响应时间
    private static long		maxResponseTime;    // 最大响应时间
    private static long		minResponseTime;    // 最小响应时间
    private static long		lastResponseTime;   // 上次响应时间

    private static long		avgSendTime;        // 平均发送时间
    private static long		maxSendTime;        // 最大发送时间
    private static long		minSendTime;        // 最小发送时间
    private static long		lastSendTime;       // 上次发送时间

    private static int		avgSpeed;           // 平均速度
    private static int		maxSpeed;           // 最大速度
    private static int		minSpeed;           // 最小速度
    private static int		lastSpeed;          // 上次请求速度

    /**
     * failCount rises on each non-canceled onRequestEnd and falls on a fast onBytesReceived. It
     * feeds the backoff delay, both timeouts and the retry count.
     */
    private static int		failCount;          // 连接失败次数
    private static boolean	networkConnected = false;   // 网络连接状态
    /**
     * networkType stays at -1 unless a connected network is seen at class load.
     */
    private static int		networkType = -1;           // 连接类型

    static {
        // 根据不同的网络调整
        baseConnectTimeout = 12000;
        // This line and the lines after it set the limits used when the network is not mobile data
        // with a matching subscriber ID.
        maxConnectTimeout = 20000;
        connectTimeoutStep = 8000;

        baseReadTimeout = 20000;
        maxReadTimeout = 25000;
        readTimeoutStep = 15000;

        baseRetryCount = 1;
        maxRetryCount = 3;

        // Only the network active at class load is checked here, so a later network switch does
        // not change these limits. The getters do query connectivity again on every call.
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                int type = ni.getType();

                if (ni.isConnected()) {
                    networkConnected = true;

                    networkType = type;

                    if (type == ConnectivityManager.TYPE_MOBILE) {
                        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(
                                Context.TELEPHONY_SERVICE);
                        String imsi = tm.getSubscriberId();
                        // On mobile data with a subscriber ID longer than three characters that
                        // starts with neither listed prefix, all limits widen, for example connect
                        // 15000 to 25000 ms and retries 2 to 4.
                        if (null != imsi && imsi.length() > 3
                                && !imsi.startsWith("46000") && !imsi.startsWith("46002")) {
                            // 放大超时和重试次数
                            baseConnectTimeout = 15000;
                            maxConnectTimeout = 25000;
                            connectTimeoutStep = 10000;

                            baseReadTimeout = 25000;
                            maxReadTimeout = 35000;
                            readTimeoutStep = 15000;

                            baseRetryCount = 2;
                            maxRetryCount = 4;
                        }
                    }
                }
            }
        }
    }

    // 退避延时
    public static long getBackoffDelay() {
        // The delay grows by one second per failure and is capped at ten seconds. For example,
        // failCount 3 gives 4000 ms and failCount 12 gives 13000, clamped to 10000.
        long delay = (failCount + 1) * 1000L;

        if (delay > 10000) {
            delay = 10000;
        }

        return delay;
    }

    // 连接超时时间
    public static int getConnectTimeout() {
        int time = baseConnectTimeout;

        long resptime = maxResponseTime;
        long baseresptime = lastResponseTime > avgResponseTime ?
                lastResponseTime : avgResponseTime;

        if (avgResponseTime > 0 && maxResponseTime > 0) {
            // Example: last 1200, avg 800, max 3000, min 400 gives 1200 + 3000 - 400 = 3800 ms.
            // Without samples, the base value stays in place.
            time = (int) (baseresptime + resptime - minResponseTime);
        }

        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // When a network is available but not connected, the timeout jumps straight to the
                // cap. When connected with a known maximum response below one step, the computed
                // value is replaced by exactly one step.
                if (!ni.isConnected() && ni.isAvailable()) {
                    // 切换网络中
                    time = maxConnectTimeout;
                } else if (resptime > 0 && resptime < connectTimeoutStep) {
                    time = connectTimeoutStep;
                }
            }
        }

        // Example with the default step of 8000: a value of 8000 with failCount 1 becomes 16000.
        time += failCount * connectTimeoutStep;

        if (time <= connectTimeoutStep) {
            time = connectTimeoutStep;
        }

        // This guarantees the timeout exceeds the worst observed response time by at least one
        // step.
        if (time <= resptime) {
            time = (int) (resptime + connectTimeoutStep);
        }

        if (time >= maxConnectTimeout) {
            time = maxConnectTimeout;
        }

        RequestRecord ri;
        long threadId = Thread.currentThread().getId();
        // If the thread has no record yet, one is created here, so calling this before
        // attachConnection still registers the thread.
        if ((ri = findRecord(threadId)) == null) {
            ri = createRecord(threadId);
        }

        // 保证每次重试都比上次要高
        if (time < ri.lastConnectTimeout + connectTimeoutStep) {
            time = ri.lastConnectTimeout + connectTimeoutStep;
        }

        // The result is stored so the next call on this thread must exceed it.
        ri.lastConnectTimeout = time;

        return time;
    }

    // 读取超时时间
    public static int getReadTimeout() {
        int time = baseReadTimeout;

        long sendtime = maxSendTime;
        long basesendtime = lastSendTime > avgSendTime ? lastSendTime : avgSendTime;

        if (avgSendTime > 0 && maxSendTime > 0) {
            // The read timeout is derived from send-time statistics in the same way as the connect
            // timeout is derived from response times.
            time = (int) (basesendtime + sendtime - minSendTime);
        }

        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                if (!ni.isConnected() && ni.isAvailable()) {
                    // 切换网络中
                    time = maxReadTimeout;
                } else if (sendtime > 0 && sendtime < readTimeoutStep) {
                    time = readTimeoutStep;
                }
            }
        }

        // Each recorded failure adds one connectTimeoutStep here.
        time += failCount * connectTimeoutStep;

        if (time <= readTimeoutStep) {
            time = readTimeoutStep;
        }

        if (time <= sendtime) {
            time = (int) (sendtime + readTimeoutStep);
        }

        if (time >= maxReadTimeout) {
            time = maxReadTimeout;
        }

        RequestRecord ri;
        long threadId = Thread.currentThread().getId();
        // Unlike getConnectTimeout, no record is created here. A thread without a record gets the
        // clamped value with no escalation and nothing stored.
        if ((ri = findRecord(threadId)) != null) {
            // 保证不低于上次读取超时时间
            if (time < ri.lastReadTimeout + readTimeoutStep) {
                time = ri.lastReadTimeout + readTimeoutStep;
            }

            // 保证不低于连接超时时间
            if (time < ri.lastConnectTimeout + readTimeoutStep) {
                time = ri.lastConnectTimeout + readTimeoutStep;
            }

            ri.lastReadTimeout = time;
        }

        return time;
    }

    // 重试次数
    public static int getRetryCount() {
        // Each condition below adds one retry to the base count, and the total is capped by
        // maxRetryCount at the end.
        int count = baseRetryCount;

        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                int type = ni.getType();
                if (!ni.isConnected() && ni.isAvailable()) {
                    // 当前有可用网络，但是未连接成功
                    count++;
                }

                // Speeds are in bytes per second, as computed in onBytesReceived. A retry is added
                // only when both the average and the last speed are slow.
                if (type == ConnectivityManager.TYPE_WIFI) {
                    if (avgSpeed < 20000 && lastSpeed < 20000) {
                        count++;
                    }
                } else {
                    boolean lowspeed = false;

                    TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(
                            Context.TELEPHONY_SERVICE);

                    // The six listed types count as fast. Every other telephony type, including
                    // unknown ones, counts as low speed. This branch runs for any network that is
                    // not Wi-Fi.
                    switch (tm.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            lowspeed = false;
                            break;

                        default:
                            lowspeed = true;
                            break;
                    }

                    if (!lowspeed) {
                        if (avgSpeed < 15000 && lastSpeed < 15000) {
                            count++;
                        }
                    } else {
                        if (avgSpeed < 5000 && lastSpeed < 5000) {
                            count++;
                        }

                        // 移动接入点为cmwap、uniwap、ctwap
                        String extrainfo = ni.getExtraInfo();
                        if (!StringUtils.isEmpty(extrainfo)) {
                            if (type == ConnectivityManager.TYPE_MOBILE && (
                                    extrainfo.equalsIgnoreCase("cmwap")
                                            || extrainfo.equalsIgnoreCase("uniwap")
                                            || extrainfo.equalsIgnoreCase("ctwap"))) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        // Example: base 1, available but unconnected +1, slow Wi-Fi +1, failCount 2 gives 5, which
        // is capped to 3 by the default maximum.
        if (failCount > 0) {
            // 1, 2, 3, ..., x
            count += failCount;
        }

        if (count > maxRetryCount) {
            count = maxRetryCount;
        }

        return count;
    }

    public static void onRequestEnd(boolean canceled) {
        // Any end that is not a cancel counts as a failure here. A later fast onBytesReceived can
        // take one failure back.
        if (!canceled) {
            failCount++;
        }

        RequestRecord ri;
        // Removing the record drops its samples from future averages. cancelTime records the time
        // since the last phase stamp.
        if ((ri = removeRecord(Thread.currentThread().getId())) != null) {
            ri.connection = null;
            ri.cancelTime = System.currentTimeMillis() - ri.startTime;
        }
    }

    public static void attachConnection(HttpURLConnection connection) {
        // An existing record for the thread is reused, so values such as lastConnectTimeout
        // survive across requests on the same thread.
        RequestRecord ri = findRecord(Thread.currentThread().getId());
        if (ri == null) {
            ri = createRecord(Thread.currentThread().getId());
        }

        if (ri == null) {
            return;
        }

        ri.connection = connection;

        // This starts the clock for the first phase, which onResponseEnd measures.
        ri.startTime = System.currentTimeMillis();
    }

    public static void onResponseEnd() {
        RequestRecord ri = findRecord(Thread.currentThread().getId());
        if (ri == null) {
            return;
        }

        ri.responseTime = System.currentTimeMillis() - ri.startTime;
        // The record is restamped so that onSendEnd measures from the end of the response phase.
        ri.startTime = System.currentTimeMillis();

        // 统计最大、最小和平均响应时间
        lastResponseTime = ri.responseTime;
        maxResponseTime = ri.responseTime > maxResponseTime ? ri.responseTime : maxResponseTime;
        // Zero means the minimum is unset, so the first sample becomes the minimum. For example, a
        // minimum of 0 and a sample of 500 gives 500.
        minResponseTime = ri.responseTime < minResponseTime ? ri.responseTime :
                minResponseTime == 0 ? ri.responseTime : minResponseTime;

        // Records whose responseTime is still 0 are skipped, so threads that have not reached this
        // phase do not pull the average down.
        if (records != null) {

            synchronized (records) {
                int count = 0;
                long total = 0;
                for (RequestRecord r : records) {
                    if (r.responseTime > 0) {
                        total += r.responseTime;
                        count++;
                    }
                }

                if (count > 0) {
                    avgResponseTime = total / count;
                }
            }
        }
    }

    public static void onSendEnd() {
        RequestRecord ri = findRecord(Thread.currentThread().getId());
        if (ri == null) {
            return;
        }

        // This measures from onResponseEnd's restamp, or from attachConnection if onResponseEnd
        // was not called.
        ri.sendTime = System.currentTimeMillis() - ri.startTime;
        ri.startTime = System.currentTimeMillis();

        // 统计最大、最小和平均发送时间
        lastSendTime = ri.sendTime;
        maxSendTime = ri.sendTime > maxSendTime ? ri.sendTime : maxSendTime;
        // Zero again means unset, as with minResponseTime.
        minSendTime = ri.sendTime < minSendTime ? ri.sendTime :
                minSendTime == 0 ? ri.sendTime : minSendTime;

        if (records != null) {

            synchronized (records) {
                int count = 0;
                long total = 0;
                for (RequestRecord r : records) {
                    if (r.sendTime > 0) {
                        total += r.sendTime;
                        count++;
                    }
                }

                if (count > 0) {
                    avgSendTime = total / count;
                }
            }
        }
    }

    public static void onBytesReceived(int bytesReceived) {
        RequestRecord ri = findRecord(Thread.currentThread().getId());
        if (ri == null) {
            return;
        }

        // recvTime is the time since the previous phase stamp on this thread.
        ri.recvTime = System.currentTimeMillis() - ri.startTime;
        ri.startTime = System.currentTimeMillis();

        ri.bytesReceived = bytesReceived;

        // Zero elapsed time is treated as 1 ms, so the speed division below cannot divide by zero.
        long recvTime = ri.recvTime == 0 ? 1 : ri.recvTime;

        // 统计最大、最小和平均速度
        lastSpeed = (int) (bytesReceived * 1000L / recvTime);
        maxSpeed = lastSpeed > maxSpeed ? lastSpeed : maxSpeed;
        minSpeed = lastSpeed < minSpeed ? lastSpeed : minSpeed == 0 ? lastSpeed : minSpeed;

        long totalBytesReceived = 0;
        long totalRecvTime = 0;

        if (records != null) {

            synchronized (records) {
                for (RequestRecord r : records) {
                    totalBytesReceived += r.bytesReceived;
                    totalRecvTime += r.recvTime;
                }
            }

            if (totalRecvTime > 0) {
                // The average is total bytes over total time across all records. Longer transfers
                // therefore weigh more than in a plain mean of per-record speeds.
                avgSpeed = (int) (totalBytesReceived * 1000 / totalRecvTime);
            }
        }

        // 如果连接正常，则减少失败计数
        if (failCount > 0 && ri.responseTime < connectTimeoutStep
                && ri.sendTime < readTimeoutStep) {
            failCount--;
        }

        // 释放连接
        ri.connection = null;
        // 请求成功将超时记录到连接超时
        ri.lastConnectTimeout = (int) ri.responseTime;
        ri.reuseCount = 0;
        ri.errorCount = 0;
    }

    /**
     * The class lock guards the lazy creation of the list. The list's own lock guards changes to
     * it.
     */
    private static synchronized RequestRecord createRecord(long threadId) {
        if (records == null) {
            records = new ArrayList<RequestRecord>();
        }

        RequestRecord ri;

        synchronized (records) {
            // 移除已完成或超过10分钟的记录
            if (records.size() > 20) {
                int total = records.size();
                boolean removed = false;
                for (int i = 0, j = 0; i < total / 2; i++) {
                    if (records.get(j).recvTime <= 0
                            && System.currentTimeMillis() - records.get(j).startTime <= 600000) {
                        j++;
                    } else {
                        // The index j does not advance after a removal, because the next entry
                        // shifts into position j.
                        records.remove(j);

                        removed = true;
                    }
                }

                // After a removal, max and min values are recomputed from the remaining records,
                // seeded from the first one. Averages are left unchanged.
                if (removed) {
                    // 重置统计
                    minConnectCost = records.get(0).connectCost;
                    maxConnectCost = records.get(0).connectCost;

                    maxResponseTime = records.get(0).responseTime;
                    minResponseTime = records.get(0).responseTime;

                    maxSendTime = records.get(0).sendTime;
                    minSendTime = records.get(0).sendTime;

                    // maxSpeed is reseeded only when the first record has a receive time;
                    // otherwise the old maxSpeed seeds the scan. minSpeed starts from that same
                    // value.
                    if (records.get(0).recvTime > 0) {
                        maxSpeed = (int) (records.get(0).bytesReceived * 1000L / records.get(0).recvTime);
                    }
                    minSpeed = maxSpeed;

                    RequestRecord o;
                    for (RequestRecord r : records) {
                        o = r;
                        if (o.connectCost > maxConnectCost) {
                            maxConnectCost = o.connectCost;
                        }

                        if (o.connectCost < minConnectCost) {
                            minConnectCost = o.connectCost;
                        }

                        if (o.responseTime > maxResponseTime) {
                            maxResponseTime = o.responseTime;
                        }

                        if (o.responseTime < minResponseTime) {
                            minResponseTime = o.responseTime;
                        }

                        if (o.sendTime > maxSendTime) {
                            maxSendTime = o.sendTime;
                        }

                        if (o.sendTime < minSendTime) {
                            minSendTime = o.sendTime;
                        }

                        if (o.recvTime > 0) {
                            int speed = (int) (o.bytesReceived * 1000L / o.recvTime);
                            if (speed > maxSpeed) {
                                maxSpeed = speed;
                            }
                            if (speed < minSpeed) {
                                minSpeed = speed;
                            }
                        }
                    }
                }
            }

            // No duplicate check is done here. The callers look up the thread's record first and
            // create one only when it is missing.
            ri = new RequestRecord();

            ri.threadId = threadId;

            records.add(ri);
        }

        return ri;
    }

    /**
     * The list is scanned linearly and the first record with a matching thread id is returned.
     */
    private static RequestRecord findRecord(long threadId) {
        if (records == null) {
            return null;
        }

        synchronized (records) {
            for (RequestRecord r : records) {
                if (r.threadId == threadId) {
                    return r;
                }
            }

            return null;
        }
    }

    /**
     * The list is scanned from the end, and only the last matching record is removed.
     */
    private static RequestRecord removeRecord(long threadId) {
        if (records == null) {
            return null;
        }

        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                if (records.get(i).threadId == threadId) {
                    return records.remove(i);
                }
            }

            return null;
        }
    }
}
