package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContextInfoTest {

    /** Shared state of the app, replicated between its processes. */
    public static class Store implements JsCallSource {
        final List<String> values = new ArrayList<>();

        public void set(String value) {
            values.add(value);
        }

        @Override
        public long getStateChecksum() {
            return values.size();
        }

        @Override
        public void onAppForeground() {
        }

        @Override
        public void onAppBackground() {
        }

        @Override
        public void onSessionEnd() {
        }

        @Override
        public void refresh() {
        }
    }

    private static Application runAs(String processName) {
        Application app = TestSdk.app();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                List.of(new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
        return app;
    }

    @Test
    public void onlyTheMainProcessHoldsTheStateInMultiprocessMode() {
        TestSdk.reset();
        Application app = runAs(TestSdk.app().getPackageName() + ":remote");
        ContextInfo single = new ContextInfo(new ConfigProvider());
        assertTrue(single.isRunning());
        single.checkThread();

        ContextInfo other = new ContextInfo(new ConfigProvider());
        other.init(app);
        assertFalse(other.isRunning());
        assertThrows(IllegalStateException.class, other::checkThread);

        ContextInfo main = new ContextInfo(new ConfigProvider());
        main.init(runAs(app.getPackageName()));
        assertTrue(main.isRunning());
        main.checkThread();
    }

    @Test
    public void callsInTheMainProcessAreReplayedInTheOtherProcesses() throws Exception {
        TestSdk.reset();
        Application app = runAs(TestSdk.app().getPackageName());
        ConfigProvider provider = new ConfigProvider();
        ContextInfo main = new ContextInfo(provider);
        main.init(app);

        // Another process registers with the hub through its messenger (a bound service would hand it out).
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        HandlerThread clientThread = new HandlerThread("client");
        clientThread.start();
        Message hello = Message.obtain();
        hello.what = 1;
        hello.replyTo = new Messenger(new Handler(clientThread.getLooper(), msg -> {
            received.add(Message.obtain(msg));
            return true;
        }));
        hello.getData().putInt("", Process.myPid()); // the pid key is a hidden string, blank in this tree
        Field hub = ContextInfo.class.getDeclaredField("hub");
        hub.setAccessible(true);
        ((MessengerHub) hub.get(main)).getMessenger().send(hello);
        assertEquals(4, received.poll(10, TimeUnit.SECONDS).what);

        provider.beginInitialization();
        main.dispatch("store", "set", 0L, new Object[]{"red"});
        provider.endInitialization();
        main.dispatchDeferred("store", "set", 1L, new Object[]{"green"});
        main.dispatch("store", "set", 1L, new Object[]{"blue"});
        Message blue = received.poll(10, TimeUnit.SECONDS);
        main.flush();
        Message green = received.poll(10, TimeUnit.SECONDS);

        Store store = new Store();
        ContextInfo remote = new ContextInfo(new ConfigProvider());
        new EventDispatcher(store, remote, "store", Map.of("set", Store.class.getMethod("set", String.class)));
        remote.onHubMessage(blue);
        assertEquals(List.of(), store.values); // a process does not replay its own calls
        ShadowProcess.setPid(Process.myPid() + 1);
        remote.onHubMessage(blue);
        remote.onHubMessage(green);
        assertEquals(List.of("blue", "green"), store.values);
        clientThread.quit();
    }
}
