/*
 * Keeps a persistent FIFO of tracking packages for one provider and sends them one at a time,
 * oldest first. All loading, adding, sending and writing runs on one single-thread scheduler
 * shared by every queue. Init loads the saved queue from a file named after the provider, then a
 * send loop peeks at the head, asks the package to send itself, and on success removes it, saves
 * the queue and runs again at once. Failures reschedule the loop with growing delays, and an empty
 * queue is checked again every five seconds. When isProduction is false, each change posts a
 * snapshot event on the default EventBus.
 */
package com.velsavan.tracking.serializable;

import com.velsavan.core.LogTool;
import com.velsavan.core.util.FileUtil;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class TKPackageQueue {

    final private static String TAG = "ztk";

    /**
     * Default cap used by the one-argument initWithQueue; on each write, the oldest packages
     * beyond the cap are dropped.
     */
    private static final int PACKAGE_QUEUE_MAX_SIZE = 1000;

    private ConcurrentLinkedQueue<TKPackage> packageQueue;

    private String queueName;

    private String providerName;

    /**
     * Consecutive failed sends of the current head; reset to zero after a success and used to
     * compute the retry delay.
     */
    private int retryCount = 0;

    /**
     * Static, so the work of every queue shares one thread and runs in submission order.
     */
    static private ScheduledExecutorService senderService = Executors.newSingleThreadScheduledExecutor();

    private int queueSize = 0;

    public void initWithQueue(String provider) {
        initWithQueue(provider, PACKAGE_QUEUE_MAX_SIZE);
    }

    public void initWithQueue(String provider, int queueSize) {
        // The work is submitted rather than run here, so an addPackage issued after this call runs
        // only once the file has been loaded.
        senderService.submit(() -> {
            iInitWithQueue(provider, queueSize);
        });
    }

    private void iInitWithQueue(String provider, int queueSize) {
        this.providerName = provider;
        this.queueName = "io.zentk.serializable.queue." + provider;
        this.queueSize = queueSize;

        iReadPackageQueue();

        iSendFirstPackage();
    }

    private void scheduleSendFirstPackage(long delaySeconds) {
        try {
            senderService.schedule(() -> {
                    iSendFirstPackage();
                },
                delaySeconds,
                TimeUnit.SECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogTool.e(TAG, "Failed to schedule send package task:" + ex);
        }
    }

    /**
     * Every path ends by scheduling the next run, which keeps one send loop going per queue after
     * init.
     */
    private void iSendFirstPackage() {
        try {
            if (packageQueue.isEmpty()) {
                scheduleSendFirstPackage(5);
                return;
            }

            TKPackage tkp = packageQueue.peek();

            if (tkp == null) {
                // should not happen
                scheduleSendFirstPackage(5);
                return;
            }

            LogTool.v(TAG, "iSendFirstPackage on queue: %s", this.getQueueName());

            // A package with a null URL is dropped and saved, and the loop runs again at once
            // without counting a retry.
            if (!tkp.isUrlValid()) {
                // an invalid pack, remove it from the queue
                LogTool.w(TAG, "pack has Invalid URL, skip the pack.");
                packageQueue.poll();
                notifyPackageQueueChanged();
                iWritePackageQueue();
                scheduleSendFirstPackage(0);
                return;
            }

            try {
                // On failure the delay doubles from 10 seconds and is capped at 60: retryCount 1
                // gives 10, 2 gives 20, 3 gives 40, and 4 would give 80 but is cut to 60.
                if (tkp.sendOnQueue(this)) {
                    // send succeed, remove package from queue
                    packageQueue.poll();
                    retryCount = 0;
                    notifyPackageQueueChanged();
                    iWritePackageQueue();
                    scheduleSendFirstPackage(0);
                } else {
                    // retry later
                    scheduleSendFirstPackage(Math.min((int) Math.pow(2, ++retryCount) * 5, 60));
                }
            } catch (Exception ex) {
                // unexpected exception: log it and skip the pack
                LogTool.e(TAG, "pack is not able to be sent, and can not be handled, just remove and skip.");
                // remove and skip
                packageQueue.poll();
                scheduleSendFirstPackage(0);
            }


        } catch (Exception ex) {
            LogTool.e(TAG, "Error on tracking thread : %s", ex.getMessage());
            scheduleSendFirstPackage(1);
        }
    }

    /**
     * Returns before copying the queue when isProduction is true, so no snapshot is made then.
     */
    private void notifyPackageQueueChanged() {
        if (TKManager.getInstance().isProduction()) {
            return;
        }

        EventBus.getDefault().post(
                new TKPackageQueueChangedEvent(
                        providerName,
                        getQueueCopy()
                )
        );
    }


    public void addPackage(TKPackage tkp) {
        senderService.submit(() -> {
            iAddPackage(tkp); });
    }

    /**
     * Appends at the tail and then writes, so the cap in iWritePackageQueue may drop the oldest
     * entries right away.
     */
    private void iAddPackage(TKPackage tkp) {
        packageQueue.offer(tkp);
        iWritePackageQueue();
        notifyPackageQueueChanged();
    }

    public String getQueueName() {
        return queueName;
    }

    public int getQueueSize() {
        return packageQueue.size();
    }

    public int getQueueMaxSize() {
        return queueSize;
    }

    public List<TKPackage> getQueueCopy() {
        // Empty until the queue has been loaded on the sender thread.
        if (packageQueue == null) {
            return new ArrayList<TKPackage>();
        }
        // A snapshot; later changes made on the sender thread do not affect the returned list.
        return new ArrayList<TKPackage>(packageQueue);
    }

    void iReadPackageQueue() {
        try {
            // Reads back what iWritePackageQueue wrote, passing the queue name for both name
            // arguments; a missing or unreadable file leaves a fresh empty queue.
            packageQueue = (ConcurrentLinkedQueue<TKPackage>) FileUtil.readObjectFromFile(
                    TKManager.getInstance().getContext(),
                    queueName,
                    queueName,
                    ConcurrentLinkedQueue.class);
        } catch (Exception ex) {
            LogTool.e(TAG, "Failed to read %s file (%s)", queueName, ex.getMessage());
            packageQueue = null;
        }

        if (packageQueue != null) {
            LogTool.d(TAG, "Package handler read %d packages", packageQueue.size());
            notifyPackageQueueChanged();
        } else {
            packageQueue = new ConcurrentLinkedQueue<TKPackage>();
        }

        LogTool.v(TAG, "ReadPackageQueue, read %d packs", packageQueue.size());
    }

    void iWritePackageQueue() {
        int skippedCount = 0;
        // Trims from the head, so the oldest packages go first: with a cap of 1000 and 1003
        // entries, three are dropped before writing.
        while (this.packageQueue.size() > this.queueSize) {
            this.packageQueue.poll();
            ++skippedCount;
        }

        if (skippedCount > 0) {
            LogTool.v(TAG, "%d packages skipped.", skippedCount);
        }

        FileUtil.writeObjectToFile(packageQueue,
                TKManager.getInstance().getContext(),
                queueName,
                queueName);

        LogTool.v(TAG, "%d packages wrote to file: %s", packageQueue.size(), queueName);
    }

    /**
     * Carries a copy of the queue, so subscribers read it without touching the live queue.
     */
    public static class TKPackageQueueChangedEvent {
        String providerName;
        List<TKPackage> packageList;

        public TKPackageQueueChangedEvent(String providerName, List<TKPackage> packageList) {
            this.providerName = providerName;
            this.packageList = packageList;
        }

        public List<TKPackage> getPackageList() {
            return packageList;
        }

        public String getProviderName() {
            return providerName;
        }
    }
}
