/*
 * Each test constructs one of these; the constructor resets the process-wide local broadcast
 * manager and records each broadcast whose action it was given. runUntil is the pump: each pass
 * idles the main looper, then hands each service intent the app queued to that class's single
 * instance, until a condition holds or 10 s pass. await and find search recorded broadcasts in
 * arrival order, so tests clear the list before expecting a second broadcast with the same action.
 */
package com.dranorex.fnddjtare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the device for the tests: starts each service that the app starts, one
 * instance a class, runs the main looper and records the app's local broadcasts.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * One controller per service class, created on first use and reused, so later intents reach
     * the same instance and its state.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host(String... actions)
    {
        resetLocalBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches a filter only if every category it carries is in it. Listing the
        // default category lets broadcasts that carry it be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A new process: the local broadcasts of earlier tests' services and receivers are gone. */
    private static void resetLocalBroadcasts()
    {
        try
        {
            // Clearing the singleton field makes the next getInstance build a fresh manager, so
            // receivers registered by earlier tests miss this test's broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        return (T)services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Starts the service of the intent with it, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent)
    {
        try
        {
            // The intent must name its component; the service class is looked up by that name.
            Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
            T service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            return service;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    void runUntil(BooleanSupplier condition)
    {
        // A wall-clock limit, since the condition may never be met. The timeout message lists the
        // short action names seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; broadcasts: " + actions());
            shadowOf(Looper.getMainLooper()).idle();
            // An intent is recorded in started only after its service has handled it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started.add(intent))
                start(intent);
            try
            {
                // A short pause gives threads outside the main looper time to progress before the
                // next check.
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    Intent await(String action)
    {
        runUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action)
    {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action))
                return intent;
        return null;
    }

    List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
