package com.mivatro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Service;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.sync.RemoteSyncService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays the part of Android that Robolectric leaves out, and no more: runs the services the app
 * starts, hands a bound service its binder, and runs the account sync adapter through
 * RemoteSyncService's binder once for each ContentResolver.requestSync, with its own extras.
 */
public final class Host {

    private static final Map<String, Service> running = new HashMap<String, Service>();
    private static final Queue<Map.Entry<Account, Bundle>> syncRequests = new ConcurrentLinkedQueue<Map.Entry<Account, Bundle>>();

    private Host() {
    }

    public static MivaTroApplication app() {
        return (MivaTroApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the services and syncs of an earlier test; Robolectric resets Android's own state.
     * A new app process has no sync adapter yet, where the JVM keeps the earlier test's.
     */
    public static void reset() {
        running.clear();
        syncRequests.clear();
        // A test without the API server stand-in points the app at a closed port of this machine.
        if (System.getProperty("mivatro.interface.endpoint") == null) {
            System.setProperty("mivatro.interface.endpoint", "http://127.0.0.1:1");
        }
        try {
            Field adapter = RemoteSyncService.class.getDeclaredField("syncAdapter");
            adapter.setAccessible(true);
            adapter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Account addGoogleAccount(String name) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app())).addAccount(account);
        return account;
    }

    /** Makes the given service bindable, as the system would once it is created. */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        T service = serviceClass.cast(service(new Intent(app(), serviceClass)));
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), serviceClass), service.onBind(new Intent(app(), serviceClass)));
        return service;
    }

    /**
     * Runs the main looper, and with host the host's part too, then checks done; tries times at
     * most, 10 ms apart.
     */
    public static void waitUntil(int tries, boolean host, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < tries; i++) {
            if (host) {
                run();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs started services and requested syncs, and whatever they start in turn, until none is left. */
    public static void run() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            Map.Entry<Account, Bundle> request;
            while ((request = syncRequests.poll()) != null) {
                sync(request.getKey(), request.getValue());
                busy = true;
            }
        }
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private static void start(Intent intent) {
        Service service = service(intent);
        if (service instanceof IntentService) {
            Robolectric.buildIntentService((Class<IntentService>) service.getClass(), intent).create().handleIntent().destroy();
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (!(service instanceof IntentService)) {
                running.put(name, service);
            }
        }
        return service;
    }

    /** Runs one sync pass through the adapter's binder, as the sync framework does. */
    public static SyncResult sync(Account account, Bundle extras) {
        IBinder binder = service(new Intent(app(), RemoteSyncService.class)).onBind(new Intent());
        final CountDownLatch finished = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        try {
            // The adapter takes calls from the system's sync manager only.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                    finished.countDown();
                }
            }, Contract.authority, account, extras == null ? new Bundle() : extras);
            ShadowBinder.setCallingUid(Process.myUid());
            // The main looper runs while the pass goes on, to deliver its broadcasts
            // (OrderedBroadcasts).
            while (!finished.await(1, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (result[0].syncAlreadyInProgress) {
                // The adapter's thread is still ending its last pass; the sync manager retries.
                Thread.sleep(10);
                return sync(account, extras);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Keeps every sync request with its own extras, in the order asked, for run(); Robolectric
     * keeps only their count and the last extras. robolectric.properties registers it.
     */
    @Implements(ContentResolver.class)
    public static class SyncRequests extends ShadowContentResolver {

        @Implementation
        protected static void requestSync(Account account, String authority, Bundle extras) {
            ShadowContentResolver.requestSync(account, authority, extras);
            if (Contract.authority.equals(authority)) {
                syncRequests.add(new AbstractMap.SimpleEntry<Account, Bundle>(account, new Bundle(extras)));
            }
        }
    }

    /**
     * Delivers an ordered broadcast sent off the main thread before its sender goes on, as Android
     * hands them on one by one: Robolectric gives a receiver its result when the broadcast is sent,
     * so a second one sent before the first is run would finish one result twice.
     * robolectric.properties registers it.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class OrderedBroadcasts extends ShadowContextImpl {

        @Implementation
        @Override
        protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            super.sendOrderedBroadcast(intent, receiverPermission);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                CountDownLatch delivered = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(delivered::countDown);
                try {
                    delivered.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Android's native part of the file backup helpers, which Robolectric leaves out: backs up
     * each existing file as one entity under its key, and writes a restored entity to its file.
     * Tests that drive a BackupAgent name it in @Config(shadows = ...).
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class FileBackup {

        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    if (new File(files[i]).exists()) {
                        byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
                        data.writeEntityHeader(keys[i], bytes.length);
                        data.writeEntityData(bytes, bytes.length);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) {
            try {
                byte[] bytes = new byte[in.size()];
                for (int n = 0; n < bytes.length; ) {
                    n += in.read(bytes, n, bytes.length - n);
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), bytes);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
